// Stand-in for the host platform: BeforeDrawArgs (class).
package kd.bos.entity.botp.runtime;

public class BeforeDrawArgs {
}
