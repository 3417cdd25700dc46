package kd.fi.cas.business.ebservice.rpc;

/**
 * 付款单银行状态同步的RPC接口
 */
public interface IEBPayRpcApi {

    /**
     * @param entityName 付款单对应的实体类型标识
     * @param jsonParam  SyncStatusInfo json格式
     * @return SyncStatusResult json格式
     */
    String syncBankBillStatus(String entityName, String jsonParam);
}
