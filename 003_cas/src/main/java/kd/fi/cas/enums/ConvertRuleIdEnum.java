/*
 * Gives named access to fixed conversion-rule identifiers, which are kept as strings rather than
 * numbers.
 */
package kd.fi.cas.enums;

/**
 * 转换规则ID
 */
public enum ConvertRuleIdEnum {
    /**
     * 付款产生收款
     */
    AUTO_RENOTE_PAY_REV("1985604083305886720"),
    /**
     * 代发产生收款
     */
    AUTO_RENOTE_AGENT_REV("1985765972493153280"),
    /**
     * 付款单到收款单转换规则（协同）
     */
    RULE_PAY_TO_REC_COORDINATION("348302813954052096"),
    /**
     * 收款单到付款单转换规则（协同）
     */
    RULE_REC_TO_PAY_COORDINATION("211894680978246656"),
    /**
     * 认领处理单到收款单转换规则（协同）
     */
    RULE_CLAIM_TO_REC_COORDINATION("2088369785762308096"),
    /**
     * The lone semicolon ends the constant list. Together with the trailing comma, it lets a
     * constant be added without editing the line before it.
     */
    ;

    private final String ruleId;

    ConvertRuleIdEnum(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleId() {
        return ruleId;
    }
}
