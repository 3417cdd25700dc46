// Stand-in for the host platform: AfterDeleteRowEventArgs (class).
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
