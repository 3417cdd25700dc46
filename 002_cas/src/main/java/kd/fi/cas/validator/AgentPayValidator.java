/*
 * Checks agent pay bills before payment. It first collects the org and payer bank account ids of
 * all bills in one pass and looks up org init status and account closure for those ids in two
 * batch calls. It then walks each bill through a chain of checks. A bill must be audited. After
 * that, the org init, delegation and closed-account checks are exclusive branches. Only a bill
 * that passes them has its header amount compared with its entry sum and is then run through
 * write-back payment validation, whose exceptions become error messages.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 代付单付款校验
 */
public class AgentPayValidator extends AbstractValidator {
    protected final static Log log = LogFactory.getLog(AgentPayValidator.class);

    /**
     * Map key under which getNeedQueryDatas collects payer bank account ids for the batch closure
     * lookup.
     */
    private static final String KEY_ACCOUNTBANK = "accountbank";

    /**
     * Map key for the org ids sent to the batch init-status lookup.
     */
    private static final String KEY_PAYER = "payer";

    /**
     * 付款校验
     */
    @Override
    public void validate() {

        // Ids are gathered for all bills up front so the closure and init-status lookups run once
        // per batch rather than once per bill.
        Map<String, Set<Long>> needQueryDatas = getNeedQueryDatas(dataEntities);
        Map<Long, Boolean> isClosedBatch = getisClosed(needQueryDatas.get(KEY_ACCOUNTBANK));
        Map<Long, Boolean> isEnableBatch = SystemStatusCtrolHelper.isInitEnable(needQueryDatas.get(KEY_PAYER));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据必须处于已审核状态才可付款。", "AgentPayErrorCode_6", "fi-cas-business", new Object[0]));
            } else {
                //支付渠道为银企互联，请提交银企进行付款。
                if("bei".equals(info.getString("paymentchannel"))) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("支付渠道为银企互联，请提交银企进行付款。", "PaymentErrorCode_53", "fi-cas-business", new Object[0]));
                }
                // The channel check above does not stop processing, so such a bill can still
                // collect the errors below. An org missing from the init map gives null and is
                // treated as enabled; only an explicit false stops the bill here.
                Boolean isEnable = isEnableBatch.get(info.getDynamicObject("org").getLong("id"));
                if (isEnable != null && !isEnable) {
                    addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(info.getDynamicObject("org"), "name")));
                } else if (AgentPayBillHelper.isDelegAgent(info)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("已委托其他组织付款，由受理方完成付款。", "AgentPayErrorCode_31", "fi-cas-business", new Object[0]));
                } else {
                    DynamicObject accountBank = info.getDynamicObject("payeracctbank");
                    Boolean isClosed = null;
                    if (null != accountBank) {
                        // A null batch map counts as not closed. An account id absent from the map
                        // gives null, which the next test also treats as not closed.
                        isClosed = isClosedBatch == null ? Boolean.valueOf(false) : isClosedBatch.get(Long.valueOf(accountBank.getLong("id")));
                    }
                    if (null != accountBank && null != isClosed && isClosed.booleanValue()) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business", new Object[0]), accountBank.getString("number")));
                    } else {
                        // Encrypted bills compare against the encrypted entry field and plain ones
                        // against e_amount. On a mismatch, continue skips the write-back check, so
                        // the bill reports only the amount error.
                        if (info.getBoolean("isencryption")) {
                            String message = checkAmtEqualEAmt(dataEntity, "payamount", "e_encryptamount");
                            if (null != message) {
                                addErrorMessage(dataEntity, message);
                                continue;
                            }
                        } else {
                            String message = checkAmtEqualEAmt(dataEntity, "payamount", "e_amount");
                            if (null != message) {
                                addErrorMessage(dataEntity, message);
                                continue;
                            }
                        }
                        // Any exception from the write-back check is caught and its message
                        // recorded against this bill, so one bill's failure does not abort the
                        // rest of the batch.
                        try {
                            WriteBackValidateHelper.writeBackValidate(info, WriteBackOperateEnum.PAYVALIDATE, AgentWriteBackConsumer.class);
                        } catch (Exception e) {
                            addErrorMessage(dataEntity, e.getMessage());
                        }
                    }
                }
            }
        }

    }

    /**
     * Sums the named field over the "entry" rows and compares the sum with the header amount. For
     * an encrypted cas_agentpaybill each row's string is decoded first; otherwise it is read as a
     * BigDecimal. compareTo ignores scale, so rows of 30.00 and 70 against a header of 100 return
     * null, while a header of 101 returns the mismatch message.
     */
    public static String checkAmtEqualEAmt(ExtendedDataEntity dataEntity, String amount, String e_amount) {
        DynamicObject billObject = dataEntity.getDataEntity();
        BigDecimal e_amountSum = BigDecimal.ZERO;
        if("cas_agentpaybill".equals(billObject.getDataEntityType().getName()) && billObject.getBoolean("isencryption") ) {
            e_amountSum = billObject.getDynamicObjectCollection("entry").stream()
                    .map(v -> AgentPayBillHelper.decodeAmount(v.getString(e_amount)))
                    .reduce(BigDecimal.ZERO,BigDecimal::add);
        }else {
            e_amountSum = billObject.getDynamicObjectCollection("entry").stream()
                    .map(v -> v.getBigDecimal(e_amount))
                    .reduce(BigDecimal.ZERO,BigDecimal::add);

        }
        if (e_amountSum.compareTo(billObject.getBigDecimal(amount)) != 0) {
            return ResManager.loadKDString("付款金额与明细分录中金额之和不一致，请检查修改后再提交。","CheckUtils_8","fi-cas-common");
        }
        return null;
    }

    /**
     * Both id sets are sized to the bill count and drop duplicates, so ten bills of one org give
     * one org id. Bills without a payer bank account add nothing to the account set. With no bills
     * the map stays empty and both lookups receive null.
     */
    private Map<String, Set<Long>> getNeedQueryDatas(ExtendedDataEntity[] dataEntities) {
        Map<String, Set<Long>> returns = new HashMap<String, Set<Long>>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            Set<Long> orgs = returns.computeIfAbsent(KEY_PAYER,k -> new HashSet<Long>(dataEntities.length));
            orgs.add(info.getDynamicObject("org").getLong("id"));

            Set<Long> accounts = returns.computeIfAbsent(KEY_ACCOUNTBANK,k -> new HashSet<Long>(dataEntities.length));
            DynamicObject accountBank = info.getDynamicObject("payeracctbank");
            if (null != accountBank) {
                accounts.add(accountBank.getLong("id"));
            }
        }
        return returns;
    }


    /**
     * A null or empty set skips the helper and yields an empty map, so every account then reads as
     * not closed.
     */
    private Map<Long, Boolean> getisClosed(Set<Long> accounts) {
        if (accounts == null || accounts.size() == 0) {
            return new HashMap<Long, Boolean>();
        } else {
            return AccountBankHelper.isBatchClosed(accounts);
        }
    }
}
