/*
 * Handles the OK button of a refund or re-note dialog. It first checks the related-bill rows
 * against the refundable amount and against each row's remaining amount, then asks the user to
 * confirm. For pay and agent-pay bills, two more warnings can follow: one for differing source
 * bill types and one for differing settlement type categories. These are chained through confirm
 * callbacks before the backend operation is invoked. The "operateKey" custom parameter chooses the
 * prompt wording and is passed on to the operation. Around the "refundrenote" operation, a
 * RefundLogExecutor is created before it runs and saves a log from its result afterwards.
 */
package kd.fi.cas.formplugin.refund;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.log.RefundLogExecutor;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 点击确定按钮后的事件
 *
 */
public class RefundRenoteOkBtnPlugin extends AbstractFormPlugin {

    /**
     * 确定按钮
     */
    private final static String BTN_OK = "btnok";

    /**
     * Callback id of the first yes/no prompt. On Yes, the source-type check and then the
     * settlement-type check run before the operation.
     */
    private static final String CONFIRM_REFUND_RENOTE_CALLBACK = "CONFIRM_REFUND_RENOTE_CALLBACK";

    /**
     * Callback id used after differing source bill types were accepted. On Yes, only the
     * settlement-type check remains before the operation.
     */
    private static final String CONFIRM_DIFFERENT_SOURCE = "CONFIRM_DIFFERENT_SOURCE";

    /**
     * Callback id used after differing settlement type categories were accepted. On Yes, the
     * operation runs with no further checks.
     */
    private static final String CONFIRM_DIFFERENT_SETTLETYPE = "CONFIRM_DIFFERENT_SETTLETYPE";

