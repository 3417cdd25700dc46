// Stand-in for the host platform: CtsyListShowParameter (class).
package kd.bos.list;

public class CtsyListShowParameter {
}
