// Stand-in for the host platform: IClaimbillFilter, the extension point through which a customer's extension adds filters to the claim bill's F7 lists.
package kd.sdk.fi.cas.extpoint.claimbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListFilterParameter;

public interface IClaimbillFilter {

    default void setIFilters(ListFilterParameter listFilterParameter, DynamicObject dataEntity) {
    }

    default void setIFilters(ListFilterParameter listFilterParameter, IDataModel model) {
    }
}
