// Stand-in for the host platform: DynamicLocaleProperty (a property holding a text per language).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicProperty {

    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name) {
        super(name, LocaleString.class, null);
    }
}
