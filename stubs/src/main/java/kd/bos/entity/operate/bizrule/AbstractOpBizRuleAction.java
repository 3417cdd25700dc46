// Stand-in for the host platform: AbstractOpBizRuleAction, an operation's business rule; it takes part in the operation like an operation plug-in.
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
}
