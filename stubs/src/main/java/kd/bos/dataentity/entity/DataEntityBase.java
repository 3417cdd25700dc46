// Stand-in for the host platform: DataEntityBase (class).
package kd.bos.dataentity.entity;

public class DataEntityBase {
}
