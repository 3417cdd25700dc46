/*
 * Holds one bank working-time setting: an index, a text description and a list of per-day entries.
 * The two-argument constructor builds one BankWorkTimeEntry per row of the given collection from
 * that row's BankWorkCalendarProp.WSE_DAY string, keeping row order. That constructor leaves the
 * description null until setBankWorkTimeContent is called.
 */
package kd.fi.cas.pojo.basedata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.prop.BankWorkCalendarProp;

public class BankWorkTime implements Serializable {
    private static final long serialVersionUID = 4624544457837375510L;
    private int index;
    //银行配置-工作时间配置描述
    private String bankWorkTimeContent;
    
    private List<BankWorkTimeEntry> bankWorkTimeEntries;
    
    public BankWorkTime() {
    }
    
    public BankWorkTime(int index, DynamicObjectCollection entries) {
        this.index = index;
        this.bankWorkTimeEntries = new ArrayList<>(10);
        // An empty collection yields an empty list, not null; the no-argument constructor, by
        // contrast, leaves the list null.
        entries.forEach(e -> bankWorkTimeEntries.add(new BankWorkTimeEntry(e.getString(BankWorkCalendarProp.WSE_DAY))));
    }
    
    public int getIndex() {
        return index;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }
    
    public String getBankWorkTimeContent() {
        return bankWorkTimeContent;
    }
    
    public void setBankWorkTimeContent(String bankWorkTimeContent) {
        this.bankWorkTimeContent = bankWorkTimeContent;
    }
    
    public List<BankWorkTimeEntry> getBankWorkTimeEntries() {
        return bankWorkTimeEntries;
    }
    
    public void setBankWorkTimeEntries(List<BankWorkTimeEntry> bankWorkTimeEntries) {
        this.bankWorkTimeEntries = bankWorkTimeEntries;
    }
}
