/*
 * Mutable holder for the state of one push run: generated payment bills kept in two keyed maps and
 * two plain lists, plus the pay infos, link records and ids of deleted payment bills. The
 * constructor starts every collection empty, and the getters hand out the live collections, so
 * callers add to them in place. getPayBillList gathers all four bill collections into one fresh
 * list.
 */
package kd.fi.cas.business.paysche.push;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;

public class PushContext {

    /**
     * 资金付款单（按支付计划）
     */
    private Map<String, DynamicObject> fundPayBills;
    /**
     * 资金付款单（按账单）
     */
    private Map<String, DynamicObject> billPayBills;
    /**
     *  资金付款单（按支付计划）
     */
    private List<DynamicObject> fundPayBillList;
    /**
     *  资金付款单（按账单）
     */
    private List<DynamicObject> billPayBillList;


    private List<PaySchePayInfo> payInfoList;

    private List<PushLinkInfo> linkInfoList;

    private List<Long> deletedPayBillIdList;

    /**
     * The sizes given are capacity hints only; all seven collections start empty and non-null.
     */
    public PushContext() {
        payInfoList = new ArrayList<>();
        linkInfoList = new ArrayList<>();
        deletedPayBillIdList = new ArrayList<>();
        fundPayBills = new HashMap<>(16);
        billPayBills = new HashMap<>(16);
        fundPayBillList = new ArrayList<>(10);
        billPayBillList = new ArrayList<>(10);
    }

    /**
     * Order is fund-map values, then bill-map values, then fundPayBillList, then billPayBillList,
     * with each map in its own iteration order. Nothing is deduplicated, so a bill held both in a
     * map and in a list appears twice. Null maps are skipped, but the two lists are read without a
     * null check and must not be set to null.
     */
    public List<DynamicObject> getPayBillList() {
        List<DynamicObject> payBillList = new ArrayList<>();
        if(fundPayBills != null && fundPayBills.size() > 0) {
            for(Map.Entry<String, DynamicObject> fundPayBill : fundPayBills.entrySet()) {
                payBillList.add(fundPayBill.getValue());
            }
        }
        if(billPayBills != null && billPayBills.size() > 0) {
            for(Map.Entry<String, DynamicObject> billPayBill : billPayBills.entrySet()) {
                payBillList.add(billPayBill.getValue());
            }
        }
        if(fundPayBillList.size() > 0) {
            payBillList.addAll(fundPayBillList);
        }
        if(billPayBillList.size() > 0) {
            payBillList.addAll(billPayBillList);
        }
        return payBillList;
    }

    public List<PaySchePayInfo> getPayInfoList() {
        return payInfoList;
    }

    /**
     * Setters replace the reference, so later changes to the passed collection show through the
     * context.
     */
    public void setPayInfoList(List<PaySchePayInfo> payInfoList) {
        this.payInfoList = payInfoList;
    }

    public List<PushLinkInfo> getLinkInfoList() {
        return linkInfoList;
    }

    public void setLinkInfoList(List<PushLinkInfo> linkInfoList) {
        this.linkInfoList = linkInfoList;
    }

    public List<Long> getDeletedPayBillIdList() {
        return deletedPayBillIdList;
    }

    public void setDeletedPayBillIdList(List<Long> deletedPayBillIdList) {
        this.deletedPayBillIdList = deletedPayBillIdList;
    }

    public Map<String, DynamicObject> getFundPayBills() {
        return fundPayBills;
    }

    public void setFundPayBills(Map<String, DynamicObject> fundPayBills) {
        this.fundPayBills = fundPayBills;
    }

    public Map<String, DynamicObject> getBillPayBills() {
        return billPayBills;
    }

    public void setBillPayBills(Map<String, DynamicObject> billPayBills) {
        this.billPayBills = billPayBills;
    }

    public List<DynamicObject> getFundPayBillList() {
        return fundPayBillList;
    }

    public void setFundPayBillList(List<DynamicObject> fundPayBillList) {
        this.fundPayBillList = fundPayBillList;
    }

    public List<DynamicObject> getBillPayBillList() {
        return billPayBillList;
    }

    public void setBillPayBillList(List<DynamicObject> billPayBillList) {
        this.billPayBillList = billPayBillList;
    }
}
