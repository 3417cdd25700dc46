// Stand-in for the host platform: PushArgs (class).
package kd.bos.entity.botp.runtime;

public class PushArgs {
}
