// Stand-in for the host platform: SerializationUtils (class).
package kd.bos.login.actions;

public class SerializationUtils {
}
