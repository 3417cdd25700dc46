// Stand-in for the host platform: IRecBillCalcEFee, extension point: a receiving bill row's fee, worked out by an extension.
package kd.sdk.fi.cas.extpoint.recbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public interface IRecBillCalcEFee {
    BigDecimal calcEFee(DynamicObject recBill, int rowIndex);
}
