// Stand-in for the host platform: SourceOperateEnum, what started a cross-tenant conversion.
package kd.bos.entity.ctbotp.constants;

public enum SourceOperateEnum {
    EVENT("event");

    private final String value;

    SourceOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
