/*
 * Describes one matching condition between a source property and a target property: a comparison
 * symbol, an optional extra value, and two flags for empty values. The constructors fill these in
 * with increasing detail, and the setters cover the rest.
 */
package kd.fi.cas.compare.data;

public class CompareRule {
    private Symbol symbol;
    private Object extraVal;
    /**
     * The property names read on each side; constructors given one name use it for both sides.
     */
    private String propNameSrc;
    private String propNameTgt;

    //如字符串为空，是否匹配为true
    private boolean nullMatch;
    //是否两个数据同时为空才算空值匹配
    private boolean allNullMatch;

    /**
     * Leaves every field null or false, so the symbol and property names must then be given
     * through the setters.
     */
    public CompareRule(){
    }

    /**
     * Same property name on both sides, for rules that match a column against itself.
     */
    public CompareRule(Symbol symbol,String propName){
        this.symbol=symbol;
        this.propNameSrc =propName;
        this.propNameTgt =propName;
    }

    public CompareRule(Symbol symbol,String sourceProp,String targetProp){
        this.symbol=symbol;
        this.propNameSrc =sourceProp;
        this.propNameTgt =targetProp;
    }

    /**
     * The extra value travels with the symbol, and both empty-value flags keep their false
     * defaults.
     */
    public CompareRule(Symbol symbol,Object extraVal,String sourceProp,String targetProp){
        this.symbol=symbol;
        this.extraVal=extraVal;
        this.propNameSrc =sourceProp;
        this.propNameTgt =targetProp;
    }

    public CompareRule(Symbol symbol,Object extraVal,String sourceProp,String targetProp, boolean nullMatch){
        this.symbol = symbol;
        this.extraVal = extraVal;
        this.propNameSrc = sourceProp;
        this.propNameTgt = targetProp;
        this.nullMatch = nullMatch;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public Object getExtraVal() {
        return extraVal;
    }

    public void setExtraVal(Object extraVal) {
        this.extraVal = extraVal;
    }

    public String getPropNameSrc() {
        return propNameSrc;
    }

    public void setPropNameSrc(String propNameSrc) {
        this.propNameSrc = propNameSrc;
    }

    public String getPropNameTgt() {
        return propNameTgt;
    }

    public void setPropNameTgt(String propNameTgt) {
        this.propNameTgt = propNameTgt;
    }

    public boolean isNullMatch() {
        return nullMatch;
    }

    public void setNullMatch(boolean nullMatch) {
        this.nullMatch = nullMatch;
    }

    public boolean isAllNullMatch() {
        return allNullMatch;
    }

    public void setAllNullMatch(boolean allNullMatch) {
        this.allNullMatch = allNullMatch;
    }

    /**
     * 对账规则符号
     */
    public static enum Symbol{
        /**
         * =
         */
        EQUALS,
        /**
         * 字符串模糊匹配
         */
        STR_MATCH,
        /**
         * 日期匹配
         */
        DATE_DIFF,
        /**
         * 常量匹配
         */
        CONST,
        /**
         * 数字匹配，小于
         */
        NUM_LT,
        /**
         * 数字匹配，大于
         */
        NUM_GT,
        /**
         * 包含
         */
        CONTAINS
    }
}
