/*
 * Checks whether each bill may run this operation under its bank's working calendar and blocks the
 * bills that may not. initialize builds a BankWorkCalendarManager from the entity type and
 * operation key, and onPreparePropertys loads every field so the manager can read any of them. The
 * registered validator does nothing under workflow; otherwise it either validates the bills now or
 * reuses a serialized result passed in the "data" variable. addErrorMsg then turns that result
 * into per-bill errors: "strict" entries always block, and "confirm" entries block only when the
 * user answered no.
 */
package kd.fi.cas.bizrule.bankworkcal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.entity.OpBizRuleExecStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.bizrule.bankworkcal.BankWorkCalendarManager;
import kd.fi.cas.entity.BankWorkCalCtrlResult;
import kd.fi.cas.entity.BillValidateResult;
import kd.fi.cas.util.EmptyUtil;

public class BankWorkCalendarCtrlAction extends AbstractOpBizRuleAction {

    private static final Log LOGGER = LogFactory.getLog(BankWorkCalendarCtrlAction.class);

    /**
     * Assigned in initialize; the validator calls it, so it must not run before initialize has set
     * it.
     */
    private BankWorkCalendarManager mgr;

    /**
     * Loads every field of the bill entity, since the manager's checks and the primary-key lookup
     * in addErrorMsg may read any of them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 把所有字段带出来
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }



    @Override
    public void initialize(InitOperationArgs e) {
        // The operation key from the operation metadata is passed to the manager with the entity
        // type and a true flag.
        String opKey = (String) operateMeta.get("key");
        mgr = new BankWorkCalendarManager(billEntityType,opKey,true);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                try {
                    Map<String, String> variables = getOption().getVariables();

                    // Only the presence of a "WF" or "wf" variable counts, not its value; such
                    // runs add no errors at all.
                    if (variables.containsKey("WF") || variables.containsKey("wf")) {
                        // 工作流触发执行
                        return;
                    }

                    String opStatus = variables.getOrDefault("opBizRuleExecStatus", null);
                    // A missing or empty status variable yields a newly constructed
                    // OpBizRuleExecStatus instead of a parsed one.
                    OpBizRuleExecStatus ruleExecStatus = EmptyUtil.isNoEmpty(opStatus) ? (OpBizRuleExecStatus)SerializationUtils.fromJsonString(opStatus,OpBizRuleExecStatus.class) : new OpBizRuleExecStatus();
                    LOGGER.info("[BankWorkCalendarCtrlAction]isCheck：{}", opStatus);
                    if (!ruleExecStatus.checkBankWorkCalSuccess()) {
                        // 还没走校验，则实时生成数据，然后处理
                        // 只获取dataEntity对应的 DynamicObject
                        DynamicObject[] businessBills = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
                        BankWorkCalCtrlResult bankWorkCalCtrlResult = mgr.validate(businessBills);
                        addErrorMsg(bankWorkCalCtrlResult);
                    } else {
                        // 已走校验，解析data中的校验结果并添加错误信息
                        String data = variables.get("data");
                        // When the check has already run but "data" is empty, nothing is parsed
                        // and no bill gets an error.
                        if (EmptyUtil.isNoEmpty(data)) {
                            BankWorkCalCtrlResult bankWorkCalCtrlResult = (BankWorkCalCtrlResult) SerializationUtils.fromJsonString(data, BankWorkCalCtrlResult.class);
                            addErrorMsg(bankWorkCalCtrlResult);
                        }
                    }

                } catch (Exception ex) {
                    // Any exception other than KDBizException is only logged, so the bills pass
                    // this rule; a KDBizException is rethrown and stops the operation.
                    LOGGER.error("[BankWorkCalendarCtrlAction] validate error!", ex);
                    if (ex instanceof KDBizException) {
                        throw ex;
                    }
                }
            }

            // Matches each bill to the first result entry whose id equals its primary key,
            // comparing both as longs parsed from their string forms, so a pk of 1001L matches an
            // entry id of "1001". Bills with no matching entry, or with a strategy other than
            // "strict" or "confirm", get no error.
            private void addErrorMsg(BankWorkCalCtrlResult bankWorkCalCtrlResult) {
                List<BillValidateResult> workTimeConfirmEntries = bankWorkCalCtrlResult.getWorkTimeConfirmEntries();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();

                    BillValidateResult billValidateResult = workTimeConfirmEntries.stream().filter(entry ->
                                    Long.parseLong(bill.getPkValue().toString()) == Long.parseLong(entry.getId().toString()))
                            .findFirst().orElse(null);

                    if (billValidateResult != null) {
                        String ctrlStrategy = billValidateResult.getCtrlStrategy();
                        // Under "strict" the entry's tipMsg is used as the error text as it
                        // stands.
                        if (StringUtils.equals(ctrlStrategy, "strict")) {
                            // 强控，直接报错
                            addErrorMessage(dataEntity, billValidateResult.getTipMsg());

                        } else if (StringUtils.equals(ctrlStrategy, "confirm")) {
                            // 弱控，前端提醒处理
                            if (Boolean.FALSE.equals(billValidateResult.getConfirm())) {
                                // 选择否，添加错误信息
                                String msg = ResManager.loadKDString("当前非该付款银行的工作时间段，下一次银行的工作时间为%1$s。请于下一次银行工作时间段内进行操作。",
                                        "BankWorkCalendarManager_01", "fi-cas-opplugin", billValidateResult.getTipMsg());
                                // Reached only when confirm is Boolean.FALSE; a null or TRUE
                                // answer lets the bill through. Here tipMsg fills the %1$s slot as
                                // the next bank working time.
                                addErrorMessage(dataEntity, msg);
                            }
                        }
                    }
                }
            }
        });
    }
}
