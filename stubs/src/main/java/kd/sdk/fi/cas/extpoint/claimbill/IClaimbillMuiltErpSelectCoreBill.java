// Stand-in for the host platform: IClaimbillMuiltErpSelectCoreBill, extension point: choosing core bills of other ERP systems for a claim.
package kd.sdk.fi.cas.extpoint.claimbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.ListFilterParameter;

public interface IClaimbillMuiltErpSelectCoreBill {
    void setIFilters(ListFilterParameter listFilterParameter, IDataModel model);

    void setCoreIfoByMuiltyERP(ListSelectedRow selectedRow, DynamicObject rowData, String coreBillType);
}
