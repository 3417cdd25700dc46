/*
 * Plain carrier of the import data gathered before saving; every map starts null, and each setter
 * stores the given map itself, not a copy.
 */
package kd.fi.cas.opplugin.recinit;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对账初始化未达项导入的待保存数据：按组织编码分组的未达项，以及编码对应的组织、账户、币别和组织的对账初始化。
 */
public class SaveParameter {
    /**
     * key：组织编码，value：该组织的未达项（List&lt;Map&lt;String, Object&gt;&gt;）
     */
    private Map<String, Object> unReachData;
    /**
     * Keyed by organization number, the same key that unReachData uses.
     */
    private Map<String, DynamicObject> numberRelateOrg;
    private Map<String, DynamicObject> numberRelateBank;
    private Map<String, DynamicObject> numberRelateCurrency;
    /**
     * Unlike the maps above, this one is keyed by a Long, not by a number string.
     */
    private Map<Long, DynamicObject> orgRelateRecInit;

    /**
     * Values are typed Object, so a reader must cast each one to the list form noted on the field.
     */
    public Map<String, Object> getUnReachData() {
        return unReachData;
    }

    public void setUnReachData(Map<String, Object> unReachData) {
        this.unReachData = unReachData;
    }

    public Map<String, DynamicObject> getNumberRelateOrg() {
        return numberRelateOrg;
    }

    public void setNumberRelateOrg(Map<String, DynamicObject> numberRelateOrg) {
        this.numberRelateOrg = numberRelateOrg;
    }

    public Map<String, DynamicObject> getNumberRelateBank() {
        return numberRelateBank;
    }

    public void setNumberRelateBank(Map<String, DynamicObject> numberRelateBank) {
        this.numberRelateBank = numberRelateBank;
    }

    public Map<String, DynamicObject> getNumberRelateCurrency() {
        return numberRelateCurrency;
    }

    public void setNumberRelateCurrency(Map<String, DynamicObject> numberRelateCurrency) {
        this.numberRelateCurrency = numberRelateCurrency;
    }

    public Map<Long, DynamicObject> getOrgRelateRecInit() {
        return orgRelateRecInit;
    }

    public void setOrgRelateRecInit(Map<Long, DynamicObject> orgRelateRecInit) {
        this.orgRelateRecInit = orgRelateRecInit;
    }
}
