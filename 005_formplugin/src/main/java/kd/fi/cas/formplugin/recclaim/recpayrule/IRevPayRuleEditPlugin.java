package kd.fi.cas.formplugin.recclaim.recpayrule;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;

/**
 * 收付款规则：按业务类型加载处理模式下拉列表
 */
public interface IRevPayRuleEditPlugin {

    /**
     * Loads the handling modes of the business type into the combo. With a model, the last of
     * rowCount entry rows (the new row) gets the first mode as its default.
     */
    void changeHandleScheme(ComboEdit handleScheme, IDataModel model, int rowCount);
}
