// Stand-in for the host platform: BaseDataBean (class).
package kd.bos.ext.fi.func;

public class BaseDataBean {
}
