/*
 * Backfills the payee bank name on payment-info change bills from each entry's receiving bank,
 * then returns a JSON RpcResult that reports the count or the error.
 */
package kd.fi.cas.init;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;
import kd.fi.cas.util.EmptyUtil;

public class PayInfoChgDataUpdateService {

    private static final Log LOGGER = LogFactory.getLog(PayInfoChgDataUpdateService.class);


    /**
     * 支付信息变更收款银行字段分录行升级数量
     */
    public String setAcctBankInfo() {
        RpcResult rpcResult = new RpcResult();
        try {
            // Selects bills that have an entry whose recerbank is set while payeebankname is a
            // single space.
            QFilter filter = new QFilter("entrys.recerbank", "!=", 0).and(new QFilter("entrys.payeebankname", "=", " "));
            DynamicObject[] paychgbills = BusinessDataServiceHelper.load("cas_paychgbill", "id,billno,entrys.recerbank,entrys.payeebankname", new QFilter[]{filter});
            int successCount = 0;
            if (!EmptyUtil.isEmpty(paychgbills)) {
                for (DynamicObject paychgbill : paychgbills) {
                    DynamicObjectCollection entrys = paychgbill.getDynamicObjectCollection("entrys");
                    for (DynamicObject entry : entrys) {
                        // Each entry with a receiving bank gets that bank's name, and each such
                        // entry adds one to the reported count.
                        if (!EmptyUtil.isEmpty(entry.getDynamicObject("recerbank"))) {
                            entry.set("payeebankname", entry.getDynamicObject("recerbank").get("name"));
                            successCount ++;
                        }
                    }
                }
            }
            // All loaded bills are saved in one call after every entry has been updated.
            SaveServiceHelper.save(paychgbills);
            rpcResult.setMessage(String.format(ResManager.loadKDString("支付信息变更银行字段分录行升级数量: %s", "PayInfoChgDataUpdateService_0", "fi-cas-common", new Object[0]), String.valueOf(successCount)));
        }catch (Exception e){
            LOGGER.error("支付信息变更银行字段升级报错", e);
            String exception = ExceptionUtils.getExceptionStackTraceMessage(e);
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(exception);
        }
        return JSON.toJSONString(rpcResult);
    }
}
