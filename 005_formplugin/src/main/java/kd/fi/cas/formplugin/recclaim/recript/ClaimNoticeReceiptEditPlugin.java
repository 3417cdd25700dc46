/*
 * After a successful "viewreceipt" operation, this code collects the non-empty "ebankcheckflag"
 * values from the "bankcheckentity" rows and looks up related ids through CasBotpHelper. It then
 * opens the "cas_multitag" form in a new main tab, passing whatever it found as custom parameters.
 * If the entry table is null or empty, no form opens and a business exception is raised instead.
 */
package kd.fi.cas.formplugin.recclaim.recript;

import com.alibaba.fastjson.JSON;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimNoticeReceiptEditPlugin extends BillEditPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        OperationResult result = args.getOperationResult();
        String key = op.getOperateKey();
        switch (key) {
            //查看电子回单
            case "viewreceipt":
                // A null or failed operation result opens nothing, so the receipt view only
                // follows a completed operation.
                if (result!=null&&result.isSuccess()){
                    viewReceipt();
                }
                break;
        }
    }

    // 查看电子回单
    private void viewReceipt() {
        Long pkId = (Long) this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection bankCheckEntity = this.getModel().getEntryEntity("bankcheckentity");
        StringBuilder bankcheckflag = new StringBuilder();
        // A null or empty entry table falls through to the exception at the end instead of opening
        // an empty form.
        if (bankCheckEntity != null && bankCheckEntity.size() > 0) {
            for (DynamicObject entry : bankCheckEntity) {
                if (entry == null) {
                    continue;
                }
                String entryBankCheckFlag = entry.getString("ebankcheckflag");//回单匹配标识
                if (CasHelper.isNotEmpty(entryBankCheckFlag)) {
                    // Each flag gets a trailing comma, so flags "A" and "B" build "A,B," and the
                    // last comma stays in the parameter.
                    StringBuilder sb = new StringBuilder(entryBankCheckFlag);
                    bankcheckflag.append(sb.append(","));
                }
            }
            // Looks up ids of the source records linked to this bill's primary key, passing the
            // two entity names as given.
            Set<Long> handsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId, "cas_claimcenterbill", "bei_transdetail_cas");
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_multitag");
            String appId = this.getView().getFormShowParameter().getAppId();
            if(appId != null && "cas".equals(appId)){
                appId = "cbei";
             }else{
                appId = "bei";
            }
            // "receiptID" is set only when at least one row had a flag, so the form can open with
            // only "detailIds" or with neither parameter.
            if (!EmptyUtil.isEmpty(bankcheckflag.toString())) {
                para.setCustomParam("receiptID", bankcheckflag.toString());
            }
            if (CasHelper.isNotEmpty(handsrcBill) && handsrcBill.size() > 0) {
                // The id set is passed as a JSON array string.
                para.setCustomParam("detailIds", JSON.toJSONString(handsrcBill));
            }
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(para);
        }else{
            throw new KDBizException(new ErrorCode("cas.COMMON", ResManager.loadKDString("暂无关联的电子回单。", "ClaimNoticeReceiptEditPlugin_0", "fi-cas-formplugin", new Object[0])), new Object[0] );
        }
    }



}
