// Stand-in for the host platform: ResultSetHandler (class).
package kd.bos.db;

public class ResultSetHandler<T> {
}
