// Stand-in for the host platform: AbstractOpBizRuleAction (class).
package kd.bos.entity.operate.bizrule;

public class AbstractOpBizRuleAction {
}
