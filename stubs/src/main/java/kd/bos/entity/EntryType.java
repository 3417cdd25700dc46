// Stand-in for the host platform: EntryType (the type of an entry entity's rows).
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
