// Stand-in for the host platform: TX (class).
package kd.bos.db.tx;

public class TX {
}
