/*
 * Serializable carrier for a write-back operation name, holding one string with a plain getter and
 * setter.
 */
package kd.fi.cas.base;

import java.io.Serializable;

/**
 * 反写参数基类：反写操作(WriteBackOperateEnum 的值)
 */
public class WriteBackParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String operate;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
