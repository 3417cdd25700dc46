// Stand-in for the host platform: InitImportDataEventArgs (class).
package kd.bos.entity.datamodel.events;

public class InitImportDataEventArgs {
}
