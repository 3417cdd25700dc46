// Stand-in for the host platform: IVariableMode, a variable of a compiled conversion-rule expression.
package kd.bos.service.botp.convert.var;

public interface IVariableMode {

    String getVar();
}
