// Stand-in for the host platform: TmcAppEnum, the treasury applications (bank interface ...), by app number.
package kd.bos.ext.tmc.utils.commitToBe.enums;

public enum TmcAppEnum {
    BEI("bei"), CAS("cas"), IFM("ifm"), FCA("fca"), CDM("cdm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
