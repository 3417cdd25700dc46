// Stand-in for the host platform: BasedataMatcher (class).
package kd.bos.ext.fi.func;

public class BasedataMatcher {
}
