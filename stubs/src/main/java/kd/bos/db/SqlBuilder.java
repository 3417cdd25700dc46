// Stand-in for the host platform: SqlBuilder (class).
package kd.bos.db;

public class SqlBuilder {
}
