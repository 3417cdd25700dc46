// Stand-in for the host platform: AmountProp (an amount field; its precision comes from the currency field it names).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    private String controlPropName = "currency";

    public AmountProp() {
    }

    public AmountProp(String name) {
        setName(name);
    }

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
