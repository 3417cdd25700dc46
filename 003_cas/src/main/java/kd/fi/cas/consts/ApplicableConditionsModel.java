/*
 * Keys of a matching rule's fields, plus the operator values a condition can use: equals, diff,
 * like, likeright, likeboth and contain. BANKJOURNAL and BANKSTATEMENT name the two sides being
 * compared, and two flags set how empty values take part.
 */
package kd.fi.cas.consts;

/**
 * Holds only constants; the lowercase name contain breaks the upper-case pattern, so refer to it
 * exactly as written.
 */
public class ApplicableConditionsModel {

    /**
     * 映射比对对象，直连对账-对账启用标识，1:银行日记账 2:银行对账单
     */
    public static final String BANKJOURNAL = "bankjournal";

    /**
     * 规则详情实体名
     */
    public static final String CONDITION = "condition";

    /**
     * 映射比对对象，直连对账-对账启用标识，1:银行日记账 2:银行对账单
     */
    public static final String BANKSTATEMENT = "bankstatement";

    /**
     * 值是否为空时比对，true：是 false：否
     */
    public static final String ISNULLMATCH = "isnullmatch";

    /**
     * 仅当两边字段都为空时比对，true：是 false：否
     */
    public static final String ISALLNULLMATCH = "isallnullmatch";

    /**
     * 编号
     */
    public static final String NUM = "num";

    /**
     * 等于
     */
    public static final String EQUALS = "equals";

    /**
     * 不等于
     */
    public static final String DIFF = "diff";

    /**
     * 包含
     */
    public static final String LIKE = "like";

    /**
     * 右包含
     */
    public static final String LIKERIGHT = "likeright";

    /**
     * 两边包含
     */
    public static final String LIKEBOTH = "likeboth";

    /**
     * 包含于
     */
    public static final String contain = "contain";
}
