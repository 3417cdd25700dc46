package kd.fi.cas.mock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 内部使用的 DynamicObject 之 oo 模式
 */
public class DynamicObjectMock extends DynamicObject {

    /**
     * Test double whose primary key is read from an "id" property; without one, getPkValue returns
     * null instead of failing.
     */
    public DynamicObjectMock(DynamicObjectType type) {
        super(type);
    }

    /**
     * 获取主键值
     */
    @Override
    public Object getPkValue(){
        // 是否定义或包含有 id 字段
        return containsProperty("id") ? get("id") : null;
    }

}
