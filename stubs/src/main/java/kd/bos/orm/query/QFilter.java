// Stand-in for the host platform: QFilter (class).
package kd.bos.orm.query;

public class QFilter {
}
