// Stand-in for the host platform: IVariableMode (class).
package kd.bos.service.botp.convert.var;

public class IVariableMode {
}
