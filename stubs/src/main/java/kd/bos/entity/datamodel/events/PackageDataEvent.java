// Stand-in for the host platform: PackageDataEvent (class).
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {
}
