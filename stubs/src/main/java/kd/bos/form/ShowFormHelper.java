// Stand-in for the host platform: ShowFormHelper, builds the show parameter of a list form for an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect) {
        return createShowListForm(entityId, multiSelect, 0);
    }

    /** f7Style 2 opens the list as a selection list (look-up). */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        parameter.setFormId("bos_list");
        parameter.setMultiSelect(multiSelect);
        parameter.setLookUp(f7Style == 2);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
