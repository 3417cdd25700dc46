// Stand-in for the host platform: AbstractConvertPlugIn (class).
package kd.bos.entity.botp.plugin;

public class AbstractConvertPlugIn {
}
