// Stand-in for the host platform: SourceFieldVariable (class).
package kd.bos.service.botp.convert.var;

public class SourceFieldVariable {
}
