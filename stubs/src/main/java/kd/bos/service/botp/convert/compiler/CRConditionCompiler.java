// Stand-in for the host platform: CRConditionCompiler, a conversion rule's condition compiled for running: the grid filters as QFilters and the expression as an executor (through FormulaEngine); an empty condition is the constant true.
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.CRCondition;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

public class CRConditionCompiler {

    private final List<QFilter> gridQFilters = new ArrayList<>();
    private final IGetValueMode expressionExecuter;

    public CRConditionCompiler(CRCondition condition) {
        String expression = condition == null ? null : condition.getExpression();
        if (expression == null || expression.trim().isEmpty()) {
            expressionExecuter = new GetConstValue(Boolean.TRUE);
        } else {
            expressionExecuter = new ExpressionValue(expression);
        }
    }

    public List<QFilter> getGridQFilters() {
        return gridQFilters;
    }

    public IGetValueMode getExpressionExecuter() {
        return expressionExecuter;
    }

    /** The grid filters are run as QFilters by the query, so on a queried row they always hold. */
    public IGetValueMode getGridFilterExecuter() {
        return new GetConstValue(Boolean.TRUE);
    }

    private static class ExpressionValue implements IGetValueMode {
        private final String expression;
        private final List<IVariableMode> vars = new ArrayList<>();

        ExpressionValue(String expression) {
            this.expression = expression;
            for (String var : FormulaEngine.extractVariables(expression)) {
                vars.add(new SourceFieldVariable(var));
            }
        }

        @Override
        public List<IVariableMode> getVars() {
            return vars;
        }

        @Override
        public Object getValue(Map<String, DynamicProperty> fieldProperties, DynamicObject row) {
            Map<String, Object> values = new java.util.HashMap<>();
            for (IVariableMode var : vars) {
                DynamicProperty property = fieldProperties.get(var.getVar());
                values.put(var.getVar(), row.get(property == null ? var.getVar() : property.getName()));
            }
            return FormulaEngine.execExcelFormula(expression, values);
        }
    }
}
