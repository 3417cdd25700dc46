// Stand-in for the host platform: FormulaEngine (class).
package kd.bos.formula;

public class FormulaEngine {
}
