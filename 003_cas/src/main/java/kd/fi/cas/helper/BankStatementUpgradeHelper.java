/*
 * Copies changed values from bank transaction details onto enterprise bank statement objects.
 * isValueChanged compares one statement with one transaction detail and records each differing
 * value in a map under the statement's field name. Some detail fields are renamed on the way:
 * transbalance becomes balanceamt, biztime becomes transtime and bizrefno becomes tradenumber.
 * updateBankStatement takes such maps, keyed by each statement's bankvouvherno value, and writes
 * them back. It writes non-critical fields on every statement and critical fields only while the
 * statement is not checked. Both methods change the passed objects in place, and nothing here
 * saves them.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class BankStatementUpgradeHelper {

    /**
     * Fields that may still change after a statement is checked; the keys isValueChanged records
     * for balance, transaction time, detail numbers and the bank check flag come from this list.
     */
    private static final List<String> nonCriFields = Arrays.asList("balanceamt", "biztype", "transtime", "bankdetailno",
            "biztype", "bankcheckflag", "sortno", "settlementnumber", "vouchernumber", "tradenumber");
    /**
     * Fields for amounts, date, description and counterparty, which updateBankStatement writes
     * only while ischeck is false.
     */
    private static final List<String> criFields = Arrays.asList("debitamount", "creditamount", "description", "bizdate", "oppbank",
            "oppunit", "oppaccountnumber");

    /**
     * 只更新非关键字段，如果未核对，且更新的字段为关键字段，需要更新关键字段
     */
    public static void updateBankStatement(DynamicObject[] bankStatements, Map<String, Map<String, Object>> detailInfoMap) {
        // Null statements are skipped, and an empty detailInfoMap skips every statement, so
        // nothing is modified.
        for (DynamicObject bankStatement : bankStatements) {
            if (bankStatement == null || detailInfoMap.isEmpty()) {
                continue;
            }
            boolean isCheck = bankStatement.getBoolean("ischeck");
            String bankVoucherNo = bankStatement.getString("bankvouvherno");
            // A statement with no entry for its voucher number, or with an empty entry, is left
            // untouched, including modifytime and modifier.
            Map<String, Object> fieldMap = detailInfoMap.get(bankVoucherNo);
            if (fieldMap == null || fieldMap.isEmpty()) {
                continue;
            }
            // Intersecting a copy of the keys keeps the caller's map intact and drops keys that
            // are in neither list; for example, keys {balanceamt, debitamount, foo} on a checked
            // statement write only balanceamt.
            Set<String> changedKeys = new HashSet<>(fieldMap.keySet());
            changedKeys.retainAll(nonCriFields);
            if (!changedKeys.isEmpty()) {
                for (String changedKey : changedKeys) {
                    updateValue(bankStatement, fieldMap, changedKey);
                }
                // The modify stamp is set whenever at least one allowed key is present, even if
                // every value for those keys was null and updateValue wrote nothing.
                bankStatement.set("modifytime", new Date());
                bankStatement.set("modifier", RequestContext.get().getCurrUserId());
            }
            //未核对的更新关键字段
            if (!isCheck) {
                // An unchecked statement also gets its critical keys applied the same way, so in
                // the example above debitamount would be written as well and the modify stamp set
                // a second time.
                Set<String> changedCriKeys = new HashSet<>(fieldMap.keySet());
                changedCriKeys.retainAll(criFields);
                if (!changedCriKeys.isEmpty()) {
                    for (String changedCriKey : changedCriKeys) {
                        updateValue(bankStatement, fieldMap, changedCriKey);
                    }
                    bankStatement.set("modifytime", new Date());
                    bankStatement.set("modifier", RequestContext.get().getCurrUserId());
                }
            }
        }
    }

    /**
     * 比较交易明细与银行流水，收集有变化的字段
     * @param bankStatement 企业银行流水
     * @param transDetail 交易明细
     * @param chgValueMap 银行流水需要修改的字段map
     * @return 是否有字段变化
     */
    public static boolean isValueChanged(DynamicObject bankStatement, DynamicObject transDetail, Map<String, Object> chgValueMap) {
        // 是否有字段变化（关注更新字段）
        boolean valueChanged = false;
        // 借方金额
        BigDecimal detailDebitAmt = transDetail.getBigDecimal("debitamount");
        // compareTo ignores scale, so 100.0 and 100.00 count as equal and nothing is recorded; a
        // null detail amount means no information and is never recorded as a change.
        if (detailDebitAmt != null && detailDebitAmt.compareTo(bankStatement.getBigDecimal("debitamount")) != 0) {
            chgValueMap.put("debitamount", detailDebitAmt);
            valueChanged = true;
        }
        // 余额--
        BigDecimal transBalance = transDetail.getBigDecimal("transbalance");
        if (transBalance != null && transBalance.compareTo(bankStatement.getBigDecimal("balanceamt")) != 0) {
            chgValueMap.put("balanceamt", transBalance);
            valueChanged = true;
        }
        //贷方金额
        BigDecimal detailCreditAmt = transDetail.getBigDecimal("creditamount");
        if (detailCreditAmt != null && detailCreditAmt.compareTo(bankStatement.getBigDecimal("creditamount")) != 0) {
            chgValueMap.put("creditamount", detailCreditAmt);
            valueChanged = true;
        }
        //对方单位
        String oppUnit = transDetail.getString("oppunit");
        // The three counterparty fields need a non-empty value, so an empty string in the detail
        // never clears the statement's value; description and the non-critical strings below only
        // need to be non-null.
        if (EmptyUtil.isNoEmpty(oppUnit) && !oppUnit.equals(bankStatement.getString("oppunit"))) {
            chgValueMap.put("oppunit", oppUnit);
            valueChanged = true;
        }
        //对方号码
        String oppBankNumber = transDetail.getString("oppbanknumber");
        if (EmptyUtil.isNoEmpty(oppBankNumber) && !oppBankNumber.equals(bankStatement.getString("oppaccountnumber"))) {
            chgValueMap.put("oppaccountnumber", oppBankNumber);
            valueChanged = true;
        }
        //开户银行
        String oppBank = transDetail.getString("oppbank");
        if (EmptyUtil.isNoEmpty(oppBank) && !oppBank.equals(bankStatement.getString("oppbank"))) {
            chgValueMap.put("oppbank", oppBank);
            valueChanged = true;
        }
        // 交易日期
        Date bizDate = transDetail.getDate("bizdate");
        // Only the calendar day is compared, so a detail at 10:00 and a statement at 15:00 on the
        // same day give no change; the time of day is tracked separately through transtime.
        if (bizDate != null && !DateUtils.isSameDay(bizDate, bankStatement.getDate("bizdate"))) {
            chgValueMap.put("bizdate", bizDate);
            valueChanged = true;
        }
        // 摘要
        String desc = transDetail.getString("description");
        if (desc != null && !desc.equals(bankStatement.getString("description"))) {
            chgValueMap.put("description", desc);
            valueChanged = true;
        }

        /*
         *  非关键信息
         */
        //交易时间：时分秒
        Date bizTime = transDetail.getDate("biztime");
        // Unlike bizdate, transtime is compared to the exact instant.
        if (bizTime != null && bizTime.compareTo(bankStatement.getDate("transtime")) != 0) {
            chgValueMap.put("transtime", bizTime);
            valueChanged = true;
        }
        // 银行明细号
        String bankDetailNo = transDetail.getString("bankdetailno");
        if (bankDetailNo != null && !bankDetailNo.equals(bankStatement.getString("bankdetailno"))) {
            chgValueMap.put("bankdetailno", bankDetailNo);
            valueChanged = true;
        }
        // 业务类型
        String bizType = transDetail.getString("biztype");
        if (bizType != null && !bizType.equals(bankStatement.getString("biztype"))) {
            chgValueMap.put("biztype", bizType);
            valueChanged = true;
        }
        //银行端是否核对
        String bankCheckFlag = transDetail.getString("bankcheckflag");
        if (bankCheckFlag != null && !bankCheckFlag.equals(bankStatement.getString("bankcheckflag"))) {
            chgValueMap.put("bankcheckflag", bankCheckFlag);
            valueChanged = true;
        }
        //序号
        String sortNo = transDetail.getString("sortno");
        if (sortNo != null && !sortNo.equals(bankStatement.getString("sortno"))) {
            chgValueMap.put("sortno", sortNo);
            valueChanged = true;
        }
        //结算号
        String businessBillNo = transDetail.getString("businessbillnum");
        // The detail's businessbillnum feeds both settlementnumber and vouchernumber, each
        // compared and recorded separately, so one may change without the other.
        if (businessBillNo != null && !businessBillNo.equals(bankStatement.getString("settlementnumber"))) {
            chgValueMap.put("settlementnumber", businessBillNo);
            valueChanged = true;
        }
        if (businessBillNo != null && !businessBillNo.equals(bankStatement.getString("vouchernumber"))) {
            chgValueMap.put("vouchernumber", businessBillNo);
            valueChanged = true;
        }
        //业务参考号
        String bizRefNo = transDetail.getString("bizrefno");
        if (bizRefNo != null && !bizRefNo.equals(bankStatement.getString("tradenumber"))) {
            chgValueMap.put("tradenumber", bizRefNo);
            valueChanged = true;
        }
        // The map may already hold entries from the caller; true means only that this call added
        // at least one.
        return valueChanged;
    }

    /**
     * A null value in the map is skipped, so this path can never clear a field on the statement.
     */
    private static void updateValue(DynamicObject bankStatement, Map<String, Object> fieldMap, String propName) {
        Object propValue = fieldMap.get(propName);
        if (propValue != null) {
            bankStatement.set(propName, propValue);
        }
    }
}
