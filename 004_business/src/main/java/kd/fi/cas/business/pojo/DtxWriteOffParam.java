/*
 * Parameter object for the kdtx Param interface, filled once by its constructor; only billType can
 * be changed later, and batchId and transIds are the only fields with getters. toParamMap is the
 * only way to read billList and billType back.
 */
package kd.fi.cas.business.pojo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.Param;

/**
 * 认领核销的分布式事务参数：核销批次、核心单据类型、交易明细id与各核销单据行
 */
public class DtxWriteOffParam implements Param {

    private static final long serialVersionUID = 1L;

    private String batchId;

    private String billType;

    private List<Long> transIds;

    private List<Map<String, Object>> billList;

    public DtxWriteOffParam(String batchId, String billType, List<Long> transIds, List<Map<String, Object>> billList) {
        this.batchId = batchId;
        this.billType = billType;
        this.transIds = transIds;
        this.billList = billList;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public List<Long> getTransIds() {
        return transIds;
    }

    /**
     * 核销服务的入参
     */
    public Map<String, Object> toParamMap() {
        // The four values go in under fixed keys and are not copied, so the lists in the map are
        // the ones held here.
        Map<String, Object> map = new HashMap<>(8);
        map.put("batchId", batchId);
        map.put("billType", billType);
        map.put("transIds", transIds);
        map.put("billList", billList);
        return map;
    }
}
