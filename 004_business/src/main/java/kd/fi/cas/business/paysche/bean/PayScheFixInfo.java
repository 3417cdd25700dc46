/*
 * Pairs a schedule id with its PaySchePayInfo and with its payment bill rows, each a
 * PayScheEntryInfo carrying a waitSche flag.
 */
package kd.fi.cas.business.paysche.bean;

import java.util.List;

/**
 * A schedule to check against the payment bills: its push info and its waiting rows.
 */
public class PayScheFixInfo {
    /**
     * This id is held apart from payInfo's own scheId; nothing here keeps the two equal.
     */
    private Long payScheId;
    private PaySchePayInfo payInfo;
    private List<PayScheEntryInfo> entryInfoList;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public PaySchePayInfo getPayInfo() {
        return payInfo;
    }

    public void setPayInfo(PaySchePayInfo payInfo) {
        this.payInfo = payInfo;
    }

    public List<PayScheEntryInfo> getEntryInfoList() {
        return entryInfoList;
    }

    public void setEntryInfoList(List<PayScheEntryInfo> entryInfoList) {
        this.entryInfoList = entryInfoList;
    }
}
