// Stand-in for the host platform: SourceFieldVariable, an expression variable read from a field of the source bill.
package kd.bos.service.botp.convert.var;

public class SourceFieldVariable implements IVariableMode {

    private final String var;

    public SourceFieldVariable(String var) {
        this.var = var;
    }

    @Override
    public String getVar() {
        return var;
    }

    /** The field's path on the source bill, as a query selects it. */
    public String getFullPropName() {
        return var;
    }
}
