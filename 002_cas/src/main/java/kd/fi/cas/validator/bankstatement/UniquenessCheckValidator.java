/*
 * Blocks saving a bank statement that looks like a duplicate of one already stored, and warns when
 * a duplicate cannot be ruled out. For each data entity, getBillInfo first loads stored
 * cas_bankstatement rows that equal the bill on all four OPTIONALFIELDS, leaving out the bill's
 * own row. verifyKeyFields then tests those rows against the bill's filled KEYFIELDS and cashier,
 * and adds an error on any match. Only when that passes does verifyForWarning run. It attaches a
 * warning to the operation option, not an error, when the bill has no key field or cashier value
 * and its description names neither fee nor interest.
 */
package kd.fi.cas.validator.bankstatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateOptionHelper;

/**
 * 银行对账单唯一性校验
 **/
public class UniquenessCheckValidator extends AbstractValidator {

    /**
     * Fields a stored statement must equal to become a candidate duplicate; getBillInfo turns each
     * one into an equality filter, so a candidate matches the bill on all four.
     */
    private static final String[] OPTIONALFIELDS = {"accountbank","bizdate","creditamount","debitamount"};
    /**
     * Reference numbers compared in getKeyFieldVerifyPredicate: a candidate is a duplicate when
     * any one of these that the bill has filled is equal, and the cashier rule also holds.
     */
    private static final String[] KEYFIELDS = {"settlementnumber","bankvouvherno","tradenumber","vouchernumber"};

