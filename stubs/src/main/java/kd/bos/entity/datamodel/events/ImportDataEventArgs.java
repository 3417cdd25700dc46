// Stand-in for the host platform: ImportDataEventArgs (class).
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs {
}
