/*
 * Builds cash and bank journal objects from the booking data that subclasses extract from bills or
 * vouchers. Each public getJournalList overload asks a subclass for JournalInfo items and passes
 * them to one of two private process methods. These filter items by the organization's booking
 * mode, normalize negative amounts, choose the book date and clamp it against the cashier periods,
 * and then fill the header plus the "entry" and "bankcheckentity" rows. The finished journals are
 * grouped by source bill type and handed to that type's callback service. The single-bill and
 * collection paths skip rejected items without a message and let exceptions escape. The map path
 * isolates failures per key in errorResult and, when isConsistency is set, explains skipped items
 * there too.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.JournalErrorCode;
import kd.fi.cas.business.journal.callback.CallBackServiceFactory;
import kd.fi.cas.business.journal.callback.ICallBackService;
import kd.fi.cas.business.journal.callback.VoucherSourceBillInfo;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Template for journal builders. Subclasses only supply the three getJournalInfoList(s) methods,
 * and all journal construction, date rules and callbacks live here.
 */
public abstract class AbstractBookJournalBuilder implements IBookJournalBuilder {

    private static final Log logger = LogFactory.getLog(AbstractBookJournalBuilder.class);
    /**
     * Settlement-type code compared with the "settlementtype" field of an item's settlement type;
     * matching items produce no journal in either process path.
     */
    private static final String VIRTUAL_PAY_SETTLEMENT_TYPE = "14";
    /**
     * Set to FALSE by the constructor, so getIsValidata returns a non-null value until a caller
     * passes null to the setter.
     */
    private Boolean isValidata;
    /**
     * 数据一致性:false：默认不需要一致性
     * true:需要一致性，将错误信息返回
     */
    protected boolean isConsistency = false;
    /**
     * Holds the list assigned through setVoucherSourceBillInfoList; it is protected so subclasses
     * can reach it directly.
     */
    protected List<VoucherSourceBillInfo> voucherSourceBillInfoList;

	public AbstractBookJournalBuilder() {
		this.isValidata = Boolean.FALSE;
	}

	@Override
	public List<DynamicObject> getJournalList(DynamicObject billObject) {
	      List<DynamicObject> journalList = new ArrayList<>();
	      List<JournalInfo> journalInfoList = getJournalInfoList(billObject);
	      process(journalList, journalInfoList);
	      // Every built journal needs a source bill type, because Collectors.groupingBy rejects a
	      // null classifier key with a NullPointerException.
	      Map<String, List<DynamicObject>> sourceJournal = journalList.stream().collect(Collectors.groupingBy(journal -> journal.getString("sourcebilltype")));
        for (Entry<String, List<DynamicObject>> sourceBill : sourceJournal.entrySet()) {
            // The factory returns null for source types that have no callback; their journals are
            // still returned, just without a book-date update.
            ICallBackService callBackService = CallBackServiceFactory.getInstance().callBackBean(sourceBill.getKey());
            if(callBackService == null){
                continue ;
            }
            // Each callback receives only the journals of its own source type, already carrying
            // their final book dates.
            callBackService.updateBookDate(sourceBill.getValue());
        }
        return journalList;
	}

	@Override
    public Map<Long, List<DynamicObject>> getJournalList(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
        // The subclass receives the same errorResult map, so a key can already hold an error
        // before process adds its own.
        Map<Long, List<JournalInfo>> journalInfoList = getJournalInfoLists(billColl, errorResult);
        // Keys of the returned map are those of journalInfoList; a key whose processing threw is
        // missing here and present in errorResult instead.
        Map<Long, List<DynamicObject>> journalInfoLast = process(journalInfoList, errorResult);
        // The flattened list exists only to group journals by source type for the callbacks; the
        // caller still gets the per-key map.
        List<DynamicObject> journalList = new ArrayList<>(10);
        for (Entry<Long, List<DynamicObject>> journalInfo : journalInfoLast.entrySet()) {
            journalList.addAll(journalInfo.getValue());
        }
        Map<String, List<DynamicObject>> sourceJournal = journalList.stream().collect(Collectors.groupingBy(journal -> journal.getString("sourcebilltype")));
        for (Entry<String, List<DynamicObject>> sourceBill : sourceJournal.entrySet()) {
            ICallBackService callBackService = CallBackServiceFactory.getInstance().callBackBean(sourceBill.getKey());
            if(callBackService == null){
                continue ;
            }
            callBackService.updateBookDate(sourceBill.getValue());
        }
        return journalInfoLast;
    }

	@Override
	public List<DynamicObject> getJournalList(DynamicObjectCollection billColl) {
	      // Same flow as the single-bill overload, but the subclass receives the whole collection
	      // at once.
	      List<DynamicObject> journalList = new ArrayList<>();
	      List<JournalInfo> journalInfoList = getJournalInfoList(billColl);
	      process(journalList, journalInfoList);
        Map<String, List<DynamicObject>> sourceJournal =
                journalList.stream().collect(Collectors.groupingBy(journal -> journal.getString("sourcebilltype")));
        for (Entry<String, List<DynamicObject>> sourceBill : sourceJournal.entrySet()) {
            ICallBackService callBackService = CallBackServiceFactory.getInstance().callBackBean(sourceBill.getKey());
            if (callBackService == null) {
                continue;
            }
            callBackService.updateBookDate(sourceBill.getValue());
        }
        return journalList;
	}