    /**
     * verifyKeyFields reads only element 0, while verifyForWarning loops over every element.
     */
    private static final String[] KEYSUFFIXFIELD = {"cashier"}; // 需要与上面的 KEYFIELDS,同时满足验证得字段，目前就出纳 cashier

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Each entity is compared only with stored rows, so two unsaved bills in the same batch
        // are not compared with each other.
        for(ExtendedDataEntity data : dataEntities) {
            verify(data);
        }
    }

    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }


    private void verify(ExtendedDataEntity data) {
        DynamicObject bill = data.getDataEntity();
        List<DynamicObject> bankStatements = getBillInfo(bill);
        // The warning check runs only when no error was added, so a bill gets at most one of the
        // two messages.
        boolean isPass = verifyKeyFields(data, bill, bankStatements);
        if(isPass) {
            verifyForWarning(data, bill, bankStatements);
        }
    }


    /**
     * 查询同类型数据
     */
    private List<DynamicObject> getBillInfo(DynamicObject bill) {
        // 银行账号、业务日期、贷方、借方
        QFilter[] filters = new QFilter[OPTIONALFIELDS.length];
        for(int i = 0; i < OPTIONALFIELDS.length; i++) {
            String field = OPTIONALFIELDS[i];
            Object obj = bill.get(OPTIONALFIELDS[i]);
            Object val = obj;
            // A base data reference such as the bank account arrives as an object, and the filter
            // compares its id instead.
            if(obj instanceof DynamicObject) {
                val = ((DynamicObject)obj).getLong("id");
            }
            filters[i] = new QFilter(field, "=", val);
        }

        List<String> selectList = new ArrayList<>();
        selectList.add("id");
        selectList.addAll( Arrays.stream(OPTIONALFIELDS).collect(Collectors.toList()));
        selectList.addAll( Arrays.stream(KEYFIELDS).collect(Collectors.toList()));
        selectList.addAll( Arrays.stream(KEYSUFFIXFIELD).collect(Collectors.toList()));
        String selectFields = String.join(",", selectList);

        DynamicObjectCollection bankStatements = QueryServiceHelper.query("cas_bankstatement"
                , selectFields, filters);
        // An id of 0 or a missing id property skips the exclusion; for a saved bill, its own
        // stored row would otherwise match on every field and be reported as a duplicate.
        Long billId = bill.containsProperty("id") ? bill.getLong("id"): 0L;
        List<DynamicObject> result;
        if(billId > 0) {
            result = bankStatements.stream()
                    .filter((statement) -> {
                        // Keeps every row whose id differs from the bill's; for example, bill id
                        // 100 with rows 100 and 205 leaves only 205.
                        return (billId.compareTo(statement.getLong("id")) != 0);
                    }).collect(Collectors.toList());
        } else {
            result =  bankStatements.stream().collect(Collectors.toList());
        }
        return result;
    }

    private boolean verifyKeyFields(ExtendedDataEntity data, DynamicObject bill,  List<DynamicObject> bankStatements) {
        boolean isPass = true;
        // With no candidate sharing all four optional fields there is nothing to compare, so the
        // check passes.
        if(bankStatements == null || bankStatements.size() == 0) {
            return isPass;
        }
        String counterField = KEYSUFFIXFIELD[0];
        String existMsgFormat = ResManager.loadKDString("与历史存在的结算号流水号相等，可能重复，不允许保存。", "UniquenessCheckValidator_0", "fi-cas-opplugin");
        Predicate<DynamicObject> predicate = getKeyFieldVerifyPredicate(counterField,bill);
        // A null predicate means the bill has neither a key field nor a cashier value, so no error
        // can arise here; verifyForWarning handles that case.
        if(predicate != null) {
            long sameDataCount = bankStatements.stream().filter(predicate).count();
            // One matching candidate is enough, and a single error is added whatever the count.
            if(sameDataCount > 0) {
                String msg = existMsgFormat;
                addErrorMessage(data, msg);
                isPass = false;
            }
        }
        return isPass;
    }

    private Predicate<DynamicObject> getKeyFieldVerifyPredicate(String counterField, DynamicObject bill) {
        String billCounter = bill.getString(counterField);
        Predicate<DynamicObject> counterPredicate = (statement) -> {
            // Objects.equals treats a null cashier on both sides as equal.
            return Objects.equals(billCounter, statement.getString(counterField));
        };

        Predicate<DynamicObject> keyFieldPredicate = null;
        // Builds an OR of equality tests over the key fields the bill has filled; empty ones are
        // skipped so two blank numbers never match each other.
        for (String keyField:KEYFIELDS) {
            String billVal = bill.getString(keyField);
            if(!CasHelper.isEmpty(billVal)) {
                if (keyFieldPredicate == null) {
                    keyFieldPredicate = (statement) -> {
                        return billVal.equals(statement.getString(keyField));
                    };
                } else {
                    keyFieldPredicate = keyFieldPredicate.or((statement) -> {
                        return  billVal.equals(statement.getString(keyField));
                    });
                }
            }
        }
        Predicate<DynamicObject> predicate = null;
        if(keyFieldPredicate != null) {
            // Example: the bill has settlementnumber S1, tradenumber T9 and cashier C. A stored
            // row with tradenumber T9 and cashier C matches, while one with T9 and cashier D does
            // not.
            predicate = keyFieldPredicate.and(counterPredicate);
        } else if(CasHelper.isNotEmpty(billCounter)){
            predicate = counterPredicate;
        }
        return predicate;
    }

    /**
     * 关键字段均为空时，检查是否可能重复并添加警告
     */
    private void verifyForWarning(ExtendedDataEntity data, DynamicObject bill, List<DynamicObject> bankStatements) {
        if(data == null || bill == null || bankStatements == null || bankStatements.size() == 0) {
            return;
        }
        // 检查关键字段是否有值
        boolean isSkipVerify = false;
        // Any filled key field means verifyKeyFields already compared on it and found no match, so
        // no warning is given.
        for(String key: KEYFIELDS) {
            Object val = bill.get(key);
            if(CasHelper.isNotEmpty(val)) {
                isSkipVerify = true;
                break;
            }
        }
        // Likewise, a filled cashier value means verifyKeyFields compared on the cashier alone.
        if(!isSkipVerify) {
            for(String key: KEYSUFFIXFIELD) {
                Object val = bill.get(key);
                if(CasHelper.isNotEmpty(val)) {
                    isSkipVerify = true;
                    break;
                }
            }
        }
        if(isSkipVerify) {
            return;
        }
        // Reached only when the bill has no key field or cashier value and some candidates equal
        // it on all four optional fields.
        if(!verifyOptionalField(bill, bankStatements)) {
            String msg = ResManager.loadKDString("与历史存在的可能重复，请检查确认。", "UniquenessCheckValidator_3", "fi-cas-opplugin");
            OperateOptionHelper.attachWarningMessageToOption(getOption(), msg);
        }
    }

    /**
     * 可选字段验证
     */
    private boolean verifyOptionalField(DynamicObject bill, List<DynamicObject> bankStatements) {
        if(bankStatements != null && bankStatements.size() > 0) {
            // 可选字段都存在，如果说摘要中存在利息与手续费则可以保存否则弹出风险
            String description = bill.getString("description");
            String feeWord = ResManager.loadKDString("手续费", "UniquenessCheckValidator_1", "fi-cas-opplugin");
            String interestWord = ResManager.loadKDString("利息", "UniquenessCheckValidator_2", "fi-cas-opplugin");
            // The description must contain the localized fee word or interest word for the bill to
            // be accepted; otherwise false is returned and the warning follows.
            if(!(description.contains(feeWord) || description.contains(interestWord))) {
                return false;
            }
            return true;
        }
        // An empty candidate list gives no reason to warn.
        return true;
    }
}
