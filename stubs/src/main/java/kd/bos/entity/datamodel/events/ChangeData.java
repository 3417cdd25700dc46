// Stand-in for the host platform: ChangeData (class).
package kd.bos.entity.datamodel.events;

public class ChangeData {
}
