// Stand-in for the host platform: AsstActTypeEnum (class).
package kd.bos.ext.fi.botp.enums;

public class AsstActTypeEnum {
}
