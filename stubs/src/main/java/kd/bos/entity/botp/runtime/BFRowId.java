// Stand-in for the host platform: BFRowId (class).
package kd.bos.entity.botp.runtime;

public class BFRowId {
}
