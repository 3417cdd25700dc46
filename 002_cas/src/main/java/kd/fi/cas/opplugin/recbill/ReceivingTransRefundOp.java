/*
 * After the operation commits, for each receiving bill it reads a pay bill id from the first
 * entry's e_transbillid and asks the main tenant's cash API for the pay bill whose refundbillid is
 * that id. It then finds the local pay bill whose entry e_transbillid equals the returned id and
 * runs transrefund on it, passing the receiving bill id and an xnyos flag.
 */
package kd.fi.cas.opplugin.recbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * 收款单转退款：查询主租户上的退款付款单，并对对应付款单执行转退款
 */
public class ReceivingTransRefundOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(ReceivingTransRefundOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entry");
        fieldKeys.add("entry.e_transbillid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] recBill = e.getDataEntities();
        CtsyTenant mainTenant = BillTransXnyosCommon.getMainTenant();
        for (DynamicObject bill : recBill) {
            //银企联的原路退回后的付款单id
            long sourceRecBillId = Long.parseLong(bill.getDynamicObjectCollection("entry").get(0).getString("e_transbillid"));
            Map<String, Object> queryMap = new HashMap(5);
            //移动收款单付款业务,原路退回后的付款单id;走监听器同步到出纳云生成的付款单的e_transbillid，就是原路退回后的付款单的id
            queryMap.put("refundbillid", sourceRecBillId);
            Map<String, Object> param = new HashMap(5);
            param.put("data", queryMap);
            // Up to 100 rows are requested, but only the first returned row is used; an empty rows
            // list throws.
            param.put("pageSize", 100);
            //向出纳云查询原路退回后付款单id与退款单id的关系，再次计算,在付款单上已经有退款单id
            Map<String, Object> customApiResult = BillTransXnyosCommon.invokeApiXnyos(mainTenant, "/v2/cas/cas_paybill/paybill_queryrefundbill", param);
            HashMap data = (HashMap) customApiResult.get("data");
            List<Map<String, Object>> rows = (List) data.get("rows");
            HashMap res = (HashMap) rows.get(0);
            String srcPayBillId = String.valueOf(res.get("id"));
            //目标付款单据
            DynamicObjectCollection targetCasPayBill = QueryServiceHelper.query("cas_paybill", "id,billno", new QFilter[]{new QFilter("entry.e_transbillid", "=", srcPayBillId)});
            String targetCasPayBillId = targetCasPayBill.get(0).getString("id");
            OperateOption option = OperateOption.create();
            // These option variables carry the receiving bill id and the xnyos flag into the
            // transrefund operation.
            option.setVariableValue("recbill_xnyosflag", "true");
            option.setVariableValue("rebillid", bill.getString("id"));
            OperateServiceHelper.execOperate("transrefund", "cas_paybill", new Object[]{targetCasPayBillId}, option);
        }
    }

}
