/*
 * Switches an agent-pay bill between plain and encrypted amount display. Before data is bound, a
 * copied or pushed-down new bill may have its amount cipher regenerated through a helper.
 * setEncryFieldValue then either shows the encrypted fields or decodes each entry row's stored
 * cipher into e_amount and e_localamt. The same switch reruns after a successful save, submit,
 * unsubmit or unaudit. Before any operation on an encrypted bill, the hidden encoded fields are
 * restored.
 */
package kd.fi.cas.formplugin.agentpay;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.AgentPayBillPluginHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.ViewUtils;

import org.apache.commons.lang.StringUtils;

public class AgentPayEncodePlugin extends BillEditPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


    }

    @Override
    public void beforeBindData(EventObject e){
        // 复制或下推新增时，按需重新设置金额密文
        if (isCopy() || isBotpNew()) {
            IDataModel dataModel = getModel();
            String entryEncryptAmtStr = (String)dataModel.getValue("e_encryptamount");
            BigDecimal entryAmt = Optional.ofNullable((BigDecimal) dataModel.getValue("e_amount")).orElse(BigDecimal.ZERO);
            Boolean isEncryption = (Boolean) dataModel.getValue("isencryption");
            // The cipher is kept only for an encrypted bill whose amount is zero and whose cipher
            // text is present; every other case regenerates it. Example: an unencrypted copy, or
            // an encrypted copy with amount 100, is re-encoded.
            if (!isEncryption || BigDecimal.ZERO.compareTo(entryAmt) != 0 || StringUtils.isBlank(entryEncryptAmtStr)){
                Boolean isClear = false;
                AgentPayBillPluginHelper.setEncodeAmount(getModel(), isClear);
            }
        }
        setEncryFieldValue();
    }

    @Override
    public void beforeDoOperation( BeforeDoOperationEventArgs args ){
        //恢复保存或提交时的加密字段为hidden
        if ((Boolean) getModel().getValue("isencryption")){
            AgentPayBillPluginHelper.restoreHiddenEncodeField(getModel(), getView());
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        OperationResult result = args.getOperationResult();
        if (result != null) {
            boolean isSuccess = result.isSuccess();
            // Only successful operations with these keys refresh the display. Resetting the
            // changed flag keeps the display writes from counting as user edits.
            if (isSuccess && ("save".equals(key) || "submit".equals(key) || "unsubmit".equals(key) || "unaudit".equals(key))) {
                setEncryFieldValue();
                this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     * 根据付款单是否加密切换字段显示
     * 不加密：显示e_amount、e_localamt、payeeacctbank、entryunmatchamount、entrymatchamount
     * 加密：显示对应字段e_amount2、e_localamt2、encryptpayeeacctbank、encryptunmatchamount、encryptmatchamount
     */
    public void setEncryFieldValue() {
        boolean isVisible = false;
        if(AgentPayBillPluginHelper.isEncodeAmount(getModel(),getView())){
            //加密单，去除原字段，显示原字段对应的隐藏字段
            AgentPayBillPluginHelper.setEncodeField(getModel(), getView());
            isVisible = true;
        }else {
            for(int i = 0; i < this.getModel().getEntryRowCount("entry"); ++i) {
                // Values written between beginInit and endInit are loaded as initialization;
                // updateView afterwards pushes the two cells to the client.
                getModel().beginInit();//begin和end之间这段代码属于启动初始化阶段
                String encryptAmount = (String) getModel().getValue("e_encryptamount", i);
                BigDecimal amount = AgentPayBillHelper.decodeAmount(encryptAmount);
                // A cipher that decodes to null shows as zero.
                getModel().setValue("e_amount", amount != null ? amount : BigDecimal.ZERO, i);

                String encrptyLocalAmount = (String) getModel().getValue("e_encryptlocalamt", i);
                BigDecimal loaclAmount = AgentPayBillHelper.decodeAmount(encrptyLocalAmount);
                getModel().setValue("e_localamt", loaclAmount != null ? loaclAmount : BigDecimal.ZERO, i);

                getModel().endInit();
                getView().updateView("e_amount", i);
                getView().updateView("e_localamt", i);
            }
        }
        // Exactly one of the two field sets is visible: the encrypted set on encrypted bills, the
        // plain set otherwise.
        ViewUtils.setVisible(this,isVisible,new String[]{"e_amount2", "e_localamt2", "encryptpayeeacctbank",
                "encryptunmatchamount", "encryptmatchamount"});
        ViewUtils.setVisible(this,!isVisible,new String[]{"e_amount", "e_localamt", "payeeacctbank",
                "entryunmatchamount", "entrymatchamount"});
    }


    private boolean isCopy() {
        Object value = this.getView().getFormShowParameter().getCustomParam("iscopy");
        // Only a custom param whose text is exactly "true" marks a copy.
        return value != null && "true".equals(value.toString());
    }

    protected boolean isBotpNew() {
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        // A pushed-down bill counts as new only while it has no primary key, that is before its
        // first save.
        return this.isBotpCreate() && CasHelper.isEmpty(billShowParameter.getPkId());
    }

    protected boolean isBotpCreate() {
        String sourceBillType = this.getString("sourcebilltype");
        return !CasHelper.isEmpty(sourceBillType);
    }
}
