// Stand-in for the host platform: RequestContext (class).
package kd.bos.context;

public class RequestContext {
}
