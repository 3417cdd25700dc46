package kd.fi.cas.business.service.oplog.recoplog;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 收款操作日志接口
 */
public interface IRecBillOpLog<T> {
    /**
     * 构建对应操作日志
     *
     * @param billNo 日志数据
     */
    @SdkDeprecated
    void doRecOpLog(T billNo);
}
