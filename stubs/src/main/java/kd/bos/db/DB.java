// Stand-in for the host platform: DB (class).
package kd.bos.db;

public class DB {
}
