/*
 * Serializable holder for one advanced-tab row of an automatic matching scheme. It pairs an
 * extracted voucher field with a bank statement field under a relation and an allowed count, and
 * carries two switches for matching on empty values. Every value, including the count and the
 * switches, is kept as a String and passed through its getter and setter unchanged, so callers do
 * any parsing or checking.
 */
package kd.fi.cas.dao;

import java.io.Serializable;

/**
 * 自动匹配方案高级页签的内容.
 */
public class CheckMatch implements Serializable {

    /*提取的凭证字段*/
    private String bankjournal;

    /*关系*/
    private String condition;

    /*次数*/
    private String num;

    /*银行交易记录*/
    private String bankstatement;

    /*有的字段可以为空时是否参与匹配*/
    private String isnullmatch;

    /*全为空时匹配 :不可同时都选或者取*/
    private String isallnullmatch;

    /**
     * Leaves every field null until the setters fill it.
     */
    public CheckMatch() {
    }

    public String getBankjournal() {
        return bankjournal;
    }

    public void setBankjournal(String bankjournal) {
        this.bankjournal = bankjournal;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getBankstatement() {
        return bankstatement;
    }

    public void setBankstatement(String bankstatement) {
        this.bankstatement = bankstatement;
    }

    public String getIsnullmatch() {
        return isnullmatch;
    }

    public void setIsnullmatch(String isnullmatch) {
        this.isnullmatch = isnullmatch;
    }

    public String getIsallnullmatch() {
        return isallnullmatch;
    }

    public void setIsallnullmatch(String isallnullmatch) {
        this.isallnullmatch = isallnullmatch;
    }
}
