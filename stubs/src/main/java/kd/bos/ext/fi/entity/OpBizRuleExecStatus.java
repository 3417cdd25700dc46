// Stand-in for the host platform: OpBizRuleExecStatus (class).
package kd.bos.ext.fi.entity;

public class OpBizRuleExecStatus {
}
