// Stand-in for the host platform: IPayScheSecondaryFieldFill (extension interface filling extra fields of a payment bill pushed from a schedule).
package kd.sdk.fi.cas.extpoint.paysche;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public interface IPayScheSecondaryFieldFill {
    void fillSecondaryFields(Map<String, Object> secondaryFields, DynamicObject payBill);
}
