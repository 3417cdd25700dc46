// Stand-in for the host platform: EncryptUtils (class).
package kd.bos.util;

public class EncryptUtils {
}
