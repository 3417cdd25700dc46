/*
 * Opens the electronic receipt view for the payment bill being edited after its receipt operation.
 * afterDoOperation passes that operation to findReceipt. findReceipt collects the bill's linked
 * detail ids and receipt ids through HandLinkBillHelper and, when the operation succeeded and
 * either list is non-empty, opens cas_multitag in a new main tab with the lists as JSON custom
 * parameters; otherwise it shows a tip. getBankReceipts separately appends receipt numbers
 * returned by a tmc/ifm service to a list the caller supplies.
 */
package kd.fi.cas.formplugin.pay;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayBillReceiptEditPlugin extends AbstractBillPlugIn {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if("receipt".equals(operateKey)){
            findReceipt(args,operationResult);
        }
    }
    private void findReceipt(AfterDoOperationEventArgs args,OperationResult operationResult){
        // Only the bill being edited is queried, as a one-element id list reused for all three
        // helper calls.
        List<Long> pkList = Collections.singletonList(getModel().getDataEntity().getLong("id"));
        Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_paybill");
        List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
        List<Object> receiptIds = HandLinkBillHelper.getReceiptIdsByInvokeBeiService("cas_paybill",pkList);
        // The lookups run before the result is checked. A null or failed operation result, or two
        // empty lookups, leads to the tip instead of the form.
        if (!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()
                && (!sortDetailIds.isEmpty() || EmptyUtil.isNoEmpty(receiptIds))) {
            // 设置界面参数
            FormShowParameter para = new FormShowParameter();
            // 显示电子回单
            para.setFormId("cas_multitag");
            // 区分应用
            String appId = getView().getFormShowParameter().getAppId();
            // checkRightAppId is cbei when the form was opened under the cas app, and bei for any
            // other app id, including null.
            if (appId != null && "cas".equals(appId)) {
                appId = "cbei";
            }else {
                appId = "bei";
            }
            para.getCustomParams().put("checkRightAppId", appId);
            // Each list is passed only when it is non-empty; the outer check ensures at least one
            // of them is present.
            if (!EmptyUtil.isEmpty(receiptIds)) {
                para.setCustomParam("sortreceiptids", JSON.toJSONString(receiptIds));
            }
            if(sortDetailIds.size()>0){
                para.setCustomParam("detailIds", JSON.toJSONString(sortDetailIds));
            }
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(para);
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无关联的电子回单。", "PayBillViewReceiptOp_0", "fi-cas-opplugin"));
        }
    }


    /**
     * 查询银行流水接口
     */
    private List<String> getBankReceipts(List<String> receiptNos) {
        Object result;
        DynamicObject accountBankDy = (DynamicObject)getModel().getValue("payeracctbank");
        if(accountBankDy != null){
            // The result is the receiptNos list itself, filled in place. It comes back unchanged
            // when the account is unset or not found, or when finorgtype is not "1" or authquerpt
            // is false.
            DynamicObject accountBankInfo = QueryServiceHelper.queryOne("am_accountbank", "id, finorgtype, authquerpt",
                    new QFilter[]{new QFilter("id", "=", accountBankDy.getPkValue())});
            if(accountBankInfo != null){
                String finorgType = accountBankInfo.getString("finorgtype");
                Boolean authQuerpt = accountBankInfo.getBoolean("authquerpt");
                // 为1-银行账户数据来源才查询回单卡片，其他数据来源目前不支持查询回单卡片
                if("1".equalsIgnoreCase(finorgType) && authQuerpt) {

                    Set<Long> ids = new HashSet<Long>();
                    long id = (Long) getModel().getValue("id");
                    ids.add(id);
                    // The service receives a set holding only this bill's id plus Boolean.TRUE. A
                    // non-null result is cast to a set of strings and appended.
                    result = DispatchServiceHelper.invokeBizService("tmc",
                            "ifm",
                            "queryBankReceiptService",
                            "getBankReceipts",
                            new Object[]{ids, Boolean.TRUE});
                    if (result != null) {

                        Set<String> bankReceipts = (Set<String>) result;
                        receiptNos.addAll(bankReceipts);
                    }
                }
            }
        }
        return receiptNos;
    }
}
