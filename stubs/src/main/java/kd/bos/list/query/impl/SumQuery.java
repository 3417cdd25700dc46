// Stand-in for the host platform: SumQuery (class).
package kd.bos.list.query.impl;

public class SumQuery {
}
