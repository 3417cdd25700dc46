// Stand-in for the host platform: DataEntityPropertyCollection (class).
package kd.bos.dataentity.metadata.clr;

public class DataEntityPropertyCollection {
}
