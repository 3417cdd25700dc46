// Stand-in for the host platform: SqlParameter (class).
package kd.bos.dataentity;

public class SqlParameter {
}
