// Stand-in for the host platform: IClaimHandlePluginSDK, the extension point through which a customer's extension adds fields to the core bills a claim is handled against.
package kd.sdk.fi.cas.extpoint.claimbill;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IClaimHandlePluginSDK {

    /** Extra fields to select from the core bill's entry. */
    default Set<String> getSelectFieldWithEntry(String coreBillType, String entryEntityKey, String selectField) {
        return new HashSet<>();
    }

    default void fillResult(String coreBillType, Set<Long> billIds, Map<Long, Map<String, Object>> entryValues) {
    }

    default void dealResult(Map<Long, Map<String, Object>> entryValues, DynamicObject rowData) {
    }
}
