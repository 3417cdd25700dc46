// Stand-in for the host platform: QueryBuilder (class).
package kd.bos.entity.list;

public class QueryBuilder {
}
