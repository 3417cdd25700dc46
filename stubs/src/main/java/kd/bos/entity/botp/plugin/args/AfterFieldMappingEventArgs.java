// Stand-in for the host platform: AfterFieldMappingEventArgs (class).
package kd.bos.entity.botp.plugin.args;

public class AfterFieldMappingEventArgs {
}
