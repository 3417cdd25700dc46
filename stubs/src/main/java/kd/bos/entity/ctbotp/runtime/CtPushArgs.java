// Stand-in for the host platform: CtPushArgs (class).
package kd.bos.entity.ctbotp.runtime;

public class CtPushArgs {
}
