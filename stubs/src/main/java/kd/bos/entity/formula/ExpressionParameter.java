// Stand-in for the host platform: ExpressionParameter (class).
package kd.bos.entity.formula;

public class ExpressionParameter {
}
