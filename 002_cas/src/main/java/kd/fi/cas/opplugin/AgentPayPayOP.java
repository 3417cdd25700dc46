/*
 * Runs the offline pay operation on agent pay bills. It pushes payables, marks every entry row as
 * paid, spreads an agreed-rate amount and fee across rows for cross-currency bills, settles pay
 * and book dates, saves, books the journal and queues write-back to source bills. The work is done
 * on freshly loaded copies of the operated bills, merged with their matching related source agent
 * bills into one list. Every later step (dates, refund fields, save, booking, write-back) uses
 * that list. After the transaction, bills now stored as paid get a voucher check, and all reloaded
 * bills run the synctrigger operation.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.book.jourrnalbook.book.BookJournalService;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.business.pojo.PayEntryStatusInfo;
import kd.fi.cas.business.pojo.PayStatusInfo;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SysParamCs1050Enum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.AgentPayBillIsFreezeValidator;
import kd.fi.cas.validator.AgentPayBillWriteValidator;
import kd.fi.cas.validator.AgentPayValidator;
import kd.sdk.fi.cas.extpoint.recbill.IAgentPayField;

/**
 * 拉单付款/线下付款
 */
public class AgentPayPayOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds the helper's selector fields so the operation loads every property the later steps
        // read, such as entry rows, currencies and source numbers.
        fieldKeys.addAll(AgentPayServiceHelper.getSelectors());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] agentPayBillDts = e.getDataEntities();

        // Ids of the operated bills, reused to fetch related source agent bills and to reload the
        // bills themselves.
        List<Long> agentIdList = Arrays.stream(agentPayBillDts).map(o -> o.getLong("id")).collect(Collectors.toList());
        // Non-blank source numbers, used below to choose which related source agent bills join the
        // processing list.
        Set<String> sourceBillNoList = Arrays.stream(agentPayBillDts)
                .filter(o -> !StringUtils.isBlank(o.getString("sourcebillnumber")))
                .map(o -> o.getString("sourcebillnumber")).collect(Collectors.toSet());

        List<DynamicObject> agentPayBillList = new ArrayList<>(10);
        DynamicObject[] agentPaySourceBillList = AgentPayServiceHelper.getSourceAgentBillList(agentIdList);

        // Related bills whose sourcebilltype is not "repay" are collected by id here and later
        // left out of journal booking.
        List<Long> agentErrSourceBillIdList = Arrays.stream(agentPaySourceBillList)
                .filter(o -> !"repay".equals(o.getString("sourcebilltype")))
                .map(o -> o.getLong("id")).collect(Collectors.toList());

        // Only related bills whose billno matches a source number of an operated bill are added,
        // so they get the same paid status, dates and save as the operated bills.
        for (DynamicObject agentPaySourceBill : agentPaySourceBillList) {
            if (sourceBillNoList.contains(agentPaySourceBill.getString("billno"))) {
                agentPayBillList.add(agentPaySourceBill);
            }
        }

        //推单据
        ArApPaymentHelper.batchPushApOfAgent(agentPayBillDts);
        //获取单据所属组织id
        Set<Long> orgIds = Arrays.stream(agentPayBillDts).parallel()
                .filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org")) &&
                        CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id")))
                .map(d -> d.getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        // Reloads the operated bills with the full entity type. These copies, not the event's
        // entities, are what gets changed, saved and booked, while the AP push above used the
        // event's entities.
        DynamicObject[] agentPaySourceBills = BusinessDataServiceHelper.load(agentIdList.toArray(),
                EntityMetadataCache.getDataEntityType("cas_agentpaybill"));
        agentPayBillList.addAll(Arrays.asList(agentPaySourceBills)); //合并
        // Caller-supplied operation options; agreedrate, dpamt, fee and paydateByHand are read
        // from them.
        final Map<String, String> params = this.getOption().getVariables();

        for (DynamicObject info : agentPayBillList) {
            if (info.getBoolean("isdiffcur")) {
                //汇率
                Object agreeRate = params.get("agreedrate");
                // Cross-currency handling only runs when the caller passed agreedrate. It then
                // expects dpamt and fee as numeric strings too, because a null or non-numeric
                // value makes the BigDecimal constructor throw.
                if (agreeRate != null) {
                    BigDecimal dpAmt = new BigDecimal(params.get("dpamt"));
                    BigDecimal fee = new BigDecimal(params.get("fee"));
                    info.set("dpamt", dpAmt);
                    info.set("agreedrate", agreeRate);
                    info.set("fee", fee);

                    BigDecimal dpExchangeRate = info.getBigDecimal("dpexchangerate");
                    DynamicObject basecurrency = info.getDynamicObject("basecurrency");
                    String dppayquotation = info.getString("dppayquotation");
                    String agreedquotation = info.getString("agreedquotation");
                    // Local value of the paid amount via the bill's pay exchange rate and
                    // quotation, rounded to base currency precision. lossamt is the booked local
                    // amount minus it, e.g. localamt 700.00 and dplocalamt 695.50 gives 4.50.
                    BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt
                            , dpExchangeRate, dppayquotation, basecurrency.getInt("amtprecision"));
                    BigDecimal localAmt = info.getBigDecimal("localamt");
                    info.set("dplocalamt", dpLocalAmt);
                    info.set("lossamt", localAmt.subtract(dpLocalAmt));

                    BigDecimal payAmount = info.getBigDecimal("payamount");
                    BigDecimal agreedrate = info.getBigDecimal("agreedrate");
                    DynamicObject dpcurrency = info.getDynamicObject("dpcurrency");
                    BigDecimal sumDpamt = BigDecimal.ZERO;
                    BigDecimal sumDpLocalamt = BigDecimal.ZERO;
                    BigDecimal sumEFee = BigDecimal.ZERO;
                    DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                    // Rows are split so the row totals match the header exactly: every row but the
                    // last gets its own converted share, and the last row takes the remainder. For
                    // example, fee 10.00 over three rows of 100 with payAmount 300 gives 3.33,
                    // 3.33 and 3.34, and a single row gets the whole amount.
                    for (int i = 0; i < entry.size(); i++) {
                        DynamicObject row = entry.get(i);
                        BigDecimal edpamt = BigDecimal.ZERO;
                        BigDecimal edplocalamt = BigDecimal.ZERO;
                        BigDecimal efee = BigDecimal.ZERO;
                        if (i == entry.size() - 1) {
                            edpamt = dpAmt.subtract(sumDpamt);
                            edplocalamt = dpLocalAmt.subtract(sumDpLocalamt);
                            efee = fee.subtract(sumEFee);
                        } else {
                            // Row amounts are stored encrypted, so each one is decoded before
                            // conversion.
                            String encryptAmt = row.getString("e_encryptamount");
                            BigDecimal eamount = AgentPayBillHelper.decodeAmount(encryptAmt);
                            //按约定汇率折算分录金额
                            if (dpcurrency != null) {
                                // Converted at the agreed rate and quotation, rounded to pay
                                // currency precision; when there is no pay currency a scale of 10
                                // is used.
                                edpamt = QuotationHelper.callToCurrency(eamount
                                        , agreedrate, agreedquotation, dpcurrency.getInt("amtprecision"));
                            } else {
                                edpamt = QuotationHelper.callToCurrency(eamount
                                        , agreedrate, agreedquotation, 10);
                            }
                            sumDpamt = sumDpamt.add(edpamt);
                            edplocalamt = QuotationHelper.callToCurrency(edpamt, dpExchangeRate, dppayquotation, basecurrency.getInt("amtprecision"));
                            sumDpLocalamt = sumDpLocalamt.add(edplocalamt);

                            if (dpcurrency != null) {
                                // The fee share is the row amount's ratio to payAmount at 10
                                // places, where rounding mode 4 is BigDecimal.ROUND_HALF_UP. With
                                // no pay currency each row fee stays zero, so the whole fee lands
                                // on the last row.
                                efee = fee.multiply(eamount.divide(payAmount, 10, 4)).setScale(dpcurrency.getInt("amtprecision"), 4);
                            }
                            sumEFee = sumEFee.add(efee);
                        }
                        row.set("e_dpamt", edpamt);
                        row.set("e_dplocalamt", edplocalamt);
                        row.set("e_fee", efee);
                        // Provisional pay time; batchUpdatePayDate later overwrites it for
                        // successful rows.
                        row.set("e_paytime", new Date());
                    }
                }

            }

            //更新付款状态，待重新保存
            PayStatusInfo payStatus = new PayStatusInfo();
            // The status record identifies the bill by primary key and marks it as paid offline.
            payStatus.setId((Long) info.getPkValue());
            payStatus.setPayMode(PayStatusInfo.PayMode.OffLine);

            List<PayEntryStatusInfo> entryStatus = new ArrayList<>();
            //加入确认已支付的付款单明细
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // 已支付
                entryStatus.add(new PayEntryStatusInfo((long) row.getPkValue(), true, null));
            }
            payStatus.setEntryStatus(entryStatus);

            //代付单据明细表金额有加密，需要解密才能更新状态并保存到数据库
            AgentPayBillHelper.decodeAmount(info);

            AgentPayServiceHelper.updateAgentPayBill(payStatus, info);

            //扩展点设置代付单字段
            setAgentPayField(info);
            boolean isencryption = info.getBoolean("isencryption");
            //分录金额
            for (DynamicObject r : entry) {
                //金额加密时清空明文金额
                if (isencryption) {
                    r.set("e_amount", null);
                    r.set("e_localamt", null);
                }
            }

        }

        //处理支付日期
        batchUpdatePayDate(agentPayBillList, orgIds);

        RefundHelper.setSomeRefundAmtFields(agentPayBillList.toArray(new DynamicObject[0]), "cas_agentpaybill");
        SaveServiceHelper.save(agentPayBillList.toArray(new DynamicObject[0]));

        //登记日记账
        List<DynamicObject> agentPayBillBookList = agentPayBillList.stream()
                .filter(o -> !agentErrSourceBillIdList.contains(o.getLong("id"))).collect(Collectors.toList());
        // Booking runs after the save. Any returned check result fails the operation with one line
        // per bill: the bill number followed by its message.
        List<BookCheckResult> results = BookJournalService.getInstance().doBook(agentPayBillBookList);
        if (results != null && results.size() > 0) {
            StringBuilder strInfos = new StringBuilder();
            results.forEach((o) -> strInfos.append(o.getBizBillNo()).append(o.getInfo()).append("\r\n"));
            throw new KDBizException(strInfos.toString());
        }

        for (DynamicObject agentPayBill : agentPayBillList) {
            //单据来源是BOTP时实时回写源单
            String source = agentPayBill.getString("source");
            // Only bills whose source is BOTP get a realtime write-back of the pay to their source
            // bill type.
            if ("BOTP".equals(source)) {
                WriteBackTaskHelper.addRealtimeTask(agentPayBill, agentPayBill.getString("sourcebilltype"),
                        WriteBackOperateEnum.PAY, AgentWriteBackConsumer.class);
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AgentPayValidator());
        e.addValidator(new AgentPayBillWriteValidator(WriteBackOperateEnum.PAYVALIDATE));
        e.getValidators().add(new AgentPayBillIsFreezeValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<DynamicObject> checkBills = new ArrayList<>();
        // Bills are reloaded after the transaction so the status check reads what was actually
        // stored.
        List<Object> agentIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toList());
        DynamicObject[] agentDts = BusinessDataServiceHelper.load(agentIdList.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_agentpaybill"));
        Map<Object, DynamicObject> agentDtsMap = Arrays.stream(agentDts).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        for (DynamicObject info : e.getDataEntities()) {
            DynamicObject bill = agentDtsMap.get(info.getPkValue());
            // Only bills stored as paid go to the voucher check, which receives the event's
            // entity. The synctrigger operation below still runs on every reloaded bill, whatever
            // its status.
            if (null != bill && BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus"))) {
                checkBills.add(info);
            }
        }
        if (EmptyUtil.isNoEmpty(checkBills)) {
            //付款后凭证检查
            VoucherCheckHepler.batchDoVoucherCheck(checkBills);
        }
        OperateServiceHelper.execOperate("synctrigger", "cas_agentpaybill", agentDts, OperateOption.create());
    }

    /**
     * 设置实际支付时间
     */
    private void batchUpdatePayDate(List<DynamicObject> agentPayBills, Set<Long> orgIds) {

        // Per-org selectpaydate setting keyed by org id string; an org with no value falls back to
        // "sysdate".
        Map<String, Object> payDateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<Long>(orgIds)
                , "selectpaydate");

        final Map<String, String> params = this.getOption().getVariables();
        String dateStr = params.get("paydateByHand");

        Date payConfirmDate = null;
        Map<String, Object> systemCS1050 = new HashMap<>(16);
        // cs1050 is only fetched when a hand-entered date (format yyyy-MM-dd HH:mm:ss.SSS) is
        // supplied. Otherwise the map stays empty, isUseHandDate is false for every org and the
        // null payConfirmDate is never applied.
        if (!kd.fi.cas.util.StringUtils.isEmpty(dateStr)) {
            payConfirmDate = kd.fi.cas.util.DateUtils.stringToDate(dateStr, "yyyy-MM-dd HH:mm:ss.SSS");
            systemCS1050 = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<Long>(orgIds)
                    , "cs1050");
        }
        // cs1052 decides per org whether book dates follow pay dates; cs105 and the initial cash
        // records feed the book-date helpers.
        Map<String, Object> syncBookDate = SystemParameterHelper.getSystemParamsByOrgIds(
                new ArrayList<>(orgIds), "cs1052");
        Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(
                new ArrayList<>(orgIds), "cs105");
        Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(orgIds);

        // sourceDate maps a source bill number to the header pay time of the bill that references
        // it. sourceEntryDate maps a source entry id to the paid row's pay time. modifyDate copies
        // both onto the related source bills.
        Map<String, Date> sourceDate = new HashMap<>(16);
        Map<Long, Date> sourceEntryDate = new HashMap<>(16);
        for (DynamicObject agentPayBill : agentPayBills) {
            DynamicObjectCollection agentEntry = agentPayBill.getDynamicObjectCollection("entry");
            String orgId = agentPayBill.getDynamicObject("org").getString("id");
            Object value = payDateMap.get(orgId);
            boolean useHandDate = isUseHandDate(systemCS1050, orgId);
            String paydateStr = value == null ? "sysdate" : value.toString();
            Date payDate = PaymentPayHelper.confirmPayDate(agentPayBill, paydateStr);
            for (DynamicObject agentRow : agentEntry) {
                // Only successful rows get a pay time. The row's actual trade date wins, then the
                // hand date when cs1050 enables it, then the date chosen by confirmPayDate.
                if (agentRow.getBoolean("e_issuccess")) {
                    if (useHandDate) {
                        agentRow.set("e_paytime", payConfirmDate);
                    } else {
                        agentRow.set("e_paytime", payDate);
                    }
                    Date actDate = agentRow.getDate("e_acttradedate");
                    if (actDate != null) {
                        agentRow.set("e_paytime", actDate);
                    }
                    sourceEntryDate.put(agentRow.getLong("sourceentryid"), agentRow.getDate("e_paytime"));
                }
            }
            if (useHandDate) {
                agentPayBill.set("paytime", payConfirmDate);
            } else {
                // With sysdate the header takes the latest pay time across all rows, e.g. rows at
                // 10:00 and 10:05 give 10:05; it is null when no row has a time.
                if ("sysdate".equals(paydateStr)) {
                    Date latestDate = agentEntry.stream().map(e -> e.getDate("e_paytime"))
                            .max(Comparator.naturalOrder()).orElse(null);
                    agentPayBill.set("paytime", latestDate);
                } else {
                    agentPayBill.set("paytime", payDate);
                }
            }
            // The source mapping records the header time before the actual-trade-date override
            // below, so a source bill gets the computed pay time, not this bill's acttradedate.
            String sourceBillNo = agentPayBill.getString("sourcebillnumber");
            if (StringUtils.isNotEmpty(sourceBillNo)) {
                sourceDate.put(sourceBillNo, agentPayBill.getDate("paytime"));
            }

            Date actDate = agentPayBill.getDate("acttradedate");
            if (actDate != null) {
                agentPayBill.set("paytime", actDate);
            }
        }
        // Runs after the loop because source bills may appear before the bills that reference
        // them, and the maps must be complete first.
        modifyDate(agentPayBills, syncBookDate, orgParamMap, initCashes, sourceDate, sourceEntryDate);
    }

    /**
     * Copies pay times onto related source bills and derives book dates. A bill whose billno is
     * another bill's source number takes that bill's header time, and each of its rows takes the
     * time recorded under the row's own id as a source entry id, or null if none was recorded. Row
     * book dates follow pay times only where the org's cs1052 is true, and the header book-date
     * helper is called for every bill.
     */
    private void modifyDate(List<DynamicObject> agentPayBills, Map<String, Object> syncBookDate, Map<String, Object> orgParamMap, Map<Long, DynamicObject> initCashes, Map<String, Date> sourceDate, Map<Long, Date> sourceEntryDate) {
        for (DynamicObject agentPayBill : agentPayBills) {
            //拉单生成的单据取其源单日期
            String billNo = agentPayBill.getString("billno");
            String orgId = agentPayBill.getDynamicObject("org").getString("id");
            long orgID = agentPayBill.getDynamicObject("org").getLong("id");
            DynamicObjectCollection entries = agentPayBill.getDynamicObjectCollection("entry");
            if (sourceDate.containsKey(billNo)) {
                agentPayBill.set("paytime", sourceDate.get(billNo));
                // 设置分录付款入账日期（取源单）
                for (DynamicObject entry : entries) {
                    Long entryId = entry.getLong("id");
                    Date entryDate = sourceEntryDate.get(entryId);
                    entry.set("e_paytime", entryDate);
                    Object isSyncBookDate = syncBookDate.get(String.valueOf(orgId));
                    if (SystemParameterHelper.getBoolean(isSyncBookDate)) {
                        BookDateHelper.payBookDateForEntry(initCashes.get(orgID), entry, entry.getDate("e_paytime"), orgParamMap, orgID);
                    }
                }

            } else {
                // 按分录付款日期处理分录入账日期
                for (DynamicObject entry : entries) {
                    Object isSyncBookDate = syncBookDate.get(String.valueOf(orgId));
                    if (SystemParameterHelper.getBoolean(isSyncBookDate)) {
                        BookDateHelper.payBookDateForEntry(initCashes.get(orgID), entry, entry.getDate("e_paytime"), orgParamMap, orgID);
                    }
                }
            }
            // 处理整单入账日期
            BookDateHelper.payBookDate(syncBookDate, initCashes, agentPayBill, agentPayBill.getDate("paytime"), orgParamMap);
        }
    }

    /**
     * True only when the org's cs1050 value, read as a comma-separated list, contains the PAYDATE
     * enum value, even among other entries. A missing, null or empty value gives false.
     */
    private boolean isUseHandDate(Map<String, Object> systemCS1050, String orgId) {
        boolean useHandDate = false;
        if (systemCS1050.containsKey(orgId)) {
            Object value = systemCS1050.get(orgId);
            if (value == null) {
                return useHandDate;
            }
            String payDateValue = (String) value;
            if (kd.fi.cas.util.StringUtils.isEmpty(payDateValue)) {
                return useHandDate;
            }
            String[] values = payDateValue.split(",");
            List<String> payDateValueList = new ArrayList<>(Arrays.asList(values));
            if (!payDateValueList.isEmpty() && payDateValueList.contains(SysParamCs1050Enum.PAYDATE.getValue())) {
                useHandDate = true;
            }
        }
        return useHandDate;
    }


    /**
     * Lets IAgentPayField extensions registered under the given name set fields on the bill in
     * place; the callback's return value is ignored.
     */
    private void setAgentPayField(DynamicObject info) {
        PluginProxy<IAgentPayField> pluginProxy = PluginProxy.create(IAgentPayField.class
                , "fi.cas.agentpay.IAgentPayField");
        pluginProxy.callReplace(proxy -> {
            proxy.setAgentPayField(info);
            return null;
        });
    }

}
