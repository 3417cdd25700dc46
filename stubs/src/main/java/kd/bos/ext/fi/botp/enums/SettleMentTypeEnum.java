// Stand-in for the host platform: SettleMentTypeEnum (class).
package kd.bos.ext.fi.botp.enums;

public class SettleMentTypeEnum {
}
