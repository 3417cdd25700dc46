// Stand-in for the host platform: AddValidatorsEventArgs (class).
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs {
}
