// Stand-in for the host platform: BFRow (class).
package kd.bos.entity.botp.runtime;

public class BFRow {
}
