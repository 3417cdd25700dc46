// Stand-in for the host platform: CRCondition, a condition of a conversion or business rule: grid filter rows and a formula expression (stored as JSON).
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private FilterCondition filterCondition = new FilterCondition();
    private String expression = "";
    private String exprTran = "";

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The expression as the user reads it. */
    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    /** The whole condition as one formula: the grid filter rows' script and the expression, joined with "and"; "" when both are empty. */
    public String buildFullFormula(MainEntityType entityType) {
        String grid = "";
        if (filterCondition != null) {
            String[] scripts = new kd.bos.entity.filter.FilterBuilder(entityType, filterCondition).buildFilterScript();
            grid = scripts.length == 0 || scripts[0] == null ? "" : scripts[0].trim();
        }
        String expr = expression == null ? "" : expression.trim();
        if (grid.isEmpty()) {
            return expr;
        }
        return expr.isEmpty() ? grid : "(" + grid + ") and (" + expr + ")";
    }
}
