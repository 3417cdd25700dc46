// Stand-in for the host platform: ListShowParameter, what list form to show (bill form id, filters, selection mode).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormShowParameter;

/**
 * Describes which list form to open and defaults the form id to bos_list, with multi-select, org
 * isolation and both filter panels switched on. Several settings are only stored and have no
 * getter. toString takes the parent's text, puts the bill form after its leading form id, and
 * appends the opening filters and linked pks when there are any.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect = true;
    private boolean lookUp;
    private boolean isolationOrg = true;
    private boolean showQuickFilter = true;
    private boolean showFilter = true;
    private boolean showUsed;
    private boolean showApproved;
    private Long useOrgId;
    private String selectedEntity;
    private ListSelectedRowCollection listSelectedRowCollection;
    private final List<String> custPlugins = new ArrayList<>();
    private final List<Long> linkQueryPkIds = new ArrayList<>();
    private ListUserOption listUserOption = new ListUserOption();

    /** A list is shown in the list form bos_list, unless another form id is set. */
    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public void setSelectedEntity(String selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public void addLinkQueryPkId(Long pkId) {
        linkQueryPkIds.add(pkId);
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    /** The shown list: its form, the bills it lists (after the form id), the filters it opens with and the pks it is linked to. */
    @Override
    public String toString() {
        String shown = super.toString();
        return (billFormId == null ? shown : "form " + getFormId() + " list of " + billFormId + shown.substring(("form " + getFormId()).length()))
                + (listFilterParameter.getQFilters().isEmpty() ? "" : " filter " + listFilterParameter.getQFilters())
                + (linkQueryPkIds.isEmpty() ? "" : " pks " + linkQueryPkIds);
    }
}
