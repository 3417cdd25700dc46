// Stand-in for the host platform: AfterConvertEventArgs, the target bills of a finished conversion.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;
import java.util.HashMap;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    private final Map<String, Object> fldProperties = new HashMap<>();

    /** The source entity's properties by the field keys the conversion reads. */
    public Map<String, Object> getFldProperties() {
        return fldProperties;
    }
}
