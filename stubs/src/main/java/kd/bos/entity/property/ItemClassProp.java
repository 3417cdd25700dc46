// Stand-in for the host platform: ItemClassProp (a reference to a base data row whose entity another field chooses).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public ItemClassProp() {
    }

    public ItemClassProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    /** The field that names the entity this one refers to. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
