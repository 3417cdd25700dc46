// Stand-in for the host platform: MulBasedataProp (class).
package kd.bos.entity.property;

public class MulBasedataProp {
}
