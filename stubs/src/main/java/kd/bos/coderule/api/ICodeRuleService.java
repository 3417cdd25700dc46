// Stand-in for the host platform: ICodeRuleService (class).
package kd.bos.coderule.api;

public class ICodeRuleService {
}