    /**
     * Builds journals into journalList for every item that passes the checks. Any exception,
     * including the KDBizException for a disallowed back-dated book date, escapes and aborts the
     * whole batch. Organization parameters and cashier status are loaded once for all distinct
     * organizations before the loop. Every item must therefore have a non-null org that has an
     * entry in the parameter map.
     */
    private void process(List<DynamicObject> journalList,List<JournalInfo> journalInfoList){
        // Collects distinct org ids so the parameter and status lookups run once per batch instead
        // of once per item.
        Set<Long> orgIds = journalInfoList.stream().map(info -> info.getOrg().getLong("id"))
                .collect(Collectors.toSet());
        Map<String, Map<String, Object>> orgIdSysParamMap =
                SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds));
        // Cashier status records keyed by the org id as a String, which is why the loop looks them
        // up with String.valueOf(orgId).
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);

        for (int i = 0;i<journalInfoList.size();i++) {
            DynamicObject journal = null;
            JournalInfo journalInfo = journalInfoList.get(i);

            DynamicObject settlementType = journalInfo.getSettlementType();
            // 虚拟支付不登日记账
            if (settlementType != null && VIRTUAL_PAY_SETTLEMENT_TYPE.equals(settlementType.getString("settlementtype"))) {
                continue;
            }

            DynamicObject org = journalInfo.getOrg();
            // The cast requires the org primary key to be a Long value; any other key type throws
            // ClassCastException.
            long orgId = (long)org.getPkValue();
            // 获取登账参数
            Map<String, Object> currOrgSysParamMap = orgIdSysParamMap.get(String.valueOf(orgId));
            // cs105 holds the booking mode, and the three SystemParameterHelper checks below each
            // test it for one mode.
            Object cs105 = currOrgSysParamMap.get("cs105");
            // 判断凭证登账
            boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournalVal(cs105);
            // 判断混合登账
            boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournalVal(cs105);
            String sourceBillType = journalInfo.getSourceBillType();
            // Vouchers are booked in voucher mode or mixed mode, or when the voucher's own source
            // is a cash verification. Example: in bill-only mode, a voucher made from
            // "cas_cash_verification" is booked and any other voucher is skipped. Every
            // non-voucher source needs bill mode or mixed mode.
            if ("gl_voucher".equals(sourceBillType)) {
                // 来源为现金盘点的凭证也登账
                boolean fromCashCount = "cas_cash_verification".equals(journalInfo.getSourceBillTypeOfSourceBill());
                // 判断凭证登账
                if (!(voucherBookJournal || fromCashCount || isVoucherMixBookJournal)) {
                    continue;
                }
            } else {
                // 判断单据登账
                boolean isBillBookJournal = SystemParameterHelper.isBillBookJournalVal(cs105);
                if (!(isBillBookJournal || isVoucherMixBookJournal)) {
                    continue;
                }
            }
            // 生成不同的日记账对象
            DynamicObject accountBank = journalInfo.getAccountBank();

            // A bank account takes precedence over a cash account, and an item with neither is
            // skipped without a journal.
            if (accountBank != null) {
                journal = newBankJournalObject();
                DynamicObjectHelper.setValue(journal, "accountbank", accountBank);
                DynamicObjectHelper.setValue(journal, "openorg", accountBank.getDynamicObject("openorg"));
                DynamicObjectHelper.setValue(journal, "ischeck", false);
                // The shortened flag from CasHelper.subFlag goes into bankCheckFlag. The full text
                // is kept in bankcheckflag_tag, which is later split into "bankcheckentity" rows.
                DynamicObjectHelper.setValue(journal, "bankCheckFlag", CasHelper.subFlag(journalInfo.getBankCheckFlag()));
                DynamicObjectHelper.setValue(journal, "bankcheckflag_tag", journalInfo.getBankCheckFlag());
                DynamicObjectHelper.setValue(journal, "synccheck", journalInfo.getSynccheck());
            } else if (journalInfo.getAccountCash() != null) {
                journal = newCashJournalObject();
                DynamicObjectHelper.setValue(journal, "accountcash", journalInfo.getAccountCash());
            } else {
                continue;
            }
            // 不允许负数时，将负数金额转为反向金额
            BigDecimal creditAmount = journalInfo.getCreditAmount();
            BigDecimal debitAmount = journalInfo.getDebitAmount();
            int direction = journalInfo.getDirection();
            boolean isAllowNega =
                    SystemParameterHelper.getBoolean(currOrgSysParamMap.get("cs1043"));
            if (!isAllowNega) {
                // Example: credit -50 and debit 0 become debit 50 and credit 0 with direction 2.
                // Debit -30 and credit 0 become credit 30 and debit 0 with direction 1.
                if (creditAmount.compareTo(BigDecimal.ZERO) < 0) {
                    debitAmount = creditAmount.abs();
                    creditAmount = BigDecimal.ZERO;
                    // 如果是收入为负，修改方向
                    direction = 2;
                }
                if (debitAmount.compareTo(BigDecimal.ZERO) < 0) {
                    creditAmount = debitAmount.abs();
                    debitAmount = BigDecimal.ZERO;
                    // 如果是支出为负，修改方向
                    direction = 1;
                }
                // The header local amount is stored as an absolute value; a null local amount is
                // simply not set in this branch.
                if (journalInfo.getLocalAmount() != null) {
                    DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount().abs());
                }
            } else {
                // With negatives allowed, the local amount is copied unchanged, including a null
                // value.
                DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount());
            }
            // 完善登账信息
            DynamicObjectHelper.setValue(journal, "org", org);
            DynamicObjectHelper.setValue(journal, "currency", journalInfo.getCurrency());
            DynamicObjectHelper.setValue(journal, "cashier", journalInfo.getCashier());
            DynamicObjectHelper.setValue(journal, "settlementType", journalInfo.getSettlementType());
            Date bookDate = journalInfo.getBizDate();
            // Book date selection. It starts from the business date. Mixed booking uses cs1042 for
            // vouchers and cs1041 for bills; other modes use cs104. A value of 2 means today. A
            // value of 3 means the source's book date, with a fall back to the business date
            // when that date is null. Any other value keeps the business date.
            if (isVoucherMixBookJournal) {
                if ("gl_voucher".equals(sourceBillType)) {// 凭证部分登账日期
                    // 记账日期
                    int CS1042 = SystemParameterHelper.getInteger(currOrgSysParamMap.get("cs1042"));
                    if (CS1042 == 2) {// 当前系统日期
                        bookDate = new Date();
                    } else if (CS1042 == 3) {// 凭证日期
                        bookDate = journalInfo.getBookDate();
                        if (bookDate == null) {
                            bookDate = journalInfo.getBizDate();
                        }
                    }
                } else {// 单据部分登账日期
                    int CS1041 = SystemParameterHelper.getInteger(currOrgSysParamMap.get("cs1041"));
                    if (CS1041 == 2) {// 当前系统日期
                        bookDate = new Date();
                    } else if (CS1041 == 3) {// 单据日期
                        bookDate = journalInfo.getBookDate();
                        if (bookDate == null) {
                            bookDate = journalInfo.getBizDate();
                        }
                    }
                }
            } else {
                // 记账日期
                int CS104 = SystemParameterHelper.getInteger(currOrgSysParamMap.get("cs104"));
                if (CS104 == 2) {// 当前系统日期
                    bookDate = new Date();
                } else if (CS104 == 3) {// 单据日期
                    bookDate = journalInfo.getBookDate();
                    if (bookDate == null) {
                        bookDate = journalInfo.getBizDate();
                    }
                }
            }
            // 登账日期参数自定义组合：付款类单据登账日期取付款日期
            Set<String> cs109 = SystemParameterHelper.getComboxs(currOrgSysParamMap.get("cs109"));
            if (("cas_paybill_synonym".equals(sourceBillType) || "cas_paybill_cash".equals(sourceBillType)
                    || "cas_paybill".equals(sourceBillType) || "cas_agentpaybill".equals(sourceBillType)
                    || "fca_transupbill".equals(sourceBillType) || "fca_transdownbill".equals(sourceBillType))
                    && cs109.contains(journalInfo.getPaychannel())
                    && journalInfo.getPayDate() != null) {
                bookDate = journalInfo.getPayDate();
            }
            // 登账日期不能修改资金组织当前期间之前。否则登记日记账失败。
            DynamicObject orgInit = orgInitMap.get(String.valueOf(orgId));
            if (orgInit == null) {
                // 当前组织未初始化
                continue;
            }
            DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
            if (null == startPeriod) {
                continue;
            }
            DynamicObject currectPeriod = orgInit.getDynamicObject("currentperiod");
            // With no current period, the start period stands in only when
            // ExtendConfigHelper.isInitOnlySet() is true; otherwise the item is skipped.
            if (null == currectPeriod && ExtendConfigHelper.isInitOnlySet()) {
                currectPeriod = startPeriod;
            }
            if (null == currectPeriod) {
                // 出纳当前期间为空
                continue;
            }
            // bookDate must be non-null here, since before() is called on it; it comes from the
            // business date, the source book date or the pay date.
            Date periodStartDate = startPeriod.getDate("begindate");

            // A book date earlier than the start period's begin date means the cashier period is
            // not enabled yet, so the item is skipped.
            if (startPeriod != null
                    && bookDate.before(periodStartDate)) {
                // 资金组织对应期间未启用，无法登记日记账，如需继续复核，请先调整资金组织登账参数为非凭证登账。
                continue;
            }
            // 记账日期 < 资金组织 当前期间
            if (currectPeriod != null && bookDate != null
                    && bookDate.before(currectPeriod.getDate("begindate"))) {
                boolean isAllowChgDate = SystemParameterHelper
                        .getBoolean(currOrgSysParamMap.get("cs1044"));

                // BEI支付渠道允许倒填日期
                try {
                    // The source bill is loaded by id and type to read its channel. Transfer bills
                    // keep it in the first "entrys" row under "paychanel" and other bills in
                    // "paymentchannel". Any failure during this lookup leaves the cs1044 value in
                    // place.
                    DynamicObject sourceBill = BusinessDataServiceHelper
                            .loadSingle(journalInfo.getSourceBillId(), sourceBillType);
                    String paymentChannel = "";
                    if ("fca_transupbill".equals(sourceBillType)
                            || "fca_transdownbill".equals(sourceBillType)) {
                        DynamicObjectCollection entrys = sourceBill.getDynamicObjectCollection("entrys");
                        paymentChannel = entrys.get(0).getString("paychanel");
                    } else {
                        paymentChannel = sourceBill.getString("paymentchannel");
                    }
                    if (PaymentChannelEnum.BEI.getValue().equals(paymentChannel)) {
                        isAllowChgDate = true;
                    }
                } catch (Exception ee) {
                }
                // The exception is not caught in this method, so one back-dated item ends the
                // whole batch.
                if (!isAllowChgDate) {
                    // 资金组织设置了不允许修改日期(日记账登账日期不能小于当前系统期间!)
                    throw new KDBizException(new JournalErrorCode().JOURNAL_CHG_DATE());
                }
                bookDate = currectPeriod.getDate("begindate");
            }
            DynamicObjectHelper.setValue(journal, "creator", RequestContext.get().getCurrUserId());
            // The stored book date is truncated by DateUtils, and the period lookup below reads it
            // back from the journal, so it sees the truncated value.
            DynamicObjectHelper.setValue(journal, "bookDate", DateUtils.truncateDate(bookDate));
            // PeriodHelper resolves the period from the organization and book date, one lookup per
            // journal. The map path matches against periods it preloaded instead.
            DynamicObjectHelper.setValue(journal, "period", PeriodHelper.getPeriodByDate(orgId, journal.getDate("bookDate")));

            DynamicObjectHelper.setValue(journal, "bizDate", journalInfo.getBizDate());
            DynamicObjectHelper.setValue(journal, "description", journalInfo.getDescription());
            // Description is cut to the property's maximum length after being set, so long source
            // descriptions do not break the save.
            DynamicObjectHelper.subStringPropMaxLenth(journal, "description");
            DynamicObjectHelper.setValue(journal, "sourceBillType", sourceBillType);
            DynamicObjectHelper.setValue(journal, "sourceBillNumber", journalInfo.getSourceBillNumber());
            DynamicObjectHelper.setValue(journal, "billno", journalInfo.getBillno());
            DynamicObjectHelper.setValue(journal, "settlementNumber", journalInfo.getSettlementNumber());
            DynamicObjectHelper.setValue(journal, "sourceBillId", journalInfo.getSourceBillId());
            DynamicObjectHelper.setValue(journal, "sourcebillentryid", journalInfo.getSourceBillEntryId());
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
            DynamicObjectHelper.setValue(journal, "batchNo", CasHelper.subFlag(journalInfo.getBatchNo()));
            // Base currency is looked up through OrgHelper for each journal; the map path takes it
            // from the cashier status record instead.
            DynamicObjectHelper.setValue(journal, "basecurrency", OrgHelper.getBaseCurrency(org.getLong("id")));
            DynamicObjectHelper.setValue(journal, "billstatus", EnumBillStatus.C);
            DynamicObjectHelper.setValue(journal, "createtime", new Date());
            DynamicObjectHelper.setValue(journal, "tracedate", journalInfo.getTraceDate());
            DynamicObjectHelper.setValue(journal,"avddate",journalInfo.getAvd());
            DynamicObjectHelper.setValue(journal,"pddate",journalInfo.getPd());
            DynamicObjectHelper.setValue(journal, "preparationdate", journalInfo.getPreparationdate());
            DynamicObjectHelper.setValue(journal, "feepayer", journalInfo.getFeepayer());
            DynamicObjectHelper.setValue(journal, "isencryption", journalInfo.getIsencryption());
            DynamicObjectHelper.setValue(journal, "fee", journalInfo.getFee());

            // Metadata lookup for the entry row type of whichever journal entity was created, cash
            // or bank. Each null check leaves dt null when metadata or the property is absent.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(journal.getDataEntityType().getName());
            EntryProp prop = null;
            if (mainEntityType != null) {
                prop = (EntryProp) mainEntityType.findProperty("entry");
            }
            DynamicObjectType dt = null;
            if (prop != null) {
                dt = prop.getDynamicCollectionItemPropertyType();
            }
            // getEntry must return a non-null list. Rows are numbered from 1 in list order,
            // whatever the source order values were.
            List<JournalEntryInfo> entryList = journalInfo.getEntry();
            for (int j = 0; j < entryList.size(); j++) {
                JournalEntryInfo entryInfo = entryList.get(j);
                DynamicObject entryObject = new DynamicObject(dt);
                DynamicObjectHelper.setValue(entryObject, "seq", j + 1);
                DynamicObjectHelper.setValue(entryObject, "e_fundflowitem", entryInfo.getFundFlowItem());
                // Entry amounts become absolute values independently of the header's direction
                // swap. A null amount leaves that entry field unset.
                if (!isAllowNega) {
                    if (entryInfo.getAmount() != null) {
                        DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount().abs());
                    }
                    if (entryInfo.getLocalAmount() != null) {
                        DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount().abs());
                    }
                } else {
                    DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount());
                    DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount());
                }
                DynamicObjectHelper.setValue(entryObject, "e_org", org);
                DynamicObjectHelper.setValue(entryObject, "e_currency", journalInfo.getCurrency());
                // The entry account follows the header's choice: the bank account when present,
                // otherwise the cash account.
                if (journalInfo.getAccountBank() != null) {
                    DynamicObjectHelper.setValue(entryObject, "e_accountbank", journalInfo.getAccountBank());
                } else {
                    DynamicObjectHelper.setValue(entryObject, "e_accountcash", journalInfo.getAccountCash());
                }
                // An entry without its own counterparty inherits the header's.
                DynamicObjectHelper.setValue(entryObject, "e_oppunit", entryInfo.getOppUnit() != null ? entryInfo.getOppUnit() : journalInfo.getOppUnit());

                journal.getDynamicObjectCollection("entry").add(entryObject);
            }

            // 银行对账标志分录
            MainEntityType type = EntityMetadataCache.getDataEntityType(journal.getDataEntityType().getName());
            EntryProp bankCheckEntityProp = null;
            if (type !=null){
                bankCheckEntityProp = (EntryProp) type.findProperty("bankcheckentity");
            }
            DynamicObjectType bankCheckEntityDt = null;
            if (bankCheckEntityProp !=null){
                bankCheckEntityDt = bankCheckEntityProp.getDynamicCollectionItemPropertyType();
            }
            // Only journals whose entity declares bankcheckflag_tag get bank-check rows. Each
            // comma-separated piece becomes one row; for example, a tag "A,B" yields seq 1 with
            // "A" and seq 2 with "B".
            if (journal.containsProperty("bankcheckflag_tag")){
                String eBankCheckStr = journal.getString("bankcheckflag_tag");
                String[] bankCheckEntity = eBankCheckStr.split(",");
                for (int j = 0; j < bankCheckEntity.length; j++) {
                    String entryInfo = bankCheckEntity[j];
                    DynamicObject entryObject = new DynamicObject(bankCheckEntityDt);
                    DynamicObjectHelper.setValue(entryObject, "seq", j+1);
                    DynamicObjectHelper.setValue(entryObject, "ebankcheckflag", entryInfo);
                    journal.getDynamicObjectCollection("bankcheckentity").add(entryObject);
                }
            }
            // A journal joins the result only after every check passes, so a skipped item leaves
            // no partial journal behind.
            journalList.add(journal);
        }
    }

	/**
	 * Returns the booking items for one bill, each with org, amounts and entry list filled as
	 * process reads them.
	 */
	public abstract List<JournalInfo> getJournalInfoList(DynamicObject bill);

	/**
	 * Collection form of the single-bill extraction, used by
	 * getJournalList(DynamicObjectCollection).
	 */
	public abstract List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl);

    /**
     * Returns booking items grouped under a Long key. The same keys are used for the built
     * journals and for errorResult entries, and the implementation may record its own failures in
     * errorResult.
     */
    public abstract Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl,
            Map<Long, Exception> errorResult);

    /**
     * 设置实际登账日期：早于资金组织当前期间时取当前期间开始日期
     */
    protected void setBookDate(Date bookDate, DynamicObject journal) {
        Long orgId = DynamicObjectHelper.getPk(journal, "org");
        DynamicObject period = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
        if (period == null) {
            // 资金组织当前期间为空时不设置
            return;
        }
        // The current-period object from SystemStatusCtrolHelper is reloaded by id through
        // PeriodHelper so that its begindate can be read.
        period = PeriodHelper.getPeriodById(period.getLong("id"));
        if (period != null && bookDate != null) {
            if (bookDate.before(period.getDate("begindate"))) {
                bookDate = period.getDate("begindate");
            }
        }
        DynamicObjectHelper.setValue(journal, "bookDate", DateUtils.truncateDate(bookDate));
    }

    private DynamicObject newCashJournalObject() {
        // Creates an empty cash journal entity; its metadata also provides the entry row type used
        // later.
        return BusinessDataServiceHelper.newDynamicObject("cas_cashjournal");
    }

    private DynamicObject newBankJournalObject() {
        // Creates an empty bank journal entity, which carries the bank-check fields and the
        // "bankcheckentity" rows.
        return BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
    }

	public Boolean getIsValidata() {
		return isValidata;
	}

	public void setIsValidata(Boolean isValidata) {
		this.isValidata = isValidata;
	}
   
    /**
     * Map-based builder in which each key is processed inside its own try block. An exception
     * drops that key's entire journal list and is recorded under the key, while other keys
     * continue. Items skipped by a check only drop that item. When isConsistency is true, the
     * reason is written to errorResult, and the key's other journals are still returned. A later
     * message for the same key replaces an earlier one.
     */
    private Map<Long, List<DynamicObject>> process(Map<Long, List<JournalInfo>> journalInfoListMap, Map<Long, Exception> errorResult){
    	Map<Long, List<DynamicObject>> journalInfoLiast = new HashMap<>();
		Set<Long> orgids = new HashSet<>();
		// Gathers org ids from every key's items so parameters, cashier status and periods are
		// loaded once for the whole map.
		for (Entry<Long, List<JournalInfo>> voucherId : journalInfoListMap.entrySet()) {
			orgids.addAll(voucherId.getValue().stream().map(e -> e.getOrg().getLong("id")).collect(Collectors.toSet()));
		}

		if (null != orgids) {
			logger.info("orgids size：{}", orgids.size());
		}

		Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgids);
		Map<String, Map<String, Object>> systemParamsMap =
		            SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgids));
		// Preloads all periods of the organizations' period types so each journal's period is
		// found in memory rather than by a query per journal.
		Map<Long, List<DynamicObject>> periodtypeMap = getPeriodtypeMap(orgInitMap);

        for (Entry<Long, List<JournalInfo>> voucherId : journalInfoListMap.entrySet()) {
            try {
                List<JournalInfo> journalInfoList = voucherId.getValue();
                List<DynamicObject> journalList = new ArrayList<>(10);
                for (JournalInfo journalInfo : journalInfoList) {
                    DynamicObject journal = null;

                    DynamicObject settlementType = journalInfo.getSettlementType();
                    // 虚拟支付不登日记账
                    if (settlementType != null && VIRTUAL_PAY_SETTLEMENT_TYPE.equals(settlementType.getString("settlementtype"))) {
                        // The message combines the key with the settlement type's number, both
                        // formatted through localized resource strings.
                        String error = String.format(
                                ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11",
                                        "fi-cas-business", new Object[0]),
                                voucherId.getKey(), String.format(ResManager
                                        .loadKDString("虚拟支付不登日记账%s", "VoucherBookJournalBuilder_12", "fi-cas-business", new Object[0]),
                                        settlementType.getString("number")));
                        // Skipped items are reported only in consistency mode; otherwise they
                        // vanish silently, as in the list path.
                        if (isConsistency) {
                        	errorResult.put(voucherId.getKey(), new KDBizException(error));
                        }
                        continue;
                    }

                    DynamicObject org = journalInfo.getOrg();
                    long orgId = (long) org.getPkValue();
                    // String form of the primary key, used because the parameter and status maps
                    // are keyed by String.
                    String orgIdStr = org.getPkValue().toString();
                    // 获取登账参数
                    Map<String, Object> currOrgSysParamMap = systemParamsMap.get(orgIdStr);
                    Object cs105 = currOrgSysParamMap.get("cs105");
                    // 判断凭证登账
                    boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournalVal(cs105);
                    // 判断混合登账
                    boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournalVal(cs105);
                    String sourceBillType = journalInfo.getSourceBillType();
                    // Unlike the list path, this path makes no exception for vouchers that come
                    // from a cash verification.
                    if ("gl_voucher".equals(sourceBillType)) {
                        // 判断凭证登账
                        if (!voucherBookJournal && !isVoucherMixBookJournal) {
                            String error = String.format(
                                    ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11",
                                            "fi-cas-business", new Object[0]),
                                    voucherId.getKey(),
                                    ResManager.loadKDString("既不是凭证登账也不是混合登账（单据+凭证+手工）的日记账不登账", "VoucherBookJournalBuilder_13",
                                            "fi-cas-business", new Object[0]));
                            if (isConsistency) {
                            	errorResult.put(voucherId.getKey(), new KDBizException(error));
                            }
                            continue;
                        }
                    } else {
                        // 判断单据登账
                        boolean isNotBillBookJournal =
                                !SystemParameterHelper.isBillBookJournalVal(cs105);
                        if (isNotBillBookJournal && !isVoucherMixBookJournal) {
                            String error = String.format(
                                    ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11",
                                            "fi-cas-business", new Object[0]),
                                    voucherId.getKey(),
                                    ResManager.loadKDString(
                                            "既不是单据登账也不是混合登账（单据+凭证+手工）的日记账不登账。",
                                            "VoucherBookJournalBuilder_14", "fi-cas-business",
                                            new Object[0]));
                            if (isConsistency) {
                            	errorResult.put(voucherId.getKey(), new KDBizException(error));
                            }
                            continue;
                        }
                    }

                    // 生成不同的日记账对象
                    DynamicObject accountBank = journalInfo.getAccountBank();
                    if (accountBank != null) {
                        journal = newBankJournalObject();
                        DynamicObjectHelper.setValue(journal, "accountbank", accountBank);
                        DynamicObjectHelper.setValue(journal, "openorg",
                                accountBank.getDynamicObject("openorg"));
                        DynamicObjectHelper.setValue(journal, "ischeck", false);
                        DynamicObjectHelper.setValue(journal, "bankCheckFlag",
                                CasHelper.subFlag(journalInfo.getBankCheckFlag()));
                        DynamicObjectHelper.setValue(journal, "bankcheckflag_tag", journalInfo.getBankCheckFlag());
                        DynamicObjectHelper.setValue(journal, "synccheck", journalInfo.getSynccheck());
                    } else if (journalInfo.getAccountCash() != null) {
                        journal = newCashJournalObject();
                        DynamicObjectHelper.setValue(journal, "accountcash", journalInfo.getAccountCash());
                    } else {
                        String error = String.format(
                                ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11",
                                        "fi-cas-business", new Object[0]),
                                voucherId.getKey(),
                                ResManager.loadKDString("银行账户、现金账户为空。",
                                        "AbstractBookJournalBuilder_8", "fi-cas-business",
                                        new Object[0]));
                        if (isConsistency) {
                        	errorResult.put(voucherId.getKey(), new KDBizException(error));
                        }
                        continue;
                    }
                    // 不允许负数时，将负数金额转为反向金额
                    BigDecimal creditAmount = journalInfo.getCreditAmount();
                    BigDecimal debitAmount = journalInfo.getDebitAmount();
                    int direction = journalInfo.getDirection();
                    // getAllowNega accepts either a Boolean or the String "true", and anything
                    // else, including null, disallows negatives.
                    boolean isAllowNega =
                            getAllowNega(currOrgSysParamMap.get("cs1043"));
                    if (!isAllowNega) {
                        if (creditAmount.compareTo(BigDecimal.ZERO) < 0) {
                            debitAmount = creditAmount.abs();
                            creditAmount = BigDecimal.ZERO;
                            // 如果是收入为负，修改方向
                            direction = 2;
                        }
                        if (debitAmount.compareTo(BigDecimal.ZERO) < 0) {
                            creditAmount = debitAmount.abs();
                            debitAmount = BigDecimal.ZERO;
                            // 如果是支出为负，修改方向
                            direction = 1;
                        }
                        if (journalInfo.getLocalAmount() != null) {
                            DynamicObjectHelper.setValue(journal, "localamount",
                                    journalInfo.getLocalAmount().abs());
                        }
                    } else {
                        DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount());
                    }

                    // 完善登账信息
                    DynamicObjectHelper.setValue(journal, "org", org);
                    DynamicObjectHelper.setValue(journal, "currency", journalInfo.getCurrency());
                    DynamicObjectHelper.setValue(journal, "cashier", journalInfo.getCashier());
                    DynamicObjectHelper.setValue(journal, "settlementType",
                            journalInfo.getSettlementType());
                    Date bookDate = journalInfo.getBizDate();
                    if (isVoucherMixBookJournal) {
                        if ("gl_voucher".equals(sourceBillType)) {// 凭证部分登账日期
                            // 记账日期
                            Object dataInt = currOrgSysParamMap.get("cs1042");
                            // A missing parameter parses as 0, which keeps the business date. A
                            // non-numeric value throws NumberFormatException, which the per-key
                            // catch records.
                            int CS1042 = null == dataInt ? 0
                                    : Integer.parseInt(dataInt.toString());
                            if (CS1042 == 2) {// 当前系统日期
                                bookDate = new Date();
                            } else if (CS1042 == 3) {// 凭证日期
                                bookDate = journalInfo.getBookDate();
                                if (bookDate == null) {
                                    bookDate = journalInfo.getBizDate();
                                }
                            }
                        } else {// 单据部分登账日期
                            Object dataInt = currOrgSysParamMap.get("cs1041");;
                            int CS1041 = null == dataInt ? 0 : Integer.parseInt(dataInt.toString());
                            if (CS1041 == 2) {// 当前系统日期
                                bookDate = new Date();
                            } else if (CS1041 == 3) {// 单据日期
                                bookDate = journalInfo.getBookDate();
                                if (bookDate == null) {
                                    bookDate = journalInfo.getBizDate();
                                }
                            }
                        }
                    } else {
                        // 记账日期
                        Object dataInt = currOrgSysParamMap.get("cs104");;
                        int CS104 = null == dataInt ? 0 : Integer.parseInt(dataInt.toString());
                        if (CS104 == 2) {// 当前系统日期
                            bookDate = new Date();
                        } else if (CS104 == 3) {// 单据日期
                            bookDate = journalInfo.getBookDate();
                            if (bookDate == null) {
                                bookDate = journalInfo.getBizDate();
                            }
                        }
                    }
                    // 登账日期参数自定义组合：付款类单据登账日期取付款日期
                    Object dataInt = currOrgSysParamMap.get("cs109");
                    // cs109 is split on commas and empty pieces are dropped; for example, "a,,b"
                    // gives {a, b}. Only the four payment bill types qualify here, not the
                    // transfer bills.
                    Set<String> cs109 = null == dataInt ? new HashSet<>()
                            : Arrays.stream(String.valueOf(dataInt).split(",")).filter(CasHelper::isNotEmpty).collect(Collectors.toSet());
                    if (("cas_paybill_synonym".equals(sourceBillType) || "cas_paybill_cash".equals(sourceBillType)
                            || "cas_paybill".equals(sourceBillType) || "cas_agentpaybill".equals(sourceBillType)
                            ) && cs109.contains(journalInfo.getPaychannel())
                            && journalInfo.getPayDate() != null) {
                        bookDate = journalInfo.getPayDate();
                    }
                    // 登账日期不能修改资金组织当前期间之前。否则登记日记账失败。
                    DynamicObject orgInit = orgInitMap.get(orgIdStr);
                    if (orgInit == null) {
                        String error = String.format(
                                ResManager.loadKDString("当前组织未初始化%s", "AbstractBookJournalBuilder_3",
                                        "fi-cas-business", new Object[0]),
                                orgId);
                        if (isConsistency) {
                        	errorResult.put(voucherId.getKey(), new KDBizException(error));
                        }
                        continue;
                    }
                    // An organization whose record has no start period is skipped without any
                    // errorResult message, even in consistency mode.
                    DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
                    if (null == startPeriod) {
                        continue;
                    }
                    DynamicObject currectPeriod = orgInit.getDynamicObject("currentperiod");
                    // Here the start period stands in for a missing current period regardless of
                    // configuration.
                    if (null == currectPeriod) {
                    	currectPeriod = orgInit.getDynamicObject("startperiod");
                    }
                    if (null == currectPeriod) {
                        String error = String.format(
                                ResManager.loadKDString("出纳当前期间为空！%s",
                                        "AbstractBookJournalBuilder_4", "fi-cas-business",
                                        new Object[0]),
                                journalInfo.getSourceBillId());
                        if (isConsistency) {
                        	errorResult.put(voucherId.getKey(), new KDBizException(error));
                        }
                        continue;
                    }
                    Date periodStartDate = startPeriod.getDate("begindate");

                    // In consistency mode the message is recorded only for voucher sources; bill
                    // items are skipped silently.
                    if (startPeriod != null && bookDate.before(periodStartDate)) {
                        String error = String.format(ResManager.loadKDString(
                                "资金组织对应期间未启用，登记日记账失败，如需继续复核，请先调整资金组织登账参数为非凭证登账。",
                                "CasErrorCode_15", "fi-cas-business",
                                new Object[0]), journalInfo.getSourceBillId());
                        if (isConsistency && "gl_voucher".equals(sourceBillType)) {
                        	errorResult.put(voucherId.getKey(), new KDBizException(error));
                        } 
                        continue;
                    }
                    // 记账日期 < 资金组织 当前期间
                    if (currectPeriod != null && bookDate != null
                            && bookDate.before(currectPeriod.getDate("begindate"))) {
                        // cs1044 must be stored as a Boolean, since the cast and unboxing throw
                        // otherwise. Such a failure is caught per key.
                        boolean isAllowChgDate =
                                (Boolean) currOrgSysParamMap.get("cs1044");
                        // BEI支付渠道允许倒填日期
                        try {
                            DynamicObject sourceBill = BusinessDataServiceHelper
                                    .loadSingle(journalInfo.getSourceBillId(), sourceBillType);
                            String paymentChannel = "";
                            if ("fca_transupbill".equals(sourceBillType) || "fca_transdownbill".equals(sourceBillType)) {
                            	DynamicObjectCollection entrys = sourceBill.getDynamicObjectCollection("entrys");
                            	paymentChannel = entrys.get(0).getString("paychanel");
                            } else {
                            	paymentChannel = sourceBill.getString("paymentchannel");
                            }
                            if (PaymentChannelEnum.BEI.getValue().equals(paymentChannel)) {
                                isAllowChgDate = true;
                            }
                        } catch (Exception ee) {
                        }
                        // This exception reaches the per-key catch, so only the current key loses
                        // its journals.
                        if (!isAllowChgDate) {
                            // 资金组织设置了不允许修改日期(日记账登账日期不能小于当前系统期间!)
                            throw new KDBizException(new JournalErrorCode().JOURNAL_CHG_DATE());
                        }
                        bookDate = currectPeriod.getDate("begindate");
                    }

                    DynamicObjectHelper.setValue(journal, "bookDate", DateUtils.truncateDate(bookDate));

					// 按期间类型匹配登账日期所在期间
					DynamicObject systemDym = orgInitMap.get(orgIdStr);
					// Finds the first preloaded period of the organization's period type whose
					// begin and end dates both enclose the stored book date, with both ends
					// inclusive. When none matches, the period field stays unset.
					if (null != systemDym && null != systemDym.getDynamicObject("periodtype")) {
						Long id = systemDym.getDynamicObject("periodtype").getLong("id");
						List<DynamicObject> list = periodtypeMap.get(id);
						Date bookDateTime = journal.getDate("bookDate");
						for (DynamicObject period : list) {
							Date beiginDate = period.getDate("begindate");
							Date enddate = period.getDate("enddate");
							int bignum = beiginDate.compareTo(bookDateTime);
							int endnum = enddate.compareTo(bookDateTime);
							// A positive bignum means the period starts after the book date, and a
							// negative endnum means it ended before it; either way the period is
							// rejected.
							if (bignum > 0 || endnum < 0) {
								continue;
							}
							DynamicObjectHelper.setValue(journal, "period", period);
							break;
						}
					}

					DynamicObjectHelper.setValue(journal, "bizDate", journalInfo.getBizDate());
					DynamicObjectHelper.setValue(journal, "description", journalInfo.getDescription());
					DynamicObjectHelper.subStringPropMaxLenth(journal, "description");
					DynamicObjectHelper.setValue(journal, "sourceBillType", sourceBillType);
					DynamicObjectHelper.setValue(journal, "sourceBillNumber",
							journalInfo.getSourceBillNumber());
					DynamicObjectHelper.setValue(journal, "billno", journalInfo.getBillno());
					DynamicObjectHelper.setValue(journal, "settlementNumber",
							journalInfo.getSettlementNumber());
					DynamicObjectHelper.setValue(journal, "sourceBillId",
							journalInfo.getSourceBillId());
					DynamicObjectHelper.setValue(journal, "sourcebillentryid",
							journalInfo.getSourceBillEntryId());
					DynamicObjectHelper.setValue(journal, "direction", direction);
					DynamicObjectHelper.setValue(journal, "source", journalInfo.getSource());
					DynamicObjectHelper.setValue(journal, "relatedBizDate",
							journalInfo.getRelatedBizDate());
					DynamicObjectHelper.setValue(journal, "ticketNumber",
							journalInfo.getTicketNumber());
					DynamicObjectHelper.setValue(journal, "lineno", journalInfo.getLineno());
					DynamicObjectHelper.setValue(journal, "oppUnit", journalInfo.getOppUnit());
					DynamicObjectHelper.setValue(journal, "oppAcctNumber",
							journalInfo.getOppAcctNumber());
					DynamicObjectHelper.setValue(journal, "oppBank", journalInfo.getOppBank());
					DynamicObjectHelper.setValue(journal, "creditAmount", creditAmount);
					DynamicObjectHelper.setValue(journal, "debitAmount", debitAmount);
					DynamicObjectHelper.setValue(journal, "exchangeRate",
							journalInfo.getExchangeRate());
					DynamicObjectHelper.setValue(journal, "batchNo",
							CasHelper.subFlag(journalInfo.getBatchNo()));

					// The base currency comes from the cashier status record's "standardcurrency"
					// and is null when the record has none.
					DynamicObject baseCurrency = orgInitMap.get(orgIdStr);
					DynamicObject baseCurrencyObj = null;
					if (null != baseCurrency && null != baseCurrency.getDynamicObject("standardcurrency")) {
						baseCurrencyObj = baseCurrency.getDynamicObject("standardcurrency");
					}
					DynamicObjectHelper.setValue(journal, "basecurrency", baseCurrencyObj);
					DynamicObjectHelper.setValue(journal, "billstatus", EnumBillStatus.C);
					DynamicObjectHelper.setValue(journal, "creator",
							RequestContext.get().getCurrUserId());
					DynamicObjectHelper.setValue(journal, "createtime", new Date());
					DynamicObjectHelper.setValue(journal, "tracedate",
							journalInfo.getTraceDate());
					DynamicObjectHelper.setValue(journal, "avddate", journalInfo.getAvd());
					DynamicObjectHelper.setValue(journal, "pddate", journalInfo.getPd());
					DynamicObjectHelper.setValue(journal, "preparationdate",
							journalInfo.getPreparationdate());
					DynamicObjectHelper.setValue(journal, "feepayer", journalInfo.getFeepayer());
					DynamicObjectHelper.setValue(journal, "isencryption",
							journalInfo.getIsencryption());
					DynamicObjectHelper.setValue(journal, "fee", journalInfo.getFee());
					// The receipt and payment type fields are filled only in this path.
					DynamicObjectHelper.setValue(journal, "rpbasetype",
							journalInfo.getRpBaseType());
					DynamicObjectHelper.setValue(journal, "rptype", journalInfo.getRpType());

					// Unlike the list path, there are no null checks here; missing metadata or a
					// missing property throws and fails only this key.
					EntryProp prop = (EntryProp) EntityMetadataCache
							.getDataEntityType(journal.getDataEntityType().getName())
							.findProperty("entry");
					DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();

					List<JournalEntryInfo> entryList = journalInfo.getEntry();
					for (int j = 0; j < entryList.size(); j++) {
						JournalEntryInfo entryInfo = entryList.get(j);
						DynamicObject entryObject = new DynamicObject(dt);
						DynamicObjectHelper.setValue(entryObject, "seq", j + 1);
						DynamicObjectHelper.setValue(entryObject, "e_fundflowitem",
								entryInfo.getFundFlowItem());
						if (!isAllowNega) {
							if (entryInfo.getAmount() != null) {
								DynamicObjectHelper.setValue(entryObject, "e_amount",
										entryInfo.getAmount().abs());
							}
							if (entryInfo.getLocalAmount() != null) {
								DynamicObjectHelper.setValue(entryObject, "e_localamount",
										entryInfo.getLocalAmount().abs());
							}
						} else {
							DynamicObjectHelper.setValue(entryObject, "e_amount",
									entryInfo.getAmount());
							DynamicObjectHelper.setValue(entryObject, "e_localamount",
									entryInfo.getLocalAmount());
						}

						DynamicObjectHelper.setValue(entryObject, "e_org", org);
						DynamicObjectHelper.setValue(entryObject, "e_currency",
								journalInfo.getCurrency());
						if (journalInfo.getAccountBank() != null) {
							DynamicObjectHelper.setValue(entryObject, "e_accountbank",
									journalInfo.getAccountBank());
						} else {
							DynamicObjectHelper.setValue(entryObject, "e_accountcash",
									journalInfo.getAccountCash());
						}
						DynamicObjectHelper.setValue(entryObject, "e_oppunit",
								entryInfo.getOppUnit() != null ? entryInfo.getOppUnit()
										: journalInfo.getOppUnit());

						journal.getDynamicObjectCollection("entry").add(entryObject);
					}

					// 银行对账标志分录
					EntryProp bankCheckEntityProp = (EntryProp) EntityMetadataCache
							.getDataEntityType(journal.getDataEntityType().getName())
							.findProperty("bankcheckentity");
					DynamicObjectType bankCheckEntityDt = bankCheckEntityProp
							.getDynamicCollectionItemPropertyType();
					if (journal.containsProperty("bankcheckflag_tag")) {
						String eBankCheckStr = journal.getString("bankcheckflag_tag");
						String[] bankCheckEntity = eBankCheckStr.split(",");
						for (int j = 0; j < bankCheckEntity.length; j++) {
							String entryInfo = bankCheckEntity[j];
							DynamicObject entryObject = new DynamicObject(bankCheckEntityDt);
							DynamicObjectHelper.setValue(entryObject, "seq", j + 1);
							DynamicObjectHelper.setValue(entryObject, "ebankcheckflag",
									entryInfo);
							journal.getDynamicObjectCollection("bankcheckentity")
									.add(entryObject);
						}
					}
					journalList.add(journal);
                }
                // The key is added only after all its items were processed, so a failure midway
                // leaves no entry for it in the result.
                journalInfoLiast.put(voucherId.getKey(), journalList);
            } catch (Exception e) {
                // The exception is logged and stored under the key, replacing any message put
                // there earlier for a skipped item.
                logger.error("getJournalInfoLists process data Exception:", e);
                errorResult.put(voucherId.getKey(), e);
            }
        }
        return journalInfoLiast;
	}
    
    /**
     * Groups the "bd_period" records of every period type found in the cashier status records,
     * keyed by period type id. Records without a period type add 0L to the id set. Only periods
     * with both a begin date and an end date are loaded, because the matching loop compares both.
     */
    private Map<Long, List<DynamicObject>> getPeriodtypeMap(Map<String, DynamicObject> orgInitMap) {
    	Set<Long> periodTypeIdSet = new HashSet<>();
    	// Every value in orgInitMap must be non-null, since getDynamicObject is called on it
    	// directly.
    	for(Entry<String, DynamicObject> keyStr : orgInitMap.entrySet()) {
    		DynamicObject periodTypeDyn = keyStr.getValue().getDynamicObject("periodtype");
    		if(null == periodTypeDyn){
    			periodTypeIdSet.add(0L);
    			continue;
    		}
    		periodTypeIdSet.add(periodTypeDyn.getLong("id"));
    	}
        
        QFilter[] filters = new QFilter[] { new QFilter("periodtype", "in", periodTypeIdSet),
        		new QFilter("enddate", "is not null", null),
        		new QFilter("begindate", "is not null", null)};
        // The elapsed milliseconds for the cached period load are logged after it completes.
        long startTime = System.currentTimeMillis();
        logger.info("getPeriodtypeMap start:" + startTime);
        Map<Object,DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period", filters);
        logger.info("getPeriodtypeMap end:" + (System.currentTimeMillis() - startTime));
		// Each loaded period must reference a period type, because its id is the grouping key.
		return periodMap.values().stream().collect(Collectors.groupingBy(e-> e.getDynamicObject("periodtype").getLong("id")));
    }
    
    /**
     * Interprets cs1043 as a flag: null is false, a Boolean is returned as is, and any other value
     * is true only if it equals the String "true" exactly. For example, "TRUE" or an Integer 1
     * both give false.
     */
    private boolean getAllowNega(Object isAllowNega){
		if (isAllowNega == null) {
			return false;
		}
    	if (isAllowNega instanceof Boolean) {
			return (boolean) isAllowNega;
		}
    	return "true".equals(isAllowNega);
    }

    /**
     * Returns whatever list was last assigned; it is null until the setter is called.
     */
    public List<VoucherSourceBillInfo> getVoucherSourceBillInfoList() {
        return voucherSourceBillInfoList;
    }

    public void setVoucherSourceBillInfoList(List<VoucherSourceBillInfo> voucherSourceBillInfoList) {
        this.voucherSourceBillInfoList = voucherSourceBillInfoList;
    }
}
