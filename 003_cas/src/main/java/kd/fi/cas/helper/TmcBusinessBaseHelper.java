/*
 * Holds utility methods for fund business code.
 */
package kd.fi.cas.helper;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * 资金业务通用方法
 */
public class TmcBusinessBaseHelper {

    /**
     * id集合拼成以逗号分隔的文本，如 1,2,3
     */
    public static String idListToString(Collection<Long> ids) {
        // Ids are joined in the collection's iteration order; an empty collection gives an empty
        // string and a null collection throws.
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
