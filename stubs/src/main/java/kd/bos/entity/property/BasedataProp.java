// Stand-in for the host platform: BasedataProp (class).
package kd.bos.entity.property;

public class BasedataProp {
}
