// Stand-in for the host platform: AbstractDapWriteBackImpl (class).
package kd.bos.ext.fi.ai;

public class AbstractDapWriteBackImpl {
}
