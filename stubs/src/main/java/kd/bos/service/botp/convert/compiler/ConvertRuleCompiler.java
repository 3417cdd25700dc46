// Stand-in for the host platform: ConvertRuleCompiler, compiles the parts of one conversion rule.
package kd.bos.service.botp.convert.compiler;

import kd.bos.service.botp.convert.SingleRuleContext;

public class ConvertRuleCompiler {

    private final SingleRuleContext ruleContext;

    public ConvertRuleCompiler(SingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    /** The rule's run condition (the rule must be set on the context). */
    public CRConditionCompiler compileRunCondition() {
        return new CRConditionCompiler(ruleContext.getRule().getRunCondition());
    }

    /** The compiled condition that holds the rule's grid filter executor. */
    public CRConditionCompiler getRuleCondCompiler() {
        return compileRunCondition();
    }
}
