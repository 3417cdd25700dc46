/*
 * Blocks submitting bills whose payer bank account is frozen or closed. The payer account ids of
 * the batch are gathered once and looked up in am_accountbank in a single query. Only accounts in
 * the frozen or closed status come back, as an id→status map. Each bill is then checked against
 * that map. A missing org throws and stops the whole validation, while a frozen or closed account
 * only marks that bill as failed.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * kd.fi.cas.validator.AccountFreezeSubmitValidator
 * *****************************************************************************************************************************************************
 * <p>
 * 描述： 提交校验器，验证提交时付款银行账户是否已冻结或已注销
 * *****************************************************************************************************************************************************
 */
public class AccountFreezeSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
        // Bills with an empty payer account id are skipped, and repeated ids collapse in the set,
        // so each account is queried once.
        Set<Long> bankIds = Arrays.stream(dataEntities).filter(dataEntity -> EmptyUtil.isNoEmpty(dataEntity.getDataEntity().getLong("payeracctbank.id"))).map(dataEntity -> dataEntity.getDataEntity().getLong("payeracctbank.id")).collect(Collectors.toSet());
        Map<Long, String> closedBankAcctMap = queryClosedBankAccts(bankIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject org = info.getDynamicObject("org");
            //组织不可为空
            if (CasHelper.isEmpty(org)) {
                throw new KDBizException(ResManager.loadKDString("请填写付款人。", "ReceivingBillSaveValidator_8", "fi-cas-opplugin"));
            }

            Long bankId = info.getLong("payeracctbank.id");
            // Both account-status throws are caught right away and turned into an error on this
            // bill, with the validation result marked failed. Other bills in the batch are still
            // checked.
            try {
                if (EmptyUtil.isNoEmpty(bankId)) {
                    String status = closedBankAcctMap.get(bankId);
                    // A status is found only for accounts returned by the query, that is, frozen
                    // or closed. Any other account has no entry and passes.
                    if (EmptyUtil.isNoEmpty(status)) {
                        if (BankAcctStatusEnum.FREEZE.getValue().equals(status)) {
                            throw new KDBizException(paymentErrorCode.ACCOUNT_CANNOT_SUBMIT());
                        } else if (BankAcctStatusEnum.CLOSED.getValue().equals(status)) {
                            throw new KDBizException(paymentErrorCode.ACCOUNT_CLOSED_SUBMIT());
                        }
                    }
                }
            } catch (Exception e) {
                this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                this.getValidateResult().setSuccess(false);
            }
        }
    }

    /**
     * 查询已冻结、已注销的资金账户
     *
     * @param bankIds
     */
    private Map<Long, String> queryClosedBankAccts(Set<Long> bankIds) {
        // With no payer accounts in the batch, the query is skipped and an empty map is returned.
        if (EmptyUtil.isEmpty(bankIds)) {
            return new HashMap<>(0);
        }
        List<String> status = Arrays.asList(BankAcctStatusEnum.FREEZE.getValue(), BankAcctStatusEnum.CLOSED.getValue());
        QFilter[] qFilters = {new QFilter("id", "in", bankIds), new QFilter("acctstatus", "in", status)};
        Map<Long, String> result = new HashMap<>(bankIds.size());
        // The DataSet is closed by try-with-resources once all rows are read into the map.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryAcctBank", "am_accountbank", "id,acctstatus", qFilters, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                result.put(row.getLong("id"), row.getString("acctstatus"));
            }
        }
        return result;
    }
}
