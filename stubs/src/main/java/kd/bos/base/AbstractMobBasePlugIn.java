// Stand-in for the host platform: AbstractMobBasePlugIn (class).
package kd.bos.base;

public class AbstractMobBasePlugIn {
}
