// Stand-in for the host platform: CRConditionCompiler (class).
package kd.bos.service.botp.convert.compiler;

public class CRConditionCompiler {
}
