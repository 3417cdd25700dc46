/*
 * Each constant carries its own name as its value, which getValue returns; for example, REP gives
 * "REP".
 */
package kd.fi.cas.enums.mq;

/**
 * MQ消息记录的处理状态
 */
public enum MQMessageStatusEnum {
    /**
     * 已接收，处理中
     */
    REC("REC"),
    /**
     * 重发中
     */
    REP("REP");

    private final String value;

    MQMessageStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
