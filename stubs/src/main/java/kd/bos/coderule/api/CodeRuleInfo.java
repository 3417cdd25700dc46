// Stand-in for the host platform: CodeRuleInfo (class).
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
