package kd.fi.cas.business.ebservice.api;

import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;

/**
 * EB接口，同步支付单状态方法门面类接口
 *
 */
public interface IEBServiceFacade {

    /**
     * 同步支付单状态
     * @param entityName 支付单动态实体名称
     * @param info 支付单同步状态信息对象
     * @return 同步结果
     */
    SyncStatusResult syncPayBillStatus(String entityName, SyncStatusInfo info);

    /**
     * 同步支付单状态
     * @param entityName 支付单动态实体名称
     * @param info 支付单同步状态信息对象
     * @param throwException 是否向上抛出异常
     * @return 同步结果
     */
    SyncStatusResult syncPayBillStatus(String entityName, SyncStatusInfo info, boolean throwException);

}
