/*
 * Distributed-transaction parameter for a receipt operation: the receipt bill ids and the
 * operation name. Both stay null until their setters run.
 */
package kd.fi.cas.business.pojo;

import java.util.List;

import kd.bos.kdtx.common.Param;

/**
 * 收款操作的分布式事务参数：收款单id与操作
 */
public class RecParam implements Param {

    private static final long serialVersionUID = 1L;

    private List<Long> ids;
    private String operate;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
