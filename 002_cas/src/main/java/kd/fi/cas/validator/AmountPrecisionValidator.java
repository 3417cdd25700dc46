/*
 * Rejects bills where any configured amount field exceeds a ceiling. The field map pairs each
 * field name with the message reported for it, and preparePropertys adds those names so their
 * values are loaded before validate reads them.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

public class AmountPrecisionValidator extends AbstractValidator {
    /**
     * key=fieldname
     * value = fieldmessage
     */
    private HashMap<String, String> fields;
    //默认最大13位
    private BigDecimal maxAllowedAmount = BigDecimal.valueOf(Math.pow(10, 13));

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        if (EmptyUtil.isNoEmpty(fields) && EmptyUtil.isNoEmpty(fields.keySet()))
            preparePropertys.addAll(fields.keySet());
        return preparePropertys;
    }

    /**
     * @param fields           key=fieldname
     *                         value = fieldmessage
     * @param maxAllowedAmount 校验参数
     */
    public AmountPrecisionValidator(HashMap<String, String> fields, BigDecimal maxAllowedAmount) {
        this.fields = fields;
        // The default ceiling of 10^13 stays in place unless EmptyUtil accepts the argument as
        // non-empty.
        if (EmptyUtil.isNoEmpty(maxAllowedAmount))
            this.maxAllowedAmount = maxAllowedAmount;
    }

    @Override
    public void validate() {
        // With no configured fields there is nothing to check for any bill.
        if (EmptyUtil.isEmpty(fields) || EmptyUtil.isEmpty(fields.keySet())) return;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                String field = entry.getKey();
                String filedMsg = entry.getValue();
                if (EmptyUtil.isEmpty(field) || EmptyUtil.isEmpty(filedMsg))
                    continue;
                BigDecimal amount = info.getBigDecimal(field);
                if (amount != null) {
                    // Only values strictly above the ceiling fail: with the default, exactly 10^13
                    // passes and 10^13 + 0.01 fails. Null amounts, and map entries with an empty
                    // name or message, are skipped.
                    if (amount.compareTo(maxAllowedAmount) > 0) {
                        addErrorMessage(dataEntity, filedMsg);
                    }
                }
            }
        }


    }

}
