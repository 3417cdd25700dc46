/*
 * Blocks bank statement reconciliation for an account that is not an authorized account of the
 * statement's organization, unless that organization's parameter cs099 allows it. The loop stops
 * at the first such entity, so at most one message is added and later entities go unchecked.
 */
package kd.fi.cas.validator.checkAcct;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * @Description 银行对账单对账操作校验器
 */
public class BankCheckValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 非授权账户需参数 cs099 允许才能对账
        final ExtendedDataEntity[] datas = this.dataEntities;
        for (ExtendedDataEntity data : datas) {
            DynamicObject info = data.getDataEntity();
            DynamicObject accountBank = info.getDynamicObject("accountbank");
            DynamicObject org = info.getDynamicObject("org");
            boolean authorityAccount = AccountBankHelper.isAuthorityAccount(accountBank, org);
            if (!authorityAccount) {
                // The parameter is read only for non-authorized accounts, once per such entity,
                // using the organization's id.
                boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
                if (!isCanCheck) {
                    addMessage(data, ResManager.loadKDString("账户使用权组织不支持对账。请前往配置工具调整参数配置。",
                            "BankCheckValidator_0", "fi-cas-opplugin"));
                    // 首条报错提示后，无需再循环
                    break;
                }
            }
        }
    }
}
