/*
 * Fills the handling-mode combo from the mode list given at construction, keeping its order, and
 * gives the newest entry row the first mode as its default.
 */
package kd.fi.cas.formplugin.recclaim.recpayrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.cas.enums.RecPayRuleTypeEnum;

/**
 * 处理模式下拉列表：一个业务类型可选的处理模式
 */
public class HandleSchemeEditPlugin implements IRevPayRuleEditPlugin {

    /**
     * Order matters: the first mode is the default written into a new row.
     */
    private final List<RecPayRuleTypeEnum> schemes;

    public HandleSchemeEditPlugin(List<RecPayRuleTypeEnum> schemes) {
        this.schemes = schemes;
    }

    @Override
    public void changeHandleScheme(ComboEdit handleScheme, IDataModel model, int rowCount) {
        List<ComboItem> comboItems = new ArrayList<>(schemes.size());
        for (RecPayRuleTypeEnum scheme : schemes) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(scheme.getName()));
            comboItem.setValue(scheme.getValue());
            comboItems.add(comboItem);
        }
        handleScheme.setComboItems(comboItems);
        // Example: with 3 rows the value goes to index 2; with no model or zero rows only the
        // combo is changed.
        if (model != null && rowCount > 0) {
            model.setValue("e_handlescheme", schemes.get(0).getValue(), rowCount - 1);
        }
    }
}
