// Stand-in for the host platform: SerializeUtils (class).
package kd.bos.print.api.utils;

public class SerializeUtils {
}
