// Stand-in for the host platform: DBRoute (class).
package kd.bos.db;

public class DBRoute {
}
