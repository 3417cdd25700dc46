/*
 * Mutable result bean. openType is a primitive int, so it defaults to 0, while url and msg default
 * to null.
 */
package kd.fi.cas.consts;

/**
 * 联查回单服务的单条结果：打开方式(0 打开链接，2 失败)、链接与消息
 */
public class ResultRpc {
    /** 打开方式 */
    private int openType;
    /** 链接 */
    private String url;
    /** 消息 */
    private String msg;

    public int getOpenType() {
        return openType;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
