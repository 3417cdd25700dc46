// Stand-in for the host platform: QueryImportBasedataEventArgs (class).
package kd.bos.entity.datamodel.events;

public class QueryImportBasedataEventArgs {
}
