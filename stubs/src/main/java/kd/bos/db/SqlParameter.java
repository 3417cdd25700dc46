// Stand-in for the host platform: SqlParameter (class).
package kd.bos.db;

public class SqlParameter {
}
