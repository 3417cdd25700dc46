/*
 * Contract for upgrading bill relations for a list of organisation ids.
 */
package kd.fi.cas.business.xnyos.uprelation;

import java.util.List;

/**
 * 数据升级
 */
public interface ICasXnyosUpRelation {


    void doCtUpgrade(List<Long> orgIds);

}
