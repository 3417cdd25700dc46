/*
 * Rejects payment bills whose payee is a supplier flagged with payhold. It groups the bills with a
 * supplier payee type and a non-zero payee by payee id. It then queries those suppliers with
 * payhold = "1" in one query and adds the freeze error to every bill grouped under each returned
 * id.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.AsstActTypeEnum;

public class PaymentBillIsFreezeValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Loads the payee type and payee so the filter below can read them.
        Set<String> propertys = super.preparePropertys();
        propertys.add("payeetype");
        propertys.add("payee");
        return propertys;
    }

    @Override
    public void validate() {

        // Grouping lets one frozen supplier row report all bills paying that supplier; bills with
        // payee 0 or a non-supplier type are skipped.
        Map<Long, List<ExtendedDataEntity>> collect = Arrays.stream(dataEntities).filter(dataEntity -> {
            DynamicObject info = dataEntity.getDataEntity();
            return AsstActTypeEnum.SUPPLIER.getValue().equals(info.getString("payeetype"))
                && info.getLong("payee") != 0L;
        }).collect(Collectors.groupingBy(k -> k.getDataEntity().getLong("payee")));
        // No supplier payees means there is nothing to query.
        if (collect.isEmpty()) {
            return;
        }

        // 查询已冻结付款的供应商
        QFilter tQFilter = new QFilter("id", "in", collect.keySet());
        tQFilter.and("payhold", "=", "1");

        // The DataSet is closed by try-with-resources; returned ids come from the grouped key set,
        // so each one has a group.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PaymentBillIsFreezeValidator_bd_supplier", "bd_supplier", "id", tQFilter.toArray(), null)) {
            while (ds.hasNext()) {
                PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
                Row row = ds.next();
                collect.get(row.getLong("id")).forEach(entry ->
                    this.addErrorMessage(entry, paymentErrorCode.CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage()));
            }
        }
    }
}
