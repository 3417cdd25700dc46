// Stand-in for the host platform: CRCondition (class).
package kd.bos.entity.botp;

public class CRCondition {
}
