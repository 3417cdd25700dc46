package kd.fi.cas.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 从单据取值
 */
public interface IGetValueHandle<T> {

    /**
     * 按单据的字段取值
     *
     * @param fldProperties 取值用到的字段
     * @param dataEntity    单据数据
     * @param extVariables  额外的变量值，可为null
     */
    T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject dataEntity, Map<String, Object> extVariables);
}
