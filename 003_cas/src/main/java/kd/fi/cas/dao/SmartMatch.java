/*
 * Serializable holder for one advanced-tab row of an automatic matching scheme. It names the bank
 * transaction fields and business bill fields to compare, their relation, the allowed match count
 * and two switches for empty values. All six values are Strings passed through getters and setters
 * unchanged, with no checks.
 */
package kd.fi.cas.dao;

import java.io.Serializable;

/**
 * 自动匹配方案高级页签的内容.
 */
public class SmartMatch implements Serializable {

    /**
     * 提取银行交易记录字段
     */
    private String transdetailfields;
    /**
     * 匹配关系
     */
    private String relation ;
    /**
     * 允许匹配次数
     */
    private String num;
    /**
     * 提取业务单据字段
     */
    private String bizfields ;

    /*字段可以为空时是否参与匹配*/
    private String isnullmatch;

    /*全为空时匹配 :不可同时都选或者取*/
    private String isallnullmatch;

    /**
     * Leaves every field null until the setters fill it.
     */
    public SmartMatch() {
    }

    public String getTransdetailfields() {
        return transdetailfields;
    }

    public void setTransdetailfields(String transdetailfields) {
        this.transdetailfields = transdetailfields;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    /**
     * The allowed count is kept as text, so callers must parse it before using it as a number.
     */
    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getBizfields() {
        return bizfields;
    }

    public void setBizfields(String bizfields) {
        this.bizfields = bizfields;
    }

    public String getIsnullmatch() {
        return isnullmatch;
    }

    public void setIsnullmatch(String isnullmatch) {
        this.isnullmatch = isnullmatch;
    }

    /**
     * The field's own note says the two null-matching options cannot both be chosen, and nothing
     * in this class enforces that rule.
     */
    public String getIsallnullmatch() {
        return isallnullmatch;
    }

    public void setIsallnullmatch(String isallnullmatch) {
        this.isallnullmatch = isallnullmatch;
    }
}
