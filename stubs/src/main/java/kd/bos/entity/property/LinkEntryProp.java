// Stand-in for the host platform: LinkEntryProp (the entry that links a bill's rows to their source rows).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LinkEntryProp extends EntryProp {

    public LinkEntryProp() {
    }

    public LinkEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
