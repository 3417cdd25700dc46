// Stand-in for the host platform: ExtendedDataEntity (class).
package kd.bos.entity;

public class ExtendedDataEntity {
}
