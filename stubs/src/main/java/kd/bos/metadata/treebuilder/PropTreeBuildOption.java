// Stand-in for the host platform: PropTreeBuildOption (class).
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
}