    /**
     * Set in beforeDoOperation and read in afterDoOperation. It stays null until a "refundrenote"
     * operation has started on this form.
     */
    private RefundLogExecutor refundLogExecutor;

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (BTN_OK.equals(source.getKey())) {
            // A failed check has already shown its own tip, so no confirm dialog is opened.
            if (!this.checkBeforeOperate()) {
                return;
            }
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String operateKey = (String) showParameter.getCustomParam("operateKey");
            String tips;
            // Any operateKey other than "renote", including a missing one, gets the refund
            // wording.
            if ("renote".equals(operateKey)) {
                tips = ResManager.loadKDString("是否确认退票？", "PaymentBillEdit_23_1", "fi-cas-formplugin", new Object[0]);
            } else {
                tips = ResManager.loadKDString("是否确认退款？", "PaymentBillEdit_23_2", "fi-cas-formplugin", new Object[0]);
            }
            // Nothing runs here; the work continues in confirmCallBack once the user answers.
            this.getView().showConfirm(tips, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_REFUND_RENOTE_CALLBACK, this));

        }
    }

    /**
     * 点击确认前校验
     */
    private boolean checkBeforeOperate() {
        String releBillType = (String) this.getModel().getValue("relebilltype");
        DynamicObjectCollection reList = this.getModel().getEntryEntity("relebilllist");
        if (CollectionUtils.isEmpty(reList)) {
            String msg = ResManager.loadKDString("请选择关联单据。", "RefundRenoteOkBtnPlugin_1", "fi-cas-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return false;
        }
        BigDecimal refundableamt = (BigDecimal) getModel().getValue("refundableamt");
        // Sums currentrefundamt over all rows. For example, rows of 30 and 70 give 100, which must
        // equal refundableamt. compareTo ignores scale, so 100.00 equals 100.
        BigDecimal currentAmtSum = reList.stream().map(e -> e.getBigDecimal("currentrefundamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        if (refundableamt.compareTo(currentAmtSum) != 0) {
            String msg = ResManager.loadKDString("本次退金额合计不等于可退金额，请检查修改。", "RefundRenoteOkBtnPlugin_5", "fi-cas-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return false;
        }
        // Other related bill types, such as ifm_transhandlebill, skip the per-row direction and
        // limit checks.
        if (!"cas_paybill".equals(releBillType) && !"cas_agentpaybill".equals(releBillType)) {
            return true;
        }
        Map<Long, Boolean> payBillIsDiffer = null;
        // Only pay bills are queried for isdiffcur. For agent-pay bills the map stays null, so the
        // over-limit rule below always applies to them.
        if ("cas_paybill".equals(releBillType)) {
            Set<Long> payIds = reList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            DynamicObjectCollection payBills = QueryServiceHelper.query(releBillType, "id,isdiffcur", new QFilter("id", QCP.in, payIds).toArray());
            payBillIsDiffer = payBills.stream().collect(Collectors.toMap(e -> e.getLong("id"),e->e.getBoolean("isdiffcur")));
        }
        boolean releWithInfo = (Boolean) this.getModel().getValue("relewithinfo");
        for (DynamicObject rele : reList) {
            BigDecimal curReAmt = rele.getBigDecimal("currentrefundamt");
            // The relewithinfo flag chooses between the row's own remaining amount and the bill's
            // total remaining amount.
            BigDecimal remainrefundamt = releWithInfo ? rele.getBigDecimal("remainrefundamt") : rele.getBigDecimal("totalremainrefundamt");
            // Rejects opposite signs, for example current 50 with remaining -20, or current -50
            // with remaining 20. A zero on either side passes this test.
            if (curReAmt.compareTo(BigDecimal.ZERO) > 0 && remainrefundamt.compareTo(BigDecimal.ZERO) < 0 || curReAmt.compareTo(BigDecimal.ZERO) < 0 && remainrefundamt.compareTo(BigDecimal.ZERO) > 0) {
                String msg = ResManager.loadKDString("本次退金额必须与其对应单据或对应明细行剩余可退金额方向一致，请检查修改。", "RefundRenoteOkBtnPlugin_3", "fi-cas-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return false;
            } else if (curReAmt.abs().compareTo(remainrefundamt.abs()) > 0) {
                // Going over the remaining amount is allowed only for pay bills flagged isdiffcur.
                // Rows missing from the query default to false and are rejected.
                if(payBillIsDiffer == null || !payBillIsDiffer.getOrDefault(rele.getLong("id"),false)){
                    String msg = ResManager.loadKDString("本次退金额必须小于等于对应单据或对应明细行剩余可退金额，请检查修改。", "RefundRenoteOkBtnPlugin_4", "fi-cas-formplugin", new Object[0]);
                    this.getView().showTipNotification(msg);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 确认时回调
     *
     * @param closedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        // No, or closing the box, ends the chain without running anything.
        if (!MessageBoxResult.Yes.equals(closedEvent.getResult())) {
            return;
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String operateKey = (String) showParameter.getCustomParam("operateKey");
        DynamicObjectCollection reList = this.getModel().getEntryEntity("relebilllist");
        String releBillType = (String) this.getModel().getValue("relebilltype");
        // A check that returns false has already opened its own prompt with a later callback id.
        // The chain then resumes in a later call of this method.
        if (CONFIRM_REFUND_RENOTE_CALLBACK.equals(closedEvent.getCallBackId())) {
            if ("cas_paybill".equals(releBillType) || "cas_agentpaybill".equals(releBillType)) {
                if (!this.checkSameSourceBillType(reList, releBillType)) {
                    return;
                }
                if (!this.checkSameSettlementType(reList, releBillType)) {
                    return;
                }
            }
            this.invokeOperate(operateKey);
        } else if (CONFIRM_DIFFERENT_SOURCE.equals(closedEvent.getCallBackId())) {
            if (!this.checkSameSettlementType(reList, releBillType)) {
                return;
            }
            this.invokeOperate(operateKey);
        } else if (CONFIRM_DIFFERENT_SETTLETYPE.equals(closedEvent.getCallBackId())) {
            this.invokeOperate(operateKey);
        }
    }

    /**
     * 检查所选收款单的结算方式类别与对应的支付单据的结算方式类别是否一致
     *
     * @param reList
     * @param releBillType
     */
    private boolean checkSameSettlementType(DynamicObjectCollection reList, String releBillType) {
        // The settlement type at row index 0 is the value compared against each related row's
        // settlement type category.
        DynamicObject settletype = (DynamicObject) getModel().getValue("settletype", 0);
        for (DynamicObject rele : reList) {
            String receivingSettleType = settletype.getString("settlementtype");
            String releSettleType = rele.getString("relesettletype.settlementtype");
            // Stops at the first mismatch, so the prompt names only that row's category.
            if (!StringUtils.equals(receivingSettleType, releSettleType)) {
                String tips = ResManager.loadKDString("收款单结算方式类别为“%1$s”，关联的%2$s结算方式类别为“%3$s”，二者不一致，请确认是否继续？", "RefundRenoteOkBtnPlugin_7", "fi-cas-formplugin", new Object[0]);
                MainEntityType settlementType = EntityMetadataCache.getDataEntityType("bd_settlementtype");
                ComboProp settlementTypeProp = (ComboProp) settlementType.getProperty("settlementtype");
                ComboProp releBillEntityType = (ComboProp) this.getModel().getProperty("relebilltype");
                // The combo items are resolved from stored names to display text for the three
                // placeholders.
                this.getView().showConfirm(String.format(tips, settlementTypeProp.getItemByName(receivingSettleType), releBillEntityType.getItemByName(releBillType), settlementTypeProp.getItemByName(releSettleType)), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DIFFERENT_SETTLETYPE, this));
                return false;
            }
        }
        return true;
    }

    /**
     * 检查所选支付单的源单类型是否一致，不一致时提示确认
     *
     * @param reList
     * @param releBillType
     */
    @SuppressWarnings("unchecked")
    private boolean checkSameSourceBillType(DynamicObjectCollection reList, String releBillType) {
        Object[] ids = reList.stream().map(r -> r.getLong("id")).toArray();// DynamicObjectCollection支持stream
        DynamicObject[] bills = BusinessDataServiceHelper.load(releBillType, "billno,sourcebilltype", new QFilter("id", QCP.in, ids).toArray());
        // Groups the loaded bills by source bill type. LinkedHashMap keeps groups in the order
        // they are first met, which fixes the order of the message lines.
        Map<String, List<DynamicObject>> sourceTypeMap = Arrays.stream(bills).collect(Collectors.groupingBy(b -> b.getString("sourcebilltype"), LinkedHashMap::new, Collectors.toList()));
        // A single source type passes, and so does an empty result.
        if (sourceTypeMap.size() > 1) {
            String msg = ResManager.loadKDString("[%1$s][%2$s]的源单类型是[%3$s];", "RefundRenoteOkBtnPlugin_9", "fi-cas-formplugin", new Object[0]);
            ComboProp releBillEntityType = (ComboProp) this.getModel().getProperty("relebilltype");
            ComboProp sourceBillTypeComb = (ComboProp) EntityMetadataCache.getDataEntityType(releBillType).getProperty("sourcebilltype");
            StringBuilder msgBuilder = new StringBuilder();
            for (Map.Entry<String, List<DynamicObject>> e : sourceTypeMap.entrySet()) {
                String sourceBillName = sourceBillTypeComb.getItemByName(e.getKey());
                // Falls back to the raw stored value when the combo has no display name for it.
                sourceBillName = StringUtils.defaultIfEmpty(sourceBillName, e.getKey());
                List<DynamicObject> billList = e.getValue();
                for (DynamicObject bill : billList) {
                    String subMsg = String.format(msg, releBillEntityType.getItemByName(releBillType), bill.getString("billno"), sourceBillName);
                    msgBuilder.append(subMsg).append("\r\n");
                }
            }
            String tips = ResManager.loadKDString("%s来源不同的多笔支付单据现在要关联一笔收款做退款退票处理，请仔细确认以上单据是否均为实际要操作退款退票的单据？", "RefundRenoteOkBtnPlugin_6", "fi-cas-formplugin", new Object[0]);
            // The per-bill lines built above fill the %s in front of the question.
            this.getView().showConfirm(String.format(tips, msgBuilder), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DIFFERENT_SOURCE, this));
            return false;
        }
        return true;
    }

    /**
     * 操作执行之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("refundrenote".equals(operate.getOperateKey())) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String operateKey = (String) showParameter.getCustomParam("operateKey");
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // Captures the form's data entity before the operation runs, so the log reflects the
            // state being submitted.
            refundLogExecutor = new RefundLogExecutor(dataEntity, operateKey);
        }
    }

    /**
     * 操作执行之后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        AbstractOperate op = (AbstractOperate) arg.getSource();
        if ("refundrenote".equals(op.getOperateKey())) {
            OperationResult opResult = arg.getOperationResult();
            opResult.isSuccess();
            // If beforeDoOperation never created the executor, no log is written.
            if(refundLogExecutor != null){
                refundLogExecutor.saveLog(opResult);
            }
        }
    }

    /**
     * 根据关联单据类型调用对应的操作
     *
     * @param operateKey
     */
    private void invokeOperate(String operateKey) {
        String releBillType = (String) this.getModel().getValue("relebilltype");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("operateKey", operateKey);
        // For ifm_transhandlebill, operateKey "refund" maps to ifm_refund and any other value maps
        // to ifm_renote. Other bill types invoke nothing.
        if ("cas_paybill".equals(releBillType) || "cas_agentpaybill".equals(releBillType)) {
            this.getView().invokeOperation("refundrenote", operateOption);
        } else if ("ifm_transhandlebill".equals(releBillType)) {
            String operation = "refund".equals(operateKey) ? "ifm_refund" : "ifm_renote";
            this.getView().invokeOperation(operation, operateOption);
        }
    }

}
