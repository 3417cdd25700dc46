/*
 * Carries the inputs and the outcome of the front-end check run before a manual match is
 * confirmed. The inputs are the receipt/payment type and direction, the selected
 * transaction-detail rows, the selected business bills and transaction details as
 * DynamicObjectCollections, their id-keyed amounts and the sum of the detail amounts. It has no
 * logic of its own: callers fill it through setters, read it back through getters and record the
 * verdict in checkFail. Maps and collections are stored by reference and never copied.
 */
package kd.fi.cas.dao;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * 确认匹配 - 前端校验属性
 *
 */
public class ManualMatchCheck {

    /**
     * 收付类型, recrede
     */
    private String receredWay;

    /**
     * 业务单据 id 及其结算金额， amt
     * key: id, val: amt
     */
    private Map<String, Integer> bizBillIdMap;

    /**
     * 选中行
     */
    private ListSelectedRowCollection detailSelectedRows;

    /**
     * context key
     * param can be null
     */
    private String bizBillListKey;

    /**
     * 校验结果
     */
    private boolean checkFail;

    /**
     * 交易明细金额的和
     */
    private BigDecimal transDetailAmtSum;

    /**
     * id | 未匹配金额
     */
    private Map<String, BigDecimal> idToUnMatchAmtMap;

    /**
     * 收付标识
     */
    private boolean recFlag;

    /**
     * cas_transdetaildetail
     */
    private DynamicObjectCollection transDetails;

    /**
     * cas_recbill
     * cas_paybill
     */
    private DynamicObjectCollection bizBills;

    /**
     * 是否存在选中交易明细条目
     */
    private boolean entrySelected;

    /**
     * 收付方向
     */
    private String direction;

    /**
     * Leaves checkFail false, the other booleans false, and every reference null until the setters
     * run.
     */
    public ManualMatchCheck() {

    }

    /**
     * Builds an instance that carries only a verdict, for example new ManualMatchCheck(true) to
     * report a failed check without filling any other field.
     */
    public ManualMatchCheck(boolean checkFail) {
        this.checkFail = checkFail;
    }

    public String getReceredWay() {
        return receredWay;
    }

    public void setReceredWay(String receredWay) {
        this.receredWay = receredWay;
    }

    /**
     * Keys are business bill ids as strings, and values are the Integer held for each id.
     */
    public Map<String, Integer> getBizBillIdMap() {
        return bizBillIdMap;
    }

    /**
     * Keeps the caller's map reference, so changes the caller makes afterwards show through here.
     */
    public void setBizBillIdMap(Map<String, Integer> bizBillIdMap) {
        this.bizBillIdMap = bizBillIdMap;
    }

    public ListSelectedRowCollection getDetailSelectedRows() {
        return detailSelectedRows;
    }

    public void setDetailSelectedRows(ListSelectedRowCollection detailSelectedRows) {
        this.detailSelectedRows = detailSelectedRows;
    }

    public String getBizBillListKey() {
        return bizBillListKey;
    }

    public void setBizBillListKey(String bizBillListKey) {
        this.bizBillListKey = bizBillListKey;
    }

    public boolean isCheckFail() {
        return checkFail;
    }

    public void setCheckFail(boolean checkFail) {
        this.checkFail = checkFail;
    }

    public BigDecimal getTransDetailAmtSum() {
        return transDetailAmtSum;
    }

    public void setTransDetailAmtSum(BigDecimal transDetailAmtSum) {
        this.transDetailAmtSum = transDetailAmtSum;
    }

    /**
     * Keyed by id as a string, with each entry's unmatched amount as a BigDecimal; the map is null
     * until set.
     */
    public Map<String, BigDecimal> getIdToUnMatchAmtMap() {
        return idToUnMatchAmtMap;
    }

    public void setIdToUnMatchAmtMap(Map<String, BigDecimal> idToUnMatchAmtMap) {
        this.idToUnMatchAmtMap = idToUnMatchAmtMap;
    }

    /**
     * The receipt/payment flag is a primitive, so it reads false when never set.
     */
    public boolean isRecFlag() {
        return recFlag;
    }

    public void setRecFlag(boolean recFlag) {
        this.recFlag = recFlag;
    }

    public DynamicObjectCollection getTransDetails() {
        return transDetails;
    }

    public void setTransDetails(DynamicObjectCollection transDetails) {
        this.transDetails = transDetails;
    }

    public DynamicObjectCollection getBizBills() {
        return bizBills;
    }

    public void setBizBills(DynamicObjectCollection bizBills) {
        this.bizBills = bizBills;
    }

    /**
     * Also primitive: false unless a caller records that a transaction-detail entry was selected.
     */
    public boolean isEntrySelected() {
        return entrySelected;
    }

    public void setEntrySelected(boolean entrySelected) {
        this.entrySelected = entrySelected;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
