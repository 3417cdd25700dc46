// Stand-in for the host platform: SerializationUtils (class).
package kd.bos.dataentity.serialization;

public class SerializationUtils {
}
