// Stand-in for the host platform: KDDateUtils (class).
package kd.bos.service;

public class KDDateUtils {
}
