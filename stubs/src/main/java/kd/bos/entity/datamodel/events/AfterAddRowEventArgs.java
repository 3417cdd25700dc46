// Stand-in for the host platform: AfterAddRowEventArgs (class).
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
}
