/*
 * Drives the bank journal list and a manual path that turns a general-ledger voucher into bank or
 * cash journals. Custom show parameters hide the filter panel, show the delete button and keep the
 * batchno column. The custom data provider fills voucherNoCache each time it loads a page, and
 * packageData then reads that cache to swap voucher numbers into two columns. For the manual path,
 * itemClick opens a voucher list with a close callback, and closedCallBack rejects a voucher that
 * already has journals. It then builds JournalInfo records, turns them into journal objects with
 * saveBankJournal, and hands the result to JournalBookImpl.process.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.journal.JournalBookImpl;
import kd.fi.cas.business.journal.JournalEntryInfo;
import kd.fi.cas.business.journal.JournalInfo;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.business.journal.VoucherBookJournalBuilder;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.formplugin.common.CasCommonFilterListPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.StringUtils;

/**
 * @description: 日记账单据列表插件
 */
public class BankJournalListPlugin extends CasCommonFilterListPlugin {

    /**
     * Holds the rows of the page most recently loaded by the custom data provider, each mapped to
     * its SourceNumber. The map is replaced on each load, and packageData looks rows up by the
     * same row objects.
     */
    private Map<DynamicObject, SourceNumber> voucherNoCache = new HashMap<>();

    private  static final String VOUCHERBYHAND="voucherbyhand";
    private static Log logger = LogFactory.getLog(BankJournalListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("isshowtoolbarap");
        // Only the exact value "no" hides the filter container; a missing value or any other value
        // leaves it visible.
        if (null != isshowtoolbarap && isshowtoolbarap.equals("no")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        // The delete button starts hidden and shows only when a "delete" custom parameter of any
        // non-null value is present. In that mode the import and bar items are hidden instead.
        view.setVisible(false, new String[]{"tbldel"});
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("delete");
        if (customParam != null) {
            view.setVisible(true, new String[]{"tbldel"});
            view.setVisible(false, new String[]{"baritemap1", "baritemap2", "importdata", "importdetails", "importtemplate"});
        }
    }

    /**
     * 在创建列表列对象之前，允许插件动态设置或修改列对象的属性。
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("delete");
        // The batchno column is kept only in the same "delete" mode that shows the delete button.
        if (customParam == null) {
            List<IListColumn> columns = args.getListColumns();
            Iterator<IListColumn> iterator = columns.iterator();
            IListColumn removeColumn = null;
            // The loop only remembers the match, and the column is removed after the loop ends.
            // Calling remove on the list while its iterator is still in use would throw a
            // ConcurrentModificationException. If several columns had the key batchno, only the
            // last one found would be removed.
            while (iterator.hasNext()) {
                IListColumn column = iterator.next();
                String fieldName = column.getListFieldKey();
                if ("batchno".equals(fieldName)) {
                    removeColumn = column;
                }
            }
            if (removeColumn != null) {
                columns.remove(removeColumn);
                args.setListColumns(columns);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        BillList billList = this.<BillList>getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Zero or one selected row lets "view" go ahead. Two or more rows cancel the operation and
        // raise the message.
        if ("view".equals(opKey) && CasHelper.getSelectedRowSize(selectedRows) > 1) {
            args.setCancel(true);
            throw new KDBizException(ResManager.loadKDString("请选择单条数据进行查看。", "CAS-E-672512", "fi-cas-formplugin", new Object[0]));
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject journal = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        String columnName = column.getFieldKey();
        //数据包处理，由于凭证上传日记账后日记账的原始凭证直接获取的凭证，而不是凭证单据直接获取的单据编码展示，这里进行转换展示
        if (voucherNoCache.size() > 0 && voucherNoCache.get(journal) != null) {
            SourceNumber sourceNumber = voucherNoCache.get(journal);
            if ("voucherno".equalsIgnoreCase(columnName)) {
                e.setFormatValue(sourceNumber.getVoucherNo());
            } else if ("sourcebillnumber".equalsIgnoreCase(columnName) && StringUtils.isNotEmpty(sourceNumber.getVoucherNo())) {
                e.setFormatValue(sourceNumber.getVoucherNo());
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so the cache is rebuilt from exactly the page being returned.
        // The rebuild runs before the rows are formatted through packageData.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                DynamicProperty property = data.getDynamicObjectType().getProperty("sourcebilltype");
                // The lookup runs only when the row type carries a sourcebilltype property;
                // otherwise the map from the previous load is left in place.
                if (property != null) {
                    voucherNoCache = new VoucherBookService().getSourceNumbers(data, "cas_bankjournal");
                }
                return data;
            }
        });
    }

    @Override
    protected String getAcctEntity() {
        return "bd_accountbanks";
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(VOUCHERBYHAND.equals(itemKey)){
            //手动生成日记账
            ListShowParameter listForm = ShowFormHelper.createShowListForm("gl_voucher", false);
            CloseCallBack closeCallBack=new CloseCallBack(this,VOUCHERBYHAND);
            listForm.setCloseCallBack(closeCallBack);
            this.getView().showForm(listForm);
        }
    }

    /**
     * Only the first selected voucher is used, even if several rows are returned. A voucher that
     * already has a bank or cash journal whose source is that voucher is rejected, so one voucher is
     * never turned into journals twice through this path.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(VOUCHERBYHAND.equals(closedCallBackEvent.getActionId())) {
            //手动选择凭证生成日记账
            Object returnData = closedCallBackEvent.getReturnData();

            // Empty return data means the list was closed without a selection, so nothing is
            // generated.
            if(CasHelper.isEmpty(returnData)){
                return;
            }

            // The return data is cast to a list of selected rows, and the first row's primary key
            // is taken as the voucher id.
            List<ListSelectedRow> rows = (List<ListSelectedRow>) returnData;
            Object voucherId = rows.get(0).getPrimaryKeyValue();

            // Both journal entities are checked with the same source type and source id. A match
            // in either one blocks generation.
            DynamicObject[] bankJournals = BusinessDataServiceHelper.load("cas_bankjournal", "id",
                    new QFilter[] { new QFilter("sourcebilltype", "=", "gl_voucher"),new QFilter("sourcebillid","=",voucherId) });
            DynamicObject[] cashJournals = BusinessDataServiceHelper.load("cas_cashjournal", "id",
                    new QFilter[] { new QFilter("sourcebilltype", "=", "gl_voucher"),new QFilter("sourcebillid","=",voucherId) });
            if (!CasHelper.isEmpty(bankJournals) || !CasHelper.isEmpty(cashJournals)){
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "所选凭证已生成日记账！", "BankJournalListPlugin_0", "fi-cas-formplugin", new Object[0]));
                return;
            }

            //生成日记账
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher");
            // An id with no matching voucher stops the flow without a message.
            if(voucher == null){
                return;
            }

            VoucherBookJournalBuilder builder=new VoucherBookJournalBuilder();
            // The builder derives one JournalInfo per journal candidate from the voucher.
            List<JournalInfo> journalInfoList = builder.getJournalInfoList(voucher);

            List<DynamicObject> saveBankJournal = saveBankJournal(journalInfoList);
            // saveBankJournal returns null when no journal was built, so process is skipped in
            // that case as well as for an empty list.
            if(saveBankJournal!=null && saveBankJournal.size()>0) {
                JournalBookImpl journalBookImpl = new JournalBookImpl();
                // saveBankJournal only builds in-memory objects, and they are passed to
                // JournalBookImpl.process together as one array.
                journalBookImpl.process(saveBankJournal.toArray(new DynamicObject[saveBankJournal.size()]));
            }
        }
    }

    /**
     * 根据日记账信息生成现金、银行日记账实体
     */
    public List<DynamicObject> saveBankJournal(List<JournalInfo> journalInfoList) {
        // Any exception while building is logged and rethrown as a KDBizException carrying the
        // original message. This includes a null org or null amounts on a JournalInfo.
        try {
            List<DynamicObject> journalList = new ArrayList<>();
            for (int i = 0; i < journalInfoList.size(); i++) {
                DynamicObject journal = null;
                JournalInfo journalInfo = journalInfoList.get(i);
                DynamicObject settlementType = journalInfo.getSettlementType();
                // A JournalInfo whose settlement type code is "14" produces no journal. A null
                // settlement type goes ahead.
                if (settlementType == null || !"14".equals(settlementType.getString("settlementtype"))) {
                    DynamicObject org = journalInfo.getOrg();
                    // The org primary key is cast straight to long, so it must be a Long.
                    long orgId = (long) org.getPkValue();
                    boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournal(orgId);
                    String sourceBillType = journalInfo.getSourceBillType();
                    // Voucher-sourced records need the org's voucher-journal switch, and every
                    // other source type needs the bill-journal switch. When the matching switch is
                    // off, the record is skipped and the loop moves on to the next one.
                    if ("gl_voucher".equals(sourceBillType)) {
                        "cas_cash_verification".equals(journalInfo.getSourceBillTypeOfSourceBill());
                        if (!voucherBookJournal) {
                            //凭证生成日记账未打开，不能生成日记账
                            continue;
                        }
                    } else {
                        boolean billBookJournal = SystemParameterHelper.isBillBookJournal(orgId);
                        if (!billBookJournal) {
                            //单据生成日记账未打开，不能生成日记账
                            continue;
                        }
                    }
                    // A bank account takes precedence, so a record with both accounts becomes a
                    // bank journal. A record with neither account is skipped.
                    if (journalInfo.getAccountBank() != null) {
                        //银行日记账
                        journal = newJournalObject("cas_bankjournal");
                        DynamicObjectHelper.setValue(journal, "accountbank", journalInfo.getAccountBank());
                        DynamicObjectHelper.setValue(journal, "ischeck", false);
                        // bankCheckFlag stores the value shortened by CasHelper.subFlag, while
                        // bankcheckflag_tag keeps the full flag.
                        DynamicObjectHelper.setValue(journal, "bankCheckFlag", CasHelper.subFlag(journalInfo.getBankCheckFlag()));
                        DynamicObjectHelper.setValue(journal, "bankcheckflag_tag", journalInfo.getBankCheckFlag());
                        DynamicObjectHelper.setValue(journal, "synccheck", journalInfo.getSynccheck());
                    } else if (journalInfo.getAccountCash() != null) {
                        //现金日记账
                        journal = newJournalObject("cas_cashjournal");
                        DynamicObjectHelper.setValue(journal, "accountcash", journalInfo.getAccountCash());
                    } else {
                        //银行账户、现金账户都没有，则不需要生成日记账
                        continue;
                    }

                    // Negative amounts are moved to the other side as positive values, and the
                    // direction is changed with them. For example, credit -100 with debit 0
                    // becomes debit 100, credit 0 and direction 2. Debit -50 with credit 0 becomes
                    // credit 50, debit 0 and direction 1. Neither amount may be null here.
                    BigDecimal creditAmount = journalInfo.getCreditAmount();
                    BigDecimal debitAmount = journalInfo.getDebitAmount();
                    int direction = journalInfo.getDirection();
                    if (creditAmount.compareTo(BigDecimal.ZERO) < 0 ) {
                        debitAmount = creditAmount.abs();
                        creditAmount = BigDecimal.ZERO;
                        direction = 2;
                    }

                    if (debitAmount.compareTo(BigDecimal.ZERO) < 0 ) {
                        creditAmount = debitAmount.abs();
                        debitAmount = BigDecimal.ZERO;
                        direction = 1;
                    }
                    DynamicObjectHelper.setValue(journal, "org", org);
                    DynamicObjectHelper.setValue(journal, "currency", journalInfo.getCurrency());
                    DynamicObjectHelper.setValue(journal, "cashier", journalInfo.getCashier());
                    DynamicObjectHelper.setValue(journal, "settlementType", journalInfo.getSettlementType());
                    // The org parameter cs104 chooses the book date. A value of 2 uses the current
                    // date, and 3 uses the record's book date, falling back to the business date
                    // when that is null. Any other value keeps the business date.
                    int CS104 = SystemParameterHelper.getParameterInteger(orgId, "cs104");
                    Date bookDate = journalInfo.getBizDate();
                    if (CS104 == 2) {
                        bookDate = new Date();

                    } else if (CS104 == 3) {
                        bookDate = journalInfo.getBookDate();
                        bookDate = bookDate == null ? journalInfo.getBizDate() : bookDate;
                    }

                    // For pay bills and agent pay bills, this check runs after cs104. When the pay
                    // channel is in the org's cs109 set and a pay date exists, the pay date
                    // replaces whatever date cs104 chose.
                    Set<String> cs109 = SystemParameterHelper.getParameterComboxs(orgId, "cs109");
                    if (("cas_paybill".equals(sourceBillType) || "cas_agentpaybill".equals(sourceBillType)) && cs109.contains(journalInfo.getPaychannel()) && journalInfo.getPayDate() != null) {
                        // 付款单、代发单的支付渠道包含在 cs109 中时，按支付日期记账
                        bookDate = journalInfo.getPayDate();
                    }

                    DynamicObjectHelper.setValue(journal, "bookDate", bookDate);
                    // The period is read back from the stored bookDate, so it always follows the
                    // final date choice above.
                    DynamicObjectHelper.setValue(journal, "period", PeriodHelper.getPeriodByDate(orgId, journal.getDate("bookDate")));
                    DynamicObjectHelper.setValue(journal, "bizDate", journalInfo.getBizDate());
                    DynamicObjectHelper.setValue(journal, "description", journalInfo.getDescription());
                    // The description is cut to the property's maximum length so that a long text
                    // from the source fits the field.
                    DynamicObjectHelper.subStringPropMaxLenth(journal, "description");
                    DynamicObjectHelper.setValue(journal, "sourceBillType", sourceBillType);
                    DynamicObjectHelper.setValue(journal, "sourceBillNumber", journalInfo.getSourceBillNumber());
                    DynamicObjectHelper.setValue(journal, "billno", journalInfo.getBillno());
                    DynamicObjectHelper.setValue(journal, "settlementNumber", journalInfo.getSettlementNumber());
                    DynamicObjectHelper.setValue(journal, "sourceBillId", journalInfo.getSourceBillId());
                    // This may be the direction rewritten by the sign normalisation above rather
                    // than the record's own direction.
                    DynamicObjectHelper.setValue(journal, "direction", direction);
                    DynamicObjectHelper.setValue(journal, "source", journalInfo.getSource());
                    DynamicObjectHelper.setValue(journal, "relatedBizDate", journalInfo.getRelatedBizDate());
                    DynamicObjectHelper.setValue(journal, "ticketNumber", journalInfo.getTicketNumber());
                    DynamicObjectHelper.setValue(journal, "lineno", journalInfo.getLineno());
                    DynamicObjectHelper.setValue(journal, "oppUnit", journalInfo.getOppUnit());
                    DynamicObjectHelper.setValue(journal, "oppAcctNumber", journalInfo.getOppAcctNumber());
                    DynamicObjectHelper.setValue(journal, "oppBank", journalInfo.getOppBank());
                    DynamicObjectHelper.setValue(journal, "creditAmount", creditAmount);
                    DynamicObjectHelper.setValue(journal, "debitAmount", debitAmount);
                    DynamicObjectHelper.setValue(journal, "exchangeRate", journalInfo.getExchangeRate());
                    DynamicObjectHelper.setValue(journal, "batchNo", journalInfo.getBatchNo());
                    //记账本位币
                    if (journalInfo.getLocalAmount() != null) {
                        // The local amount is stored as an absolute value, matching the sign
                        // handling of the amounts above; a null value leaves the field unset.
                        DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount().abs());
                    }
                    //本位币
                    DynamicObjectHelper.setValue(journal, "basecurrency", OrgHelper.getBaseCurrency(org.getLong("id")));
                    // Journals are built in status C.
                    DynamicObjectHelper.setValue(journal, "billstatus", EnumBillStatus.C);
                    DynamicObjectHelper.setValue(journal, "createtime", new Date());
                    DynamicObjectHelper.setValue(journal, "tracedate", journalInfo.getTraceDate());
                    DynamicObjectHelper.setValue(journal, "avddate", journalInfo.getAvd());
                    DynamicObjectHelper.setValue(journal, "pddate", journalInfo.getPd());
                    DynamicObjectHelper.setValue(journal, "preparationdate", journalInfo.getPreparationdate());
                    DynamicObjectHelper.setValue(journal, "feepayer", journalInfo.getFeepayer());
                    // The entry row type is read from the metadata of whichever entity was
                    // created, so the same loop fills the entries of both bank and cash journals.
                    EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(journal.getDataEntityType().getName()).findProperty("entry");
                    DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
                    List<JournalEntryInfo> entryList = journalInfo.getEntry();
                    for (int j = 0; j < entryList.size(); j++) {
                        JournalEntryInfo entryInfo = entryList.get(j);
                        DynamicObject entryObject = new DynamicObject(dt);
                        // Entry sequence numbers are 1-based and follow the order of the record's
                        // entry list.
                        DynamicObjectHelper.setValue(entryObject, "seq", j + 1);
                        DynamicObjectHelper.setValue(entryObject, "e_fundflowitem", entryInfo.getFundFlowItem());
                        if (entryInfo.getAmount() != null) {
                            // Entry amounts are stored as absolute values; a null amount leaves
                            // the field unset.
                            DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount().abs());
                        }
                        if (entryInfo.getLocalAmount() != null) {
                            DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount().abs());
                        }
                        DynamicObjectHelper.setValue(entryObject, "e_org", org);
                        DynamicObjectHelper.setValue(entryObject, "e_currency", journalInfo.getCurrency());
                        // The entry account mirrors the header choice: the bank account when
                        // present, otherwise the cash account.
                        if (journalInfo.getAccountBank() != null) {
                            DynamicObjectHelper.setValue(entryObject, "e_accountbank", journalInfo.getAccountBank());
                        } else {
                            DynamicObjectHelper.setValue(entryObject, "e_accountcash", journalInfo.getAccountCash());
                        }
                        // A null opposite unit on the entry falls back to the header record's
                        // opposite unit.
                        DynamicObjectHelper.setValue(entryObject, "e_oppunit", entryInfo.getOppUnit() != null ? entryInfo.getOppUnit() : journalInfo.getOppUnit());
                        journal.getDynamicObjectCollection("entry").add(entryObject);
                    }
                    journalList.add(journal);
                }
            }
            // Returns null rather than an empty list when nothing was built, and closedCallBack
            // checks for that.
            return journalList.isEmpty() ? null : journalList;
        } catch (Exception e) {
            logger.error("error voucher：", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 生成日记账实体信息
     */
    private DynamicObject newJournalObject(String entityName) {
        // Creates a new, unsaved object of the named entity. The caller fills every field
        // afterwards.
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

}
