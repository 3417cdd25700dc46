// Stand-in for the host platform: DrawArgs (class).
package kd.bos.entity.botp.runtime;

public class DrawArgs {
}
