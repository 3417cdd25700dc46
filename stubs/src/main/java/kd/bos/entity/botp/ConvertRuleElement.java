// Stand-in for the host platform: ConvertRuleElement (class).
package kd.bos.entity.botp;

public class ConvertRuleElement {
}
