/*
 * Builds AppLogInfo records for operation logging. Each record gets the business app id resolved
 * from the entity's metadata, the current time, and the user id, login IP and client type of the
 * current request. The deprecated overload takes plain strings. The other takes multi-language
 * bridges and passes its description arguments through convertArgs first. buildMultiLangBridge
 * only wraps the bridge constructor for callers.
 */
package kd.fi.cas.helper;

import java.util.LinkedList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 日志服务帮助
 *
 */
public class AppLogHelper {

    /**
     * 统一AppLog日志操作生成
     * @param entity 实体Number
     * @param opDesc 操作描述
     * @param orgId 组织
     * @param opName 操作标识
     * @return
     */
    @Deprecated
    public static AppLogInfo createAppLog(String entity, String opDesc, long orgId, String opName) {
        // The entity's app id is looked up in the app metadata cache, and that app info's id is
        // what is stored as the business app id.
        String appId = EntityMetadataCache.getDataEntityType(entity).getAppId();
        String id = AppMetadataCache.getAppInfo(appId).getId();

        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(id);
        appLogInfo.setBizObjID(entity);
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpTime(TimeServiceHelper.now());

        appLogInfo.setOrgID(orgId);

        // The request context's user id is parsed to a Long before it is stored.
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientType(RequestContext.get().getClient());

        return appLogInfo;
    }

    /**
     * 新版统一AppLog日志操作生成
     * @param entity 实体Number
     * @param orgId 组织
     * @param opKey 操作标识
     * @param opNameBridge 操作名称多语转换
     * @param opDescBridge 操作描述多语转换
     * @param opDescArgs 操作描述动态参数
     * @return
     */
    public static AppLogInfo createAppLog(String entity, long orgId,
                                          String opKey,
                                          MultiLangEnumBridge opNameBridge,
                                          MultiLangEnumBridge opDescBridge,
                                          Object... opDescArgs) {
        String appId = EntityMetadataCache.getDataEntityType(entity).getAppId();
        String id = AppMetadataCache.getAppInfo(appId).getId();

        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(id);
        appLogInfo.setBizObjID(entity);
        // The description arguments are turned into strings here, and null entries are dropped
        // before they reach the bridge text.
        appLogInfo.setOpDesc(opDescBridge, convertArgs(opDescArgs));
        appLogInfo.setOpName(opKey, opNameBridge);
        appLogInfo.setOpTime(TimeServiceHelper.now());

        appLogInfo.setOrgID(orgId);

        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientType(RequestContext.get().getClient());

        return appLogInfo;
    }

    /**
     * 构建操作描述多语转参
     * @param description 原始中文文案
     * @param resourceID 多语资源的ID
     * @param systemType 多语资源所属应用或产品ID：
     *                   1. 以应用开发的，英文写法： $appNumber
     *                   2. 唯一产品，英文写法： ~productNumber
     *                   3. 主控，固定英文写法： ~middleware
     * @return MultiLangEnumBridge 转参对象
     */
    public static MultiLangEnumBridge buildMultiLangBridge(String description, String resourceID, String systemType) {
        return new MultiLangEnumBridge(description, resourceID, systemType);
    }

    /**
     * 数组内元素格式转string 去除空引用,返回string数组
     * @param opDescArgs 原始操作描述参数
     * @return 返回string数组
     */
    private static String[] convertArgs(Object... opDescArgs) {
        // Null or empty input gives null rather than an empty array.
        if (null == opDescArgs || opDescArgs.length == 0) {
            return null;
        }

        List<String> resultList = new LinkedList<>();
        // Null elements are skipped, not kept as placeholders. For example, ("a", null, 3) becomes
        // ["a", "3"], which shifts every later argument one position left.
        for (Object arg : opDescArgs) {
            if (null != arg) {
                resultList.add(arg.toString());
            }
        }

        return resultList.toArray(new String[]{});
    }

}
