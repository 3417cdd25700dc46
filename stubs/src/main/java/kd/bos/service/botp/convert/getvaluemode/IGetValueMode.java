// Stand-in for the host platform: IGetValueMode, a compiled expression that reads its variables from a row.
package kd.bos.service.botp.convert.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.var.IVariableMode;

public interface IGetValueMode {

    List<IVariableMode> getVars();

    /** The value on the row; each variable is read through the property given for its name. */
    Object getValue(Map<String, DynamicProperty> fieldProperties, DynamicObject row);
}
