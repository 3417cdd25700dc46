/*
 * Evaluates a formula against one bill and returns the result as T. Each variable the formula
 * engine extracts is read from the data entity as a dot-separated field path. A multilingual value
 * is reduced to its current-locale text. The caller's extra variables are then laid over these
 * values, and the engine runs the formula on the combined map. A null result is replaced by the
 * default value given at construction.
 */
package kd.fi.cas.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.formula.FormulaEngine;

/**
 * 按公式从单据取值：公式中的变量取单据上同名(可为 基础资料.属性 路径)字段的值，再由公式引擎计算；结果为空时取默认值
 */
public class FormulaGetHandle<T> implements IGetValueHandle<T> {
    private final ISingleTaskContext taskContext;
    private final String formula;
    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defaultValue) {
        this.taskContext = taskContext;
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    public ISingleTaskContext getTaskContext() {
        return taskContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject dataEntity,
                            Map<String, Object> extVariables) {
        Map<String, Object> params = new HashMap<>(16);
        // A variable such as org.name is read in two steps: the org field, then name on the object
        // it holds.
        for (String var : FormulaEngine.extractVariables(formula)) {
            Object value = getValue(dataEntity, var);
            // Localized text fields are passed to the engine as plain text for the current locale,
            // not as the locale wrapper.
            if (value instanceof OrmLocaleValue) {
                value = ((OrmLocaleValue) value).getLocaleValue();
            }
            params.put(var, value);
        }
        // Extra variables are added last, so a key that appears in both replaces the value read
        // from the bill.
        if (extVariables != null) {
            params.putAll(extVariables);
        }
        Object result = FormulaEngine.execExcelFormula(formula, params);
        // The cast is unchecked, so no type test happens here.
        return result == null ? defaultValue : (T) result;
    }

    private static Object getValue(DynamicObject dataEntity, String path) {
        Object value = dataEntity;
        for (String name : path.split("\\.")) {
            // A path stops with null as soon as a step is not a DynamicObject, for example when a
            // base-data field is empty.
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(name);
        }
        return value;
    }
}
