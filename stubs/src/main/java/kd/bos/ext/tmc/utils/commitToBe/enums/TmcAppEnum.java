// Stand-in for the host platform: TmcAppEnum (class).
package kd.bos.ext.tmc.utils.commitToBe.enums;

public class TmcAppEnum {
}
