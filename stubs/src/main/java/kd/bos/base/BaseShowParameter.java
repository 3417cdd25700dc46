// Stand-in for the host platform: BaseShowParameter (class).
package kd.bos.base;

public class BaseShowParameter {
}
