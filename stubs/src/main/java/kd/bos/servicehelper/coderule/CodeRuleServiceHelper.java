// Stand-in for the host platform: CodeRuleServiceHelper, bill numbering by code rules (one plain rule an entity: its name and a sequence, "cas_recbill-1", "cas_recbill-2" ...).
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Long> SEQUENCES = new HashMap<>();

    /** The rule of an entity: every entity has one. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        // Never null in this stub, whatever the entity or org; the platform gives null when no
        // code rule applies.
        return new CodeRuleInfo();
    }

    /** The next number of the bill's entity; the rule keeps it as its number. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        codeRule.setNumber(next(dataEntity.getDataEntityType().getName()));
        return codeRule.getNumber();
    }

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return next(entityNumber);
    }

    /** One number for each bill, in order. */
    public static List<String> getNumbers(String entityNumber, List<DynamicObject> dataEntities) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < dataEntities.size(); i++) {
            numbers.add(next(entityNumber));
        }
        return numbers;
    }

    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entityNumber) {
        return new ArrayList<>(Collections.singletonList(new CodeRuleInfo()));
    }

    private static synchronized String next(String entityNumber) {
        long number = SEQUENCES.getOrDefault(entityNumber, 0L) + 1;
        SEQUENCES.put(entityNumber, number);
        return entityNumber + "-" + number;
    }
}
