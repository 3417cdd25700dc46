// Stand-in for the host platform: CtConvertRuleMetadata (class).
package kd.bos.metadata.ctbotp;

public class CtConvertRuleMetadata {
}
