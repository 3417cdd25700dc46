/*
 * Serializable bean for one payment log entry: its type, plus the class, method and line where it
 * was recorded.
 */
package kd.fi.cas.business.ebservice.log;

import java.io.Serializable;

/**
 * 支付日志：日志类型与记录日志的调用位置(类、方法、行号)
 */
public class PayLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String logType;
    private String className;
    private String method;
    /**
     * A primitive int, so it reads as 0 when it is never set.
     */
    private int line;

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }
}
