// Stand-in for the host platform: CtConvertRuleElement (class).
package kd.bos.entity.ctbotp;

public class CtConvertRuleElement {
}
