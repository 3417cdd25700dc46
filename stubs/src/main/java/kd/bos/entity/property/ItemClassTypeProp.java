// Stand-in for the host platform: ItemClassTypeProp (a drop-down choosing the entity that an ItemClassProp refers to).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ItemClassTypeProp extends ComboProp {

    private final Map<String, String> itemTypes = new LinkedHashMap<>();

    public ItemClassTypeProp() {
    }

    public ItemClassTypeProp(String name) {
        setName(name);
    }

    /** The entities that can be chosen, by entity name. */
    public Map<String, String> getItemTypes() {
        return itemTypes;
    }
}
