/*
 * Carries the inputs for post-download processing of bank journals in one mutable object. It holds
 * the stored-journal data set and its entity type, the download settings, a batch-number time
 * string, the auto-claim task ids, and a map from provided fields to stored-journal fields. Every
 * setter returns this, so a caller can fill the whole object in one chained expression.
 * Construction sets no field, so each getter returns null until its setter has run.
 */
package kd.fi.cas.pojo;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;

/**
 * 下载后处理，方法入参实体
 */
public class BankJournalParameter {
    /**
     * 入库流水数据集
     */
    private DataSet dataSet;
    /**
     * 入库流水实体
     */
    private MainEntityType entityType;
    /**
     * 下载参数实体
     */
    private BankJournalDownload bjd;
    /**
     * 批次号的时间
     */
    private String batchNoTime;
    /**
     * 入库流水的自动认领任务 任务id
     */
    private List<Object> resultIds;
    /**
     * 方法提供字段与入库流水的字段关系
     */
    private Map<String, String> extFieldMap;


    public MainEntityType getEntityType() {
        return entityType;
    }

    /**
     * Returns this rather than void so calls chain, for example new
     * BankJournalParameter().setEntityType(t).setBjd(d).
     */
    public BankJournalParameter setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public BankJournalDownload getBjd() {
        return bjd;
    }

    public BankJournalParameter setBjd(BankJournalDownload bjd) {
        this.bjd = bjd;
        return this;
    }

    public String getBatchNoTime() {
        return batchNoTime;
    }

    public BankJournalParameter setBatchNoTime(String batchNoTime) {
        this.batchNoTime = batchNoTime;
        return this;
    }

    public List<Object> getResultIds() {
        return resultIds;
    }

    public BankJournalParameter setResultIds(List<Object> resultIds) {
        this.resultIds = resultIds;
        return this;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public BankJournalParameter setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public Map<String, String> getExtFieldMap() {
        return extFieldMap;
    }

    public BankJournalParameter setExtFieldMap(Map<String, String> extFieldMap) {
        this.extFieldMap = extFieldMap;
        return this;
    }
}
