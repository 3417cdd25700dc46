// Stand-in for the host platform: OpBizRuleSetServiceHelper (class).
package kd.bos.servicehelper;

public class OpBizRuleSetServiceHelper {
}
