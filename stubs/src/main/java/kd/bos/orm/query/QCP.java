// Stand-in for the host platform: QCP (class).
package kd.bos.orm.query;

public class QCP {
}
