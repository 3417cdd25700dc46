// Stand-in for the host platform: CodeRuleServiceHelper (class).
package kd.bos.servicehelper;

public class CodeRuleServiceHelper {
}
