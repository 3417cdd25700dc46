/*
 * Fills the "entryname" drop-down with the entry entities of the bill chosen in "billtype". The
 * list is rebuilt when data is bound and each time billtype changes, so it always follows the
 * current bill type.
 */
package kd.fi.cas.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.cas.enums.RecPayRuleBillEnum;
import kd.fi.cas.util.EmptyUtil;

public class RecPayFieldExtConfigEdit extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initComboValues("entryname", EntityType.class);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "billtype":
                this.initComboValues("entryname", EntityType.class);
                break;
        }
    }

    /**
     * Clears the list when no bill type is chosen. Otherwise it maps the bill type to an entity
     * number through RecPayRuleBillEnum and loads that entity's metadata.
     */
    private void initComboValues(String fieldPropName, Class<?> clazz) {
        String billType = (String) this.getModel().getValue("billtype");
        if (EmptyUtil.isEmpty(billType)) {
            ComboEdit comboEdit = this.getControl(fieldPropName);
            comboEdit.setComboItems(null);
            return;
        }
        String entity = RecPayRuleBillEnum.getEntityByValue(billType);
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entity);

        List<ComboItem> comboItems = new ArrayList<>();
        transEntityType.getAllEntities().forEach((key, propType) -> {
            // Keeps only entities of the given class. It drops the bill's own main entity, found
            // by name, and any entity whose key contains "_lk". Each item stores the entity key as
            // its value and shows the display name in the current locale.
            if (clazz.isInstance(propType) && !propType.getName().equals(entity) && (!key.contains("_lk"))) {
                ComboItem comboItem = new ComboItem(new LocaleString(propType.getDisplayName().getLocaleValue()), key);
                comboItems.add(comboItem);
            }
        });
        ComboEdit comboEdit = this.getControl(fieldPropName);
        comboEdit.setComboItems(comboItems);
    }
}
