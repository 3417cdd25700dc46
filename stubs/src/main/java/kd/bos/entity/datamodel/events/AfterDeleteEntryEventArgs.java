// Stand-in for the host platform: AfterDeleteEntryEventArgs, event args after entry rows are deleted from a form's data model.
package kd.bos.entity.datamodel.events;

public class AfterDeleteEntryEventArgs {
}
