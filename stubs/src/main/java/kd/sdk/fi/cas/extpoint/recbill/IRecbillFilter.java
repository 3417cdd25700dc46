// Stand-in for the host platform: IRecbillFilter, extension point: more filters for a receiving bill's selection lists.
package kd.sdk.fi.cas.extpoint.recbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListFilterParameter;

public interface IRecbillFilter {
    void setIFilters(ListFilterParameter listFilterParameter, DynamicObject recBill);
}
