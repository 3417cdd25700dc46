/*
 * Wraps the list of BizBalanceModelBean rows that one balance-model request or answer carries.
 */
package kd.fi.cas.pojo;

import java.util.List;

/**
 * 余额模型的批量请求与应答
 */
public class ModelRequestBean {
    /** 账户余额 */
    private List<BizBalanceModelBean> bizBeans;

    public List<BizBalanceModelBean> getBizBeans() {
        return bizBeans;
    }

    public void setBizBeans(List<BizBalanceModelBean> bizBeans) {
        this.bizBeans = bizBeans;
    }
}
