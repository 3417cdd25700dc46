// Stand-in for the host platform: FunctionTypes (class).
package kd.bos.entity.function;

public class FunctionTypes {
}
