/*
 * Keeps a fixed list of two match flag values ("1" and "8") and reports whether a given flag is
 * one of them. The private constructor means it is used only through its static method.
 */
package kd.fi.cas.validator.helper;

import java.util.ArrayList;
import java.util.List;

public class MatchHelper {

    private static final List<String> matchValues = new ArrayList<String>(10);

    static{

        matchValues.add("1");

        matchValues.add("8");
    }

    private MatchHelper() {
    }

    /**
     * 判断是否为匹配标记
     * @param matchFlag 对账标记
     * @return boolean
     */
    public static boolean isMatchingFlag(String matchFlag){
        // The check uses List.contains, so a null or unlisted flag returns false.
        return matchValues.contains(matchFlag);
    }
}
