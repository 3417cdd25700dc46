// Stand-in for the host platform: ParameterCache (class).
package kd.bos.param;

public class ParameterCache {
}
