/*
 * Holds two shared database routes, cas and tmc, each built once when the class loads.
 */
package kd.fi.cas.consts;

import kd.bos.db.DBRoute;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 所有路由定义
 */
@SdkDeprecated
public class DBRouteConst {
    public static final DBRoute cas = new DBRoute("cas");
    public static final DBRoute TMC = new DBRoute("tmc");
}
