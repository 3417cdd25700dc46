// Stand-in for the host platform: FormTreeBuilder (class).
package kd.bos.metadata.treebuilder;

public class FormTreeBuilder {
}
