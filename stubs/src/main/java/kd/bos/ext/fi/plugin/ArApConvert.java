// Stand-in for the host platform: ArApConvert (class).
package kd.bos.ext.fi.plugin;

public class ArApConvert {
}
