/*
 * Builds one bank journal DynamicObject from a transaction-detail row. Chained setter steps each
 * copy or derive a group of fields and return the builder. The caller decides which steps to call
 * and in what order, then takes the object from build. setDate reads the current period from the
 * given initialization record. setOrganizationInfo loads the bank account's opening organization,
 * and setBasicInfo loads the company's base currency. No step checks whether another step ran
 * first.
 */
package kd.fi.cas.business.journal;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.FieldMapFillHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行日记账下载构造器
 */
public class BankJournalDownloadBuilder {

    /**
     * The journal being filled; it is created empty in the constructor, and build returns this
     * same instance.
     */
    private DynamicObject bankJournal;
    private Row data;
    /**
     * Initialization record whose currentperiod begin date is the earliest allowed book date in
     * setDate.
     */
    private DynamicObject initCash;


    public BankJournalDownloadBuilder(MainEntityType entityType, Row data, DynamicObject initCash) {
        this.data = data;
        this.bankJournal = new DynamicObject(entityType);
        this.initCash = initCash;
    }

    public BankJournalDownloadBuilder setOrganizationInfo(){
        DynamicObjectHelper.setValue(bankJournal,"org",data.getLong("company"));

        // Loads only the id, bank and openorg fields of the bank account that the row's
        // accountbank id names.
        DynamicObject payeeAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks",
                "id,bank,openorg", new QFilter[]{new QFilter("id", "=", data.getLong("accountbank"))});
        // Stays 0 when no account is found; that 0 is then written as openorg and passed to
        // getValid.
        Long openId = 0L;
        if (payeeAccount != null) {
            DynamicObject doc = (DynamicObject) payeeAccount.get("openorg");
            openId = doc.getLong("id");
        }
        DynamicObjectHelper.setValue(bankJournal,"openorg",openId);

        DynamicObjectHelper.setValue(bankJournal,"accountbank",data.get("accountbank"));
        DynamicObjectHelper.setValue(bankJournal,"currency",data.get("currency"));

        // 银行日记账组织启用状态如果为是，则银行日记账为有效
        DynamicObjectHelper.setValue(bankJournal,"isvalid", RecDecInitHelper.getValid(openId,data.getDate("bizdate")));
        return this;
    }

    public BankJournalDownloadBuilder setAmount(){
        // Debit and credit are swapped: a row with creditamount 100 and debitamount 0 gives a
        // journal with debitamount 100 and creditamount 0.
        DynamicObjectHelper.setValue(bankJournal,"debitamount",data.get("creditamount"));
        DynamicObjectHelper.setValue(bankJournal,"creditamount",data.get("debitamount"));
        return this;
    }

    public BankJournalDownloadBuilder setDate(){
        DynamicObjectHelper.setValue(bankJournal,"bizdate",data.getDate("bizdate"));
        DynamicObject currentPeriod = initCash.getDynamicObject("currentperiod");
        Date beginDate = currentPeriod.getDate("begindate");
        // Clamps the book date to the period start: a row dated before the current period's begin
        // date is booked on the begin date, and any later row keeps its own business date.
        // tracedate always keeps the row's date.
        DynamicObjectHelper.setValue(bankJournal,"bookdate",data.getDate("bizdate").getTime() < beginDate.getTime() ? beginDate : data.getDate("bizdate"));
        DynamicObjectHelper.setValue(bankJournal,"tracedate",data.getDate("bizdate"));
        return this;
    }

    public BankJournalDownloadBuilder setPeriod(DynamicObject period){
        DynamicObjectHelper.setValue(bankJournal,"period",period);
        return this;
    }

    public BankJournalDownloadBuilder setAccount(){
        DynamicObjectHelper.setValue(bankJournal,"oppunit",data.get("oppunit"));
        DynamicObjectHelper.setValue(bankJournal,"oppacctnumber",data.get("oppbanknumber"));
        DynamicObjectHelper.setValue(bankJournal,"oppbank",data.get("oppbank"));
        return this;
    }

    public BankJournalDownloadBuilder setBillInfo(){

        // The source bill type, the source code and the bill status are fixed values for every
        // journal built here.
        DynamicObjectHelper.setValue(bankJournal,"sourcebilltype","bei_transdetail");
        DynamicObjectHelper.setValue(bankJournal,"sourcebillnumber",data.get("billno"));
        DynamicObjectHelper.setValue(bankJournal,"source","5");
        DynamicObjectHelper.setValue(bankJournal,"datasource",data.get("datasource"));
        DynamicObjectHelper.setValue(bankJournal,"billstatus","C");
        DynamicObjectHelper.setValue(bankJournal,"sourcebillid",data.get("id"));
        Object flag = data.get("bankcheckflag");
        DynamicObjectHelper.setValue(bankJournal,"bankcheckflag", flag);
        DynamicObjectHelper.setValue(bankJournal,"bankcheckflag_tag", flag);

        // 银企对账号分录
        if (bankJournal != null && bankJournal.containsProperty("bankcheckentity") && !EmptyUtil.isEmpty(flag)) {
            DynamicObjectCollection bankCheckEntity = bankJournal.getDynamicObjectCollection("bankcheckentity");
            String[] split = flag.toString().split(",");
            for (String item : split) {
                if (!EmptyUtil.isEmpty(item)
                    && !bankCheckEntity.stream().anyMatch(o -> item.equalsIgnoreCase(o.getString("ebankcheckflag")))) {
                    DynamicObject entry = bankCheckEntity.addNew();
                    entry.set("ebankcheckflag", item);
                }
            }
        }

        if (null != bankJournal) {
            // The creator is the user of the current request, not a value taken from the row.
            DynamicObjectHelper.setValue(bankJournal, "creator", RequestContext.get().getCurrUserId());
        }
        return this;
    }


    public BankJournalDownloadBuilder setBasicInfo(String batchNoTime){
        //批开单据编号，由银行账户+币别+时间戳（精度到秒）组成
        Long accountBank = (Long)data.get("accountbank");
        Long currency = (Long)data.get("currency");


        String account  = String.valueOf(accountBank);
        String current  = String.valueOf(currency);
        // Joined with no separator: account 12, currency 3 and time text T give the batch number
        // "123T", and every row with the same account, currency and request time shares it.
        String batchNo =  account+current+batchNoTime;
        DynamicObjectHelper.setValue(bankJournal,"batchno",batchNo);
        //根据业务组织获取本位币
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(data.getLong("company"));
        DynamicObjectHelper.setValue(bankJournal,"basecurrency",baseCurrency);

        String description = data.getString("description");
        if (description != null){
            // Keeps at most the first 255 characters; a null description stays null.
            description = description.substring(0,Math.min(255,description.length()));
        }
        DynamicObjectHelper.setValue(bankJournal,"description",description);
        return this;
    }

    public BankJournalDownloadBuilder setExtField(Map<String,String> extFieldMap){
        // Copies extra fields from the row into the journal according to the extension field map,
        // which can be empty.
        FieldMapFillHelper.fillExtField(bankJournal,data,extFieldMap);
        return this;
    }

    public DynamicObject build(){
        return bankJournal;
    }


}
