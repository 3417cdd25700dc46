// Stand-in for the host platform: IHotRecField (extension interface filling fields of a reversing receipt bill).
package kd.sdk.fi.cas.extpoint.recbill;

import kd.bos.dataentity.entity.DynamicObject;

public interface IHotRecField {
    void setAHotRecField(DynamicObject newRecBill);
}
