/*
 * Gathers the payee ids of the supplier rows in every bill and asks once which of those suppliers
 * have payhold "1". It then refuses each bill that has a frozen supplier payee.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.AsstActTypeEnum;

/**
 * 代发单付款冻结校验：收款人为付款冻结（payhold = 1）的供应商时不允许操作。
 */
public class AgentPayBillIsFreezeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Rows with payee 0 have no payee and are left out of the query.
        Set<Long> payeeIds = Arrays.stream(this.dataEntities)
                .flatMap(d -> d.getDataEntity().getDynamicObjectCollection("entry").stream())
                .filter(row -> AsstActTypeEnum.SUPPLIER.getValue().equals(row.getString("payeetype")) && row.getLong("payee") != 0L)
                .map(row -> row.getLong("payee"))
                .collect(Collectors.toSet());
        // If no bill has a supplier payee, there is no query and no error.
        if (payeeIds.isEmpty()) {
            return;
        }
        Set<Long> frozen = QueryServiceHelper.query("bd_supplier", "id",
                new QFilter("id", "in", payeeIds).and("payhold", "=", "1").toArray())
                .stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                // The payee type is checked again because a payee of another type could share an
                // id with a frozen supplier.
                if (AsstActTypeEnum.SUPPLIER.getValue().equals(row.getString("payeetype")) && frozen.contains(row.getLong("payee"))) {
                    this.addErrorMessage(dataEntity, new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
                    // Each bill gets one message, however many of its rows are frozen.
                    break;
                }
            }
        }
    }
}
