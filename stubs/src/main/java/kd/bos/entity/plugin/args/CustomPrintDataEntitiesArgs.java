// Stand-in for the host platform: CustomPrintDataEntitiesArgs (class).
package kd.bos.entity.plugin.args;

public class CustomPrintDataEntitiesArgs {
}
