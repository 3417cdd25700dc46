// Stand-in for the host platform: AbstractMobBasePlugIn, the base of a mobile form's plug-in.
package kd.bos.base;

public abstract class AbstractMobBasePlugIn extends AbstractBasePlugIn {
}
