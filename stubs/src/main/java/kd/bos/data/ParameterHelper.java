// Stand-in for the host platform: ParameterHelper (class).
package kd.bos.data;

public class ParameterHelper {
}
