// Stand-in for the host platform: DataEntitySerializer (class).
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {
}
