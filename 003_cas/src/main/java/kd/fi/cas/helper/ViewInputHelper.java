/*
 * Sets form values without the side effects a normal setValue has. The beginInit and endInit pair
 * keeps property-change handlers from running, and the dataChanged flag is saved and restored so
 * the form does not look edited. It also switches whether fields are mandatory.
 */
package kd.fi.cas.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

/**
 * 界面赋值：不触发值更新事件或不标记数据已修改
 */
public class ViewInputHelper {

    /**
     * 给字段赋值，不触发值更新事件，并刷新界面字段
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        // Changes made between beginInit and endInit do not raise value-update events, so no
        // change handlers run for this assignment.
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        // The model is changed quietly, so the field has to be refreshed explicitly for the screen
        // to show the new value.
        view.updateView(key);
    }

    /**
     * 给分录行字段赋值，不触发值更新事件，并刷新界面字段
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
        // Refreshes only this row's cell.
        view.updateView(key, row);
    }

    /**
     * 给分录行字段赋值，不把数据标记为已修改
     */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        // Saves the flag before setValue so it can be put back afterwards, which hides this change
        // from the unsaved-changes check.
        boolean changed = model.getDataChanged();
        model.setValue(key, value, row);
        model.setDataChanged(changed);
    }

    /**
     * 字段设为必录
     */
    public static void registerMustInput(IFormView view, String[] keys) {
        // Same as calling the three-argument version with mustInput true.
        registerMustInput(view, true, keys);
    }

    /**
     * 字段设为必录或非必录
     */
    public static void registerMustInput(IFormView view, boolean mustInput, String[] keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            // Keys with no control on the view are skipped and do not cause an error.
            if (edit != null) {
                edit.setMustInput(mustInput);
            }
        }
    }
}
