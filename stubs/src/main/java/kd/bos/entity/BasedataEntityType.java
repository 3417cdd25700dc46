// Stand-in for the host platform: BasedataEntityType (the type of base data: "number" and "name").
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
