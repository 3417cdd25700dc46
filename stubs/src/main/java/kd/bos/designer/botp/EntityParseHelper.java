// Stand-in for the host platform: EntityParseHelper, the captions of entity properties.
package kd.bos.designer.botp;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class EntityParseHelper {

    /** The property's caption; the property name when it has none, the key itself when the entity has no such property. */
    public static String buildPropFullCaption(MainEntityType entityType, String propKey) {
        IDataEntityProperty prop = entityType == null ? null : entityType.findProperty(propKey);
        if (prop == null) {
            return propKey;
        }
        LocaleString displayName = prop.getDisplayName();
        return displayName == null || displayName.toString() == null ? prop.getName() : displayName.toString();
    }
}
