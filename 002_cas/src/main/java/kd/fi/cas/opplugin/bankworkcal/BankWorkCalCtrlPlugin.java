/*
 * Intercepts any operation on a bill form or bill list that has the BankWorkCalControl business
 * rule registered, and runs the bank work calendar check before letting the operation proceed.
 * beforeDoOperation collects the affected bills, validates them, cancels the current call and
 * stores the operation variables and rule status in the page cache. If any result entry has the
 * "confirm" strategy, a modal confirmation form opens, and closedCallBack continues once it
 * returns data. Otherwise the operation is re-invoked at once. invokeOperate rebuilds the option
 * from the cached variables and marks the check as passed, so the re-invoked call can skip
 * validation.
 */
package kd.fi.cas.opplugin.bankworkcal;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.fi.entity.OpBizRuleExecStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.bizrule.bankworkcal.BankWorkCalendarManager;
import kd.fi.cas.entity.BankWorkCalCtrlResult;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Desc : 银行工作日历控制
 */
public class BankWorkCalCtrlPlugin extends AbstractFormPlugin {

    /**
     * Key of the list control read when the view is a list rather than a single bill.
     */
    private static final String BILL_LIST = "billlistap";


    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        // Only operations raised through an AbstractOperate carry an operate key and option; other
        // sources pass through untouched.
        Object source = args.getSource();
        if (!(source instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate op = (AbstractOperate) source;
        OperateOption option = op.getOption();

        String entityName;
        DynamicObject[] businessBills;

        IFormView view = this.getView();
        // On a bill form only the bill currently open is checked. On any other view, the selected
        // rows of the list control are loaded instead.
        if (view instanceof BillView) {
            entityName = view.getModel().getDataEntityType().getName();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            businessBills = new DynamicObject[]{dataEntity};
        } else {
            // The cast assumes every non-bill view hosting this plugin has a BillList under
            // BILL_LIST.
            BillList billList = (BillList) view.getControl(BILL_LIST);
            entityName = billList.getEntityId();

            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // A set removes duplicate primary keys. With no selection it stays empty, and the load
            // below gets an empty id array.
            Set<Long> selectIdSet = new HashSet<>(16);
            if (selectedRows.size() > 0) {
                List<Long> collect = selectedRows.stream()
                        .map((s) -> (Long) s.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                selectIdSet.addAll(collect);
            }

            businessBills = BusinessDataServiceHelper.load(selectIdSet.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
        }


        // The plugin acts only when BankWorkCalRegisterOp has registered BankWorkCalControl for
        // this entity and operate key.
        List<String> opBizRuleSet = OpBizRuleSetReader.getOpBizRuleSet(entityName, op.getOperateKey());
        if (EmptyUtil.isNoEmpty(opBizRuleSet) && opBizRuleSet.contains("BankWorkCalControl")) {
            //1、根据操作参数中的校验状态判断当前调用是否需要执行银行工作日历校验
            String opStatus = option.getVariableValue("opBizRuleExecStatus", null);
            // A call without opBizRuleExecStatus in its option, such as the user's first click,
            // starts from a fresh status object.
            OpBizRuleExecStatus ruleExecStatus = EmptyUtil.isNoEmpty(opStatus) ? SerializationUtils.fromJsonString(opStatus, OpBizRuleExecStatus.class) : new OpBizRuleExecStatus();
            boolean needCheckBankWorkCal = ruleExecStatus.needCheckBankWorkCal();
            if (!needCheckBankWorkCal) {
                //不需要校验，直接继续操作
                return;
            }
            //2、执行银行工作日历校验
            BankWorkCalendarManager mgr = new BankWorkCalendarManager(MetadataServiceHelper.getDataEntityType(entityName), op.getOperateKey());
            // Validation runs against the entity type and the operate key, so one calendar can
            // treat different operations differently.
            BankWorkCalCtrlResult bankWorkCalCtrlResult = mgr.validate(businessBills);
            //3、缓存操作参数
            //取消本次调用
            args.setCancel(true);
            //缓存opVariables参数
            Map<String, String> variables = op.getOption().getVariables();
            // The original variables are kept so that invokeOperate can replay the call with the
            // same parameters after it was cancelled here.
            this.getView().getPageCache().put("opVariables", SerializationUtils.toJsonString(variables));

            //4、在校验后存在人工确认的数据，则弹出提示用户确认的动态表单，否则直接重新调用操作
            boolean hasConfirm = bankWorkCalCtrlResult.getWorkTimeConfirmEntries().stream().anyMatch(e -> StringUtils.equals("confirm", e.getCtrlStrategy()));
            if (hasConfirm) {
                //设置银行工作日历校验状态为不通过
                ruleExecStatus.setBankWorkCalCheck(-1);
                FormShowParameter parameter = new FormShowParameter();
                //自定义参数
                Map<String, Object> customParams = parameter.getCustomParams();
                // The full result travels to the confirmation form as JSON under "data", and the
                // form is expected to return it in closedCallBack.
                customParams.put("data", SerializationUtils.toJsonString(bankWorkCalCtrlResult));
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setFormId("cas_bankworkcal_confirm");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id matches the form id, which is how closedCallBack recognises this
                // dialog.
                parameter.setCloseCallBack(new CloseCallBack(this, "cas_bankworkcal_confirm"));
                this.getView().showForm(parameter);
            }else{
                this.invokeOperate(bankWorkCalCtrlResult);
            }
            // The status is cached after either branch; with a confirmation it holds -1 until
            // invokeOperate reads it and sets 1.
            this.getView().getPageCache().put("opBizRuleExecStatus", SerializationUtils.toJsonString(ruleExecStatus));
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            case "cas_bankworkcal_confirm":
                Object returnData = evt.getReturnData();

                // If the dialog closes without return data, the operation stays cancelled and
                // nothing is re-invoked.
                if (returnData != null) {
                    BankWorkCalCtrlResult bankWorkCalCtrlResult = SerializationUtils.fromJsonString(returnData.toString(), BankWorkCalCtrlResult.class);
                    this.invokeOperate(bankWorkCalCtrlResult);
                }
                break;

            default:
        }
    }

    private void invokeOperate(BankWorkCalCtrlResult bankWorkCalCtrlResult) {
        //接收回传参数，继续调用之前的操作
        String opStatus = this.getView().getPageCache().get("opBizRuleExecStatus");
        // An empty cache falls back to a fresh status object, as at the first call.
        OpBizRuleExecStatus ruleExecStatus = EmptyUtil.isNoEmpty(opStatus) ? SerializationUtils.fromJsonString(opStatus, OpBizRuleExecStatus.class) : new OpBizRuleExecStatus();

        String opKey = bankWorkCalCtrlResult.getOpKey();
        //重新构建操作参数
        OperateOption option = OperateOption.create();
        // The variables are copied after isStrict and ishasright are set, so any original value
        // under those keys overrides them. "data" and opBizRuleExecStatus are set last, so these
        // two always win.
        Map<String, String> variables = SerializationUtils.fromJsonString(this.getView().getPageCache().get("opVariables"), Map.class);
        //设置状态为校验通过
        ruleExecStatus.setBankWorkCalCheck(1);
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("ishasright", "true");
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            option.setVariableValue(entry.getKey(), entry.getValue());
        }
        //缓存回调结果
        option.setVariableValue("data", SerializationUtils.toJsonString(bankWorkCalCtrlResult));
        //设置状态
        option.setVariableValue("opBizRuleExecStatus", SerializationUtils.toJsonString(ruleExecStatus));
        // This call goes back through beforeDoOperation, where step 1 reads the passed status from
        // the option and decides whether to validate again.
        this.getView().invokeOperation(opKey, option);

        // On a bill form there is no list control, so getControl may return null and the refresh
        // is skipped.
        BillList billList = (BillList) this.getControl(BILL_LIST);
        if (billList != null) {
            billList.refresh();
        }
    }
}
