// Stand-in for the host platform: FunctionTypes, the functions a formula may call; the stand-in knows none, so the list is empty.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<String> functionTypes = new ArrayList<>();

    public static FunctionTypes get() {
        return new FunctionTypes();
    }

    public List<String> getFunctionTypes() {
        return functionTypes;
    }

    public static String serializeToXML(FunctionTypes functionTypes) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String type : functionTypes.functionTypes) {
            xml.append("<FunctionType>").append(type).append("</FunctionType>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
