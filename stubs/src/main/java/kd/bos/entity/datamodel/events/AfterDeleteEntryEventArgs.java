// Stand-in for the host platform: AfterDeleteEntryEventArgs (class).
package kd.bos.entity.datamodel.events;

public class AfterDeleteEntryEventArgs {
}
