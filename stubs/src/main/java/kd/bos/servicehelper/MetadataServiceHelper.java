// Stand-in for the host platform: MetadataServiceHelper (class).
package kd.bos.servicehelper;

public class MetadataServiceHelper {
}
