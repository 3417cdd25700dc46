// Stand-in for the host platform: OrmUtils (class).
package kd.bos.dataentity.utils;

public class OrmUtils {
}
