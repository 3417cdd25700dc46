// Stand-in for the host platform: ConvertRuleCompiler (class).
package kd.bos.service.botp.convert.compiler;

public class ConvertRuleCompiler {
}
