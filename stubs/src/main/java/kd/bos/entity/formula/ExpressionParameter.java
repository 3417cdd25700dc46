// Stand-in for the host platform: ExpressionParameter, a formula prepared against a row model: its parsed expression tells the variables it reads.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class ExpressionParameter {

    private final String expression;
    private final RowDataModel rowDataModel;

    public ExpressionParameter(String expression, RowDataModel rowDataModel) {
        this.expression = expression;
        this.rowDataModel = rowDataModel;
    }

    public BOSExpression getBOSExpression() {
        return new BOSExpression(expression);
    }

    /** The parsed formula. */
    public static class BOSExpression {
        private final String expression;

        public BOSExpression(String expression) {
            this.expression = expression;
        }

        /** The variable names the formula reads. */
        public Set<String> getVars() {
            return new LinkedHashSet<>(Arrays.asList(FormulaEngine.extractVariables(expression)));
        }
    }
}
