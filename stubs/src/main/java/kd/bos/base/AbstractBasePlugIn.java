// Stand-in for the host platform: AbstractBasePlugIn (class).
package kd.bos.base;

public class AbstractBasePlugIn {
}
