// Stand-in for the host platform: BFRowLinkDownNode (class).
package kd.bos.entity.botp.runtime;

public class BFRowLinkDownNode {
}
