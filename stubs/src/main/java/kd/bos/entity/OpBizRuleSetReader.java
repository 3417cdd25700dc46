// Stand-in for the host platform: OpBizRuleSetReader (class).
package kd.bos.entity;

public class OpBizRuleSetReader {
}
