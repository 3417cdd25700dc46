// Stand-in for the host platform: BeforeDeleteRowEventArgs (class).
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {
}
