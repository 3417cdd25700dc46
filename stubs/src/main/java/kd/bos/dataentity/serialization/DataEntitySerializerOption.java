// Stand-in for the host platform: DataEntitySerializerOption (class).
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
}
