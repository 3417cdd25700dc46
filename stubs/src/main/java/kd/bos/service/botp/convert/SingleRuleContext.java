// Stand-in for the host platform: SingleRuleContext (class).
package kd.bos.service.botp.convert;

public class SingleRuleContext {
}
