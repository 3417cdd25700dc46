/*
 * Builds and maintains a bank balance reconciliation bill that sets unchecked bank statement lines
 * against unchecked bank journal lines for one organisation, bank account, currency and cut-off
 * date. A new bill takes these four keys from the form's custom parameters, and a loaded bill in
 * status "A" takes them from the stored record; getNewEntryInfo then reads both opening balances
 * and hands each to adJustAmount. adJustAmount queries the unchecked records, adds back some
 * checked ones, works out the adjusted balance and fills an entry grid through getTableVsSetter.
 * Save and submit are gated in itemClick by existing bills on or after the date, with a confirm
 * dialog routed back through confirmCallBack. The page cache key "saveed" tells itemClick whether
 * submit may skip those checks.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

/**
 * <p>
 * （编辑态）余额调节表单插件
 * </p>
 * @see kd.fi.cas.formplugin.common.BillEditPlugin
 */
public class BalanceAdjustEditPlugin extends BillEditPlugin {
    /**
     * Receives only the info lines that show the opening-balance query inputs and the balances
     * read from the balance model.
     */
    private static final Log logger = LogFactory.getLog(BalanceAdjustEditPlugin.class);
    /**
     * Shared by every getNewEntryInfo call; the refresh button builds its own BalanceCountService
     * instead.
     */
    private BalanceCountService balanceCountService = new BalanceCountService();

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        getView().setVisible(false, new String[]{"bar_save", "bar_refresh"});
        // Reloads the persisted bill by id so the keys for a rebuild come from stored data rather
        // than from the form fields.
        DynamicObject balAdjust = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"),
            "cas_balanceadjust");
        if("A".equals(getModel().getValue("billstatus"))) {
            // Both grids are cleared first because getTableVsSetter only appends rows, so
            // rebuilding onto stored rows would duplicate them.
            getModel().deleteEntryData("enter_entry");
            getModel().deleteEntryData("bank_entry");
            getNewEntryInfo((Long)balAdjust.getLong("org.id"), (Long)balAdjust.getLong("bankaccount.id"), (Long)balAdjust
                .getLong("currency.id"), balAdjust.getDate("bizdate"));
        } else {
            // 校验回单未核对，系统流水回单数据是否已删除
            int enterindexs = getModel().getEntryRowCount("enter_entry");
            for (int i = 0; i < enterindexs; i++) {
                // The stored source type names the entity to search, so each statement row is
                // checked against its own entity by its billid.
                if (!QueryServiceHelper.exists((String)getModel().getValue("sourcetype", i),
                    getModel().getValue("billid", i))) {
                    getModel().setValue("enter_errmessage",
                        ResManager.loadKDString("该数据已被删除", "BalanceAdjustEditPlugin_2",
                            "fi-cas-formplugin", new Object[0]),
                        i);
                }
            }

            int bankindexs = getModel().getEntryRowCount("bank_entry");
            // Same existence check for the journal grid, using its banksourcetype and bankbillid
            // columns.
            for (int i = 0; i < bankindexs; i++) {
                if (!QueryServiceHelper.exists((String)getModel().getValue("banksourcetype", i),
                    getModel().getValue("bankbillid", i))) {
                    getModel().setValue("bank_errmessage",
                        ResManager.loadKDString("该数据已被删除", "BalanceAdjustEditPlugin_2",
                            "fi-cas-formplugin", new Object[0]),
                        i);
                }
            }
        }

        // Marks the bill as already saved, so a later submit click goes straight to the submit
        // operation without the date checks.
        getPageCache().put("saveed", "1");
        // Clears the dirty flag, so the grid rebuild or error messages set above do not count as
        // user edits.
        this.getView().getModel().setDataChanged(false);
        // 初始化打开时隐藏保存、提交、刷新等按钮
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The isinit parameter opens the bill read-only, so every save, submit, refresh and
        // unaudit control is hidden.
        if (customParams.containsKey("isinit")) {
            this.getView().setVisible(false, new String[] { "bar_save", "bar_submit", "bar_refresh", "btn_submit",
                "btn_unaudit" });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[] { "bar_save", "bar_audit", "bar_refresh" });
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A null parameter map or any missing key ends setup with no message. In that case print
        // is hidden only when a map exists without a billno.
        if (customParams == null
                || !(customParams.containsKey("org") && customParams.containsKey("accountbank")
                    && customParams.containsKey("currency") && customParams.containsKey("enddate"))) {
            if (customParams != null && !customParams.containsKey("billno")) {
                this.getView().setVisible(false, new String[] { "bar_print" });
            }
            return;
        } else if (CasHelper.isEmpty(customParams.get("org")) || CasHelper.isEmpty(customParams.get("accountbank"))
                || CasHelper.isEmpty(customParams.get("currency")) || CasHelper.isEmpty(customParams.get("enddate"))) {
            this.getView().showTipNotification(
                ResManager.loadKDString("数据不完整，预览失败。", "BalanceAdjustEditPlugin_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        // Save and refresh become visible only for a complete preview; the isinit check below
        // hides them again.
        this.getView().setVisible(true, new String[] { "bar_save", "bar_refresh" });
        if (customParams.containsKey("isinit")) {
            this.getView().setVisible(false, new String[] { "bar_save", "bar_submit", "bar_refresh", "btn_submit",
                "btn_unaudit" });
        }
        // getLong parses String.valueOf of each value, so a non-numeric id throws
        // NumberFormatException.
        Long orgId = getLong(customParams.get("org"));
        Long accountBankId = getLong(customParams.get("accountbank"));
        Long currencyId = getLong(customParams.get("currency"));
        // enddate must be text in yyyy-MM-dd HH:mm:ss form for this parse.
        Date endDate = DateUtils.stringToDate(String.valueOf(customParams.get("enddate")), "yyyy-MM-dd HH:mm:ss");
        this.setValue("org", orgId);
        this.setValue("bankaccount", accountBankId);
        this.setValue("currency", currencyId);
        this.setValue("bizdate", endDate);
        // The period is set only when PeriodHelper finds one covering the date; otherwise the
        // field stays empty.
        DynamicObject periodByDate = PeriodHelper.getPeriodByDate(orgId, endDate);
        if (periodByDate != null){
            this.setValue("period", periodByDate);
        }
        // A preview has no saved status yet, so the status field is hidden until afterDoOperation
        // shows it after a save or submit.
        this.getView().setVisible(false, new String[] { "billstatus" });

        // 校验组织有效性
        DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
        if (initObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("组织初始化未完成。", "BalanceAdjustEditPlugin_5",
                    "fi-cas-formplugin", new Object[0]), 3000);
            return;
        }
        DynamicObject startperiod = initObj.getDynamicObject("startperiod");
        if (startperiod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("组织启用期间为空。", "BalanceAdjustEditPlugin_6",
                    "fi-cas-formplugin", new Object[0]), 3000);
            return;
        }
        Date startDate = startperiod.getDate("begindate");
        // A cut-off before the start period's first day is rejected, except when isinit is set,
        // which lets initial-balance bills use earlier dates.
        if (endDate.before(startDate) && !customParams.containsKey("isinit")) {
            this.getView().showTipNotification(
                ResManager.loadKDString("截止日期小于组织启用期间的开始日期！", "BalanceAdjustEditPlugin_1", "fi-cas-formplugin",
                    new Object[0]), 3000);
            return;
        }
        // Only after every check passes are both grids filled. A customParams null check would
        // never fail here, since the first branch already returned for null.
        getNewEntryInfo(orgId, accountBankId, currencyId, endDate);
        if (customParams != null && !customParams.containsKey("billno")) {
            this.getView().setVisible(false, new String[] { "bar_print" });
        }
    }

    /**
     * 获取余额调节表下的两个分录表信息
     * @param orgId
     * @param accountBankId
     * @param currencyId
     * @param endDate
     */
    private void getNewEntryInfo(Long orgId, Long accountBankId, Long currencyId, Date endDate) {

        // Init info and checked ids are keyed by the account's creating organisation, while the
        // balance-model period and reconciliation init use the bill's own orgId.
        DynamicObject accountBank = AccountBankHelper.getAccountBankById(accountBankId);
        Long createOrgId = (Long)accountBank.getDynamicObject("createorg").getPkValue();
        DynamicObject initObj = PeriodHelper.getCasInitInfo(createOrgId);

        // The cut-off is replaced by DateUtils.getBeforeDate against the current time, and that
        // result is used for every query below.
        endDate = DateUtils.getBeforeDate(endDate, new Date());

        // 启用余额模型时从余额表查询余额
        boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
        BigDecimal journalbalamt = BigDecimal.ZERO;
        BigDecimal statmntbalamt = BigDecimal.ZERO;
        if (useBalanceModel) {
            logger.info("---->>> BalanceAdjustEditPlugin.getNewEntryInfo(),orgId={},endDate={}",orgId, DateUtils.formatString(endDate, "yyyy-MM-dd HH:mm:ss"));
            DynamicObject period = PeriodHelper.getPeriodByDate(orgId, endDate);
            Date startDate = period.getDate("begindate");

            journalbalamt = balanceCountService.queryByBalanceModel(BalanceType.JOURNAL, orgId, accountBankId, currencyId, startDate, endDate);
            statmntbalamt = balanceCountService.queryByBalanceModel(BalanceType.STATE, orgId, accountBankId, currencyId, startDate, endDate);
            logger.info("---->>> BalanceAdjustEditPlugin.getNewEntryInfo(),query balance from balance-model, journalbalamt={},statmntbalamt={}"
                , String.valueOf(journalbalamt), String.valueOf(statmntbalamt));
        }
        else {
            journalbalamt = balanceCountService.getJournalBalanceByAccount(accountBankId, currencyId, endDate);
            statmntbalamt = balanceCountService.getStatmBalance(createOrgId, accountBankId, currencyId, endDate);
        }

        List<String> stateIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate,"cas_bankstatement");
        List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate,"cas_bankjournal");
        List<Long> stateIdsNew = new ArrayList<>(stateIds.size());
        // The helpers return ids as strings; Long.parseLong converts each one and throws on any
        // non-numeric value.
        if(stateIds.size() > 0){
            stateIds.forEach((o)-> stateIdsNew.add(Long.parseLong(o))); // list<string>转为long
        }
        List<Long> journalIdsNew = new ArrayList<>(journalIds.size());
        if(journalIds.size() > 0){
            journalIds.forEach((o)-> journalIdsNew.add(Long.parseLong(o)));// list<string>转为long
        }

        // Reconciliation init decides whether the statement filter gets a date bound; the journal
        // filter uses the cash init of the creating organisation instead.
        DynamicObject recInitObject = this.getRecInit(orgId);
        this.adJustAmount(journalbalamt, endDate, "cas_bankstatement",
            new QFilter[] { this.getNoReachQfilter(recInitObject, accountBankId, currencyId, endDate, false) },stateIdsNew);
        this.adJustAmount(statmntbalamt, endDate, "cas_bankjournal",
                new QFilter[] { this.getNoReachQfilter(initObj, accountBankId, currencyId, endDate, true) },journalIdsNew);
    }

    /**
     * 根据期初金额及未核对的收付金额，计算调节金额
     *
     * @param startbalamt
     * @param endDate
     * @param sourceType
     * @param procFilters 过滤条件
     */
    private void adJustAmount(BigDecimal startbalamt, Date endDate, String sourceType, QFilter[] procFilters,List<Long> ids) {
        BigDecimal adjustamt = new BigDecimal("0");
        BigDecimal creditSum = new BigDecimal("0");
        BigDecimal debitSum = new BigDecimal("0");
        // The first query returns the unchecked records matching procFilters, ordered by
        // accountbank.
        DynamicObjectCollection colls =
            QueryServiceHelper.query(sourceType, this.getQueryStr(sourceType), procFilters, "accountbank");

        //两次查询，第一次没有的数据再去查询，然后再统一计算
        Set<Long> idsOnce =(Set)colls.stream().map(e-> e.getLong("id")).collect(Collectors.toSet());
        List<Long> willQueryIds = new ArrayList<>();
        // A null or empty id list skips the second query entirely; an empty first result sends
        // every given id to it.
        if(null != ids && ids.size() > 0){
            if(null != idsOnce && idsOnce.size()>0){
                for (Long id : ids) {
                    if(!idsOnce.contains(id)){
                        willQueryIds.add(id);
                    }
                }
            }else{
                willQueryIds = ids; // 首次查询无结果时全部补查
            }
            logger.info("========will query willQueryIds：{}", willQueryIds.size());
            if(willQueryIds.size() > 0){ // 如果前面过滤后没有数据无需在查询
                QFilter qFilter = new QFilter("id","in",willQueryIds);
                // The second query drops the account, currency, check and date conditions, so it
                // keeps only the validity flag and, for statements, isbank = 1, in line with
                // getNoReachQfilter.
                if(sourceType.equals("cas_bankstatement")){ // 如果是回单需加isbank条件
                    qFilter.and(new QFilter("isbank", "=", "1"));
                }
                qFilter.and(new QFilter("isvalid","=","1")); //  数据有效
                DynamicObjectCollection collsByIds =
                        QueryServiceHelper.query(sourceType, this.getQueryStr(sourceType),new QFilter[] { qFilter }, "accountbank");
                if(null != collsByIds && collsByIds.size() > 0){
                    colls.addAll(collsByIds); // 合并两次查询结果
                }
            }

        }
        // 从页面参数中获取期初金额等信息
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object journal = customParams.get("journal"); // 日记账期初金额
        Object statem = customParams.get("statem"); // 回单期初金额
        Object orgId = customParams.get("org"); //组织
        Object periodId = customParams.get("startPeriod"); // 期初期间
        Object acctId = customParams.get("acct");
        Object currency = customParams.get("currency");


        // Summing treats every row alike, so a record that appears in both queries would be
        // counted twice; the id set above prevents this.
        for (DynamicObject obj : colls) {
            creditSum = creditSum.add(obj.getBigDecimal("creditamount"));
            debitSum = debitSum.add(obj.getBigDecimal("debitamount"));
        }
        if (sourceType.equals("cas_bankstatement")) { // 银行回单
            // The presence of the journal key, not its value, switches on the extra opening
            // amount. The period-based amount is added only when org, startPeriod and acct are
            // non-empty, and currency must then also be numeric because it is parsed unchecked.
            if (customParams.containsKey("journal")) {
                // 期初金额处理，查询该期间之前的数据
                if (CasHelper.isNotEmpty(orgId) && CasHelper.isNotEmpty(periodId) && CasHelper.isNotEmpty(acctId)) {
                    BigDecimal amountByPeriod = BalanceAdjustHelper.getAmountByPeriod(Long.parseLong(
                            String.valueOf(periodId)), Long.parseLong(
                            String.valueOf(acctId)), Long.parseLong(
                            String.valueOf(orgId)),Long.parseLong(String.valueOf(currency)));
                    startbalamt = amountByPeriod.add(startbalamt);
                }
                startbalamt = startbalamt.add((BigDecimal) journal);
            }
            // The stored journalbalamt already includes the added parameter amounts, so it can
            // differ from the balance passed in.
            adjustamt = startbalamt.add(creditSum).subtract(debitSum);
            getModel().setValue("journalbalamt", startbalamt);
            getModel().setValue("bankgotamt", creditSum); // 银行已收
            getModel().setValue("bankpayedamt", debitSum);// 银行已付
            getModel().setValue("adjustjournalamt", adjustamt);// 调节余额
        } else {
            // On the journal side statem is added only when non-empty, unlike the key-presence
            // test on the statement side.
            if (CasHelper.isNotEmpty(statem)) {
                startbalamt = startbalamt.add((BigDecimal) statem);
            }
            adjustamt = startbalamt.add(debitSum).subtract(creditSum);
            getModel().setValue("statmntbalamt", startbalamt);
            getModel().setValue("entprgotamt", debitSum);// 企业已收
            getModel().setValue("entprpayedamt", creditSum);// 企业已付
            getModel().setValue("adjuststatementamt", adjustamt); // 调节余额
        }
        // 表格赋值
        this.getTableVsSetter(sourceType, colls);
    }

    /**
     * 获取过滤未核对数据的过滤条件
     *
     * @param initObj
     * @param accountBankId
     * @param currencyId
     * @param endDate
     * @param isJournal 是否流水账
     * @return QFilter
     */
    public QFilter getNoReachQfilter(DynamicObject initObj, Long accountBankId, Long currencyId, Date endDate,
        Boolean isJournal) {
        QFilter procFilters = new QFilter("accountbank", "=", accountBankId);
        procFilters = procFilters.and(new QFilter("currency", "=", currencyId));
        procFilters = procFilters.and(new QFilter("ischeck", "=", "0"));
        procFilters = procFilters.and(new QFilter("isvalid", "=", "1"));
        // noReachFilter starts as a copy of the base conditions, so without a finished init the
        // returned filter has no date bound.
        QFilter noReachFilter = procFilters.copy();
        Date date = DateUtils.getBeforeDate(endDate, new Date());
        // getDataFormat(date, false) is the same form used elsewhere as the upper end of a day, so
        // same-day records fall inside the bound.
        date = DateUtils.getDataFormat(date, false);
        if (initObj != null && initObj.getBoolean("isfinishinit")) {
            noReachFilter =
                procFilters.and(new QFilter(isJournal ? "bookdate" : "bizdate", "<=", date));
        }
        if (!isJournal) {
            noReachFilter.and(new QFilter("isbank", "=", "1"));
        }
        return noReachFilter;
    }

    /**
     * 未核对列表数据查出，存在制定表格内
     *
     * @param sourceType 源单类型
     * @param colls 数据集合
     */
    public void getTableVsSetter(String sourceType, DynamicObjectCollection colls) {
        Map<Object, String> reasonMap = new HashMap<>();
        Object balAdjustId = null;
        QFilter[] reasonFilters = null;
        String reasonSelProp = "";
        DynamicObjectCollection reasonColl = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // For a preview, reasons come from the latest bill for the same org, account and currency,
        // ordered by bizdate descending. For a loaded bill they come from the bill itself. When no
        // earlier bill exists, balAdjustId stays null and the reason query matches nothing useful.
        if (customParams != null
            && (customParams.containsKey("org") && customParams.containsKey("accountbank")
                && customParams.containsKey("currency"))) {
            // 按自定义参数中的组织、账户、币种获取最近一期的余额调节表
            reasonFilters = new QFilter[] { new QFilter("org", "=", customParams.get("org")),
                new QFilter("bankaccount", "=", customParams.get("accountbank")),
                new QFilter("currency", "=", customParams.get("currency")) };
            reasonSelProp = "id";
            reasonColl = QueryServiceHelper.query("cas_balanceadjust", reasonSelProp, reasonFilters, "bizdate desc");
            if (!reasonColl.isEmpty()) {
                balAdjustId = reasonColl.get(0).get("id");
            }
        } else {
            // 否则上次核对原因取当前单据的值
            balAdjustId = this.getModel().getValue("id");
        }
        if ("cas_bankjournal".equals(sourceType)) {
            reasonFilters = new QFilter[] { new QFilter("id", "=", balAdjustId),
                new QFilter("bank_entry.banksourcetype", "=", sourceType) };
            reasonSelProp = "bank_entry.bankbillid, bank_entry.bank_reason";
            reasonColl = QueryServiceHelper.query("cas_balanceadjust", reasonSelProp, reasonFilters, null);
            if (!reasonColl.isEmpty()) {
                // toMap keeps the first reason when a record id appears twice, so duplicate entry
                // rows do not throw.
                reasonMap = reasonColl.stream()
                    .collect(Collectors.toMap(dyn -> dyn.get("bank_entry.bankbillid"),
                        dyn -> dyn.getString("bank_entry.bank_reason"), (e1, e2) -> e1));
            }
        } else {
            reasonFilters = new QFilter[] { new QFilter("id", "=", balAdjustId),
                new QFilter("enter_entry.sourcetype", "=", sourceType) };
            reasonSelProp = "enter_entry.billid, enter_entry.enter_reason";
            reasonColl = QueryServiceHelper.query("cas_balanceadjust", reasonSelProp, reasonFilters, null);
            if (!reasonColl.isEmpty()) {
                reasonMap = reasonColl.stream()
                    .collect(Collectors.toMap(dyn -> dyn.get("enter_entry.billid"),
                        dyn -> dyn.getString("enter_entry.enter_reason"), (e1, e2) -> e1));
            }
        }
        // 构建TVS
        TableValueSetter vs = new TableValueSetter(new String[0]);
        String entry = "cas_bankjournal".equals(sourceType) ? "bank_entry" : "enter_entry";
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The rows are created inside beginInit/endInit, then updateView redraws only the affected
        // entry.
        model.beginInit();
        this.setFieldValue(vs, colls, sourceType, reasonMap);
        model.batchCreateNewEntryRow(entry, vs);// 创建指定数量的非空数据行
        model.endInit();

        this.getView().updateView(entry);
    }

    /**
     * TVS赋值
     *
     * @param vs TableValueSetter
     * @param colls 数据集合
     * @param sourceType 源单类型
     * @param reasonMap 原因map
     */
    private void setFieldValue(TableValueSetter vs, DynamicObjectCollection colls, String sourceType,
        Map<Object, String> reasonMap) {
        // 配置实体新加字段的TSV赋值
        if ("cas_bankjournal".equals(sourceType)) {
            this.addBankField(vs);
            // Ids are read as strings and turned into Longs, so journal records are reloaded with
            // their source bill fields by these ids.
            final Set<Long> rowIds = new HashSet<>();
            colls.forEach((c) -> {
                rowIds.add(Long.valueOf(c.getString("id")));
            });
            final DynamicObject[] journals = BusinessDataServiceHelper.load(
                    "cas_bankjournal", "id,sourcebilltype,sourcebillid,sourcebillnumber",
                    new QFilter[]{new QFilter("id", "in", rowIds)});
            final Map<DynamicObject, Collection<Long>> voucherJournalMap = BalanceAdjustHelper
                    .findRelatedVouchers(Arrays.asList(journals),
                            "cas_bankjournal");
            // 结果集
            final Map<DynamicObject, SourceNumber> result = new HashMap<>();
            String fields = "vouchertype.name,billno";
            // getVoucherFields returns null here, so only vouchertype.name and billno are read
            // unless a subclass adds columns.
            if (getVoucherFields() != null && getVoucherFields().size() > 0) {
                fields = fields + "," + String.join(",", getVoucherFields());
            }
            Map<Long, DynamicObject> voucherMap = new VoucherBookService().queryVouchers(voucherJournalMap,
                    fields);
            Map<String, List<DynamicObject>> resultMap =  new HashMap <>();
            // Each journal's vouchers are joined into "type number" text. For example, two
            // vouchers give "记 0012,记 0013" as the voucher number and "0012,0013" as the bill
            // number when the journal came from gl_voucher. Other journals keep their own
            // sourcebillnumber as the bill number.
            voucherJournalMap.forEach((journal, voucherPks) -> {
                // 所有关联的凭证的对象数组
                final List<String> voucherTypeNos = new ArrayList<>();
                final List<String> voucherBillNos = new LinkedList<>();
                // 查询凭证
                voucherPks.forEach(voucherPk -> {
                    // 查询凭证
                    final DynamicObject voucher = voucherMap.get(voucherPk);
                    // A voucher key without a loaded voucher is skipped, so it adds neither number
                    // nor entry to resultMap.
                    if (voucher != null) {
                        final String voucherType = voucher.getString("vouchertype.name");
                        final String voucherNumber = voucher.getString("billno");
                        final String voucherTypeNumber = voucherType + " " + voucherNumber;
                        voucherTypeNos.add(voucherTypeNumber);
                        voucherBillNos.add(voucherNumber);
                        resultMap.computeIfAbsent(journal.getString("id"), k -> new ArrayList<>());
                        resultMap.computeIfPresent(journal.getString("id"), (k, v) -> {
                            v.add(voucher);
                            return v;
                        });
                    }
                });

                final String sourceBillType = journal.getString("sourcebilltype");
                final SourceNumber sourceNumber = new SourceNumber();
                sourceNumber.setSourceType(sourceBillType);
                sourceNumber.setVoucherNo(String.join(",", voucherTypeNos));
                // 如果是生成的凭证，单据编号为所有的凭证号，否则为银行日记账的源单编号
                if ("gl_voucher".equals(sourceBillType)) {
                    sourceNumber.setBillno(String.join(",", voucherBillNos));
                } else {
                    sourceNumber.setBillno(journal.getString("sourcebillnumber"));
                }
                result.put(journal, sourceNumber);
            });

            // Re-keys the results by journal id string so grid rows can be matched by id, since
            // the loaded journals are different objects from the rows in colls.
            final Map<String,SourceNumber> numMap = new HashMap<>();
            result.keySet().forEach((key) -> numMap.put(key.getString("id"),result.get(key)));


            for (int i = 0; i < colls.size(); i++) {
                DynamicObject obj = colls.get(i);
                SourceNumber sourceNumber = numMap.get(obj.getString("id"));
                // addBankRow reads sourceNumber without a null check, so every row is expected to
                // have an entry built from the voucher lookup above.
                this.addBankRow(vs, obj, sourceType, reasonMap,sourceNumber,resultMap);
            }
        } else {
            this.addStatementField(vs);
            for (int i = 0; i < colls.size(); i++) {
                DynamicObject obj = colls.get(i);
                this.addStatemRow(vs, obj, reasonMap);
            }
        }
    }

    /**
     * 银行流水单实体新字段赋值
     *
     * @param vs TableValueSetter
     */
    public void addStatementField(TableValueSetter vs) {
        vs.addField("billid", new Object[0]);//银行流水
        vs.addField("sourceType", new Object[0]);
        vs.addField("enter_bizdate", new Object[0]);
        vs.addField("enter_description", new Object[0]);
        vs.addField("enter_settletype", new Object[0]);
        vs.addField("enter_settlenumber", new Object[0]);
        vs.addField("enter_creditamount", new Object[0]);// 收款金额
        vs.addField("enter_debitamount", new Object[0]);
        vs.addField("ratesdate", new Object[0]);
        vs.addField("tradenumber", new Object[0]);
        vs.addField("source", new Object[0]);
        vs.addField("balanceamt", new Object[0]);
        vs.addField("enter_reason", new Object[0]);
        vs.addField("bankdetailno", new Object[0]);// 对账明细号
        vs.addField("oppunit", new Object[0]);// 银行流水对方单位
        vs.addField("oppbank", new Object[0]);// 银行流水对方银行
        vs.addField("oppaccountnumber", new Object[0]);// 银行流水对方账号
    }

    /**
     * 添加要展示的银行流水的行(余额调节单实体)
     *
     * @param vs TableValueSetter
     * @param obj DynamicObject
     * @param reasonMap 原因map
     */
    public void addStatemRow(TableValueSetter vs, DynamicObject obj, Map<Object, String> reasonMap) {
        vs.addRow(new Object[] {obj.get("id"), "cas_bankstatement", obj.getDate("bizdate"),
                obj.getString("description"), obj.getString("settlementtype.name"),
            obj.getString("settlementnumber"), new BigDecimal(obj.getBigDecimal("creditamount").toString()),
            new BigDecimal(obj.getBigDecimal("debitamount").toString()), obj.getDate("ratesdate"), obj.getString("tradenumber"),
            obj.getString("source"), obj.getBigDecimal("balanceamt"), reasonMap.get(obj.get("id")),
            obj.getString("bankdetailno"), obj.getString("oppunit"),obj.getString("oppbank"),obj.getString("oppaccountnumber") });
    }

    /**
     * 添加要展示的银行日记的行(余额调节单实体)
     *
     * @param vs TableValueSetter
     * @param obj DynamicObject
     * @param sourceType 源单类型
     * @param reasonMap 原因map
     * @param sourceNumber 信息集
     * @param resultMap 结果集
     */
    public void addBankRow(TableValueSetter vs, DynamicObject obj, String sourceType, Map<Object, String> reasonMap,SourceNumber sourceNumber,Map<String, List<DynamicObject>> resultMap) {
        vs.addRow(
            new Object[] {obj.get("org"), obj.getDate("bookdate"), obj.getDate("bizdate"),
                obj.getString("description"),
                obj.getString("settlementtype.name"),//结算方式
                obj.getString("settlementnumber"),
                SourceBillTypeEnum.getName(obj.getString("sourcebilltype")),//源单类型
                sourceNumber.getBillno(),//单据编号
                sourceNumber.getVoucherNo(),//凭证编号
                obj.getBigDecimal("debitamount"),
                obj.getBigDecimal("creditamount"), sourceType, obj.getString("id"),
                obj.getDate("pddate"),obj.getDate("avddate"),obj.getDate("preparationdate"),obj.getDate("createtime"),
                obj.getString("source"),obj.getString("cashier.name"),obj.getString("feepayer"),
                reasonMap.get(obj.get("id")),
                obj.getString("oppunit"),
                obj.getString("oppacctnumber"),
                obj.getString("oppbank")
            });
    }

    /**
     * 余额调节分录实体新加字段(用于字段与单据实体映射)
     *
     * @param vs TableValueSetter
     */
    public void addBankField(TableValueSetter vs) {

        vs.addField("bank_org", new Object[0]);
        vs.addField("bank_bookdate", new Object[0]);
        vs.addField("bank_bizdate", new Object[0]);
        vs.addField("bank_description", new Object[0]);
        vs.addField("bank_settletype", new Object[0]);
        vs.addField("bank_settlenumber", new Object[0]);

        vs.addField("bank_billtype", new Object[0]); //源单类型
        vs.addField("bank_billnumber", new Object[0]); //单据编号
        vs.addField("bank_vouchernumber", new Object[0]); //凭证编号

        vs.addField("bank_debitamount", new Object[0]);
        vs.addField("bank_creditamount", new Object[0]);
        vs.addField("banksourceType", new Object[0]);
        vs.addField("bankbillid", new Object[0]);

        vs.addField("pddate",new Object[0]);
        vs.addField("avddate",new Object[0]);
        vs.addField("preparationdate",new Object[0]);
        vs.addField("sysdate",new Object[0]);
        vs.addField("banksource",new Object[0]);
        vs.addField("cashier",new Object[0]);//出纳员
        vs.addField("feepayer",new Object[0]);//手续费承担方
        vs.addField("bank_reason", new Object[0]);
        vs.addField("bankoppunit", new Object[0]);//银行日记账对方单位
        vs.addField("oppacctnumber", new Object[0]);//银行日记账对方账号
        vs.addField("bankoppbank", new Object[0]);//银行日记账对方银行
    }

    /**
     * 配置其他要查询的字段
     * @return
     */
    public Set<String> getVoucherFields() {
        return null;
    }

    /**
     * 获取查询字符串
     * @param sourceType
     * @return
     */
    public String getQueryStr(String sourceType) {
        String str = "id, org,accountbank, currency, creditamount, debitamount,bizdate,description,settlementtype,settlementtype.name,settlementnumber,source";
        if ("cas_bankjournal".equals(sourceType)) {
            return str
                + ",bookdate,sourcebilltype,sourcebillid, sourcebillnumber,pddate,avddate,preparationdate,createtime,cashier.name,feepayer,oppunit,oppacctnumber,oppbank";
        }
        return str
            + ",bankvouvherno,bankdetailno,oppbank,oppaccountnumber,ratesdate,tradenumber,balanceamt, oppunit";
    }

    /**
     * 转为Long类型
     *
     * @param obj Object
     * @return Long
     */
    private Long getLong(Object obj) {
        return Long.valueOf(String.valueOf(obj));
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        if ("bar_refresh".equals(itemKey)) {
            final Long orgId = this.getPk("org");
            Date endDate = (Date)this.getModel().getValue("bizdate");
            Long accountBankId = this.getPk("bankaccount");
            Long currencyId = this.getPk("currency");
            getModel().deleteEntryData("enter_entry");
            getModel().deleteEntryData("bank_entry");

            DynamicObject accountBank = AccountBankHelper.getAccountBankById(accountBankId);
            Long createOrgId = (Long)accountBank.getDynamicObject("createorg").getPkValue();
            DynamicObject initObj = PeriodHelper.getCasInitInfo(createOrgId);

            BalanceCountService balanceSerVice = new BalanceCountService();
            // The shifted cut-off is used for all queries below but is not written back to
            // bizdate.
            endDate = DateUtils.getBeforeDate(endDate, new Date());
            BigDecimal journalbalamt = balanceSerVice.getJournalBalanceByAccount(accountBankId, currencyId, endDate);
            BigDecimal statmntbalamt = balanceSerVice.getStatmBalance(createOrgId, accountBankId, currencyId, endDate);

            List<String> sateIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate,"cas_bankstatement");
            List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate,"cas_bankjournal");
            List<Long> stateIdsNew = new ArrayList<>(sateIds.size());
            if(sateIds.size() > 0){
                sateIds.forEach((o)-> stateIdsNew.add(Long.parseLong(o))); // list<string>转为long
            }
            List<Long> journalIdsNew = new ArrayList<>(journalIds.size());
            if(journalIds.size() > 0){
                journalIds.forEach((o)-> journalIdsNew.add(Long.parseLong(o)));// list<string>转为long
            }

            DynamicObject recInitObject = this.getRecInit(orgId);
            this.adJustAmount(journalbalamt, endDate, "cas_bankstatement",
                new QFilter[] { this.getNoReachQfilter(recInitObject, accountBankId, currencyId, endDate, false) },stateIdsNew);
            this.adJustAmount(statmntbalamt, endDate, "cas_bankjournal",
                new QFilter[] { this.getNoReachQfilter(initObj, accountBankId, currencyId, endDate, true) },journalIdsNew);

            // Refreshed rows are generated data, so the form is marked unchanged afterwards.
            getModel().setDataChanged(false);
        }

        if("bar_save".equals(itemKey) || "bar_submit".equals(itemKey)){
            // Once the bill is saved (page cache "saveed"), submit runs directly. Save, or submit
            // on an unsaved preview, first checks existing bills for the same org, account and
            // currency.
            if("bar_submit".equals(itemKey) && getPageCache().get("saveed") != null) {
                // 提交直接调用提交操作
                this.getView().invokeOperation("submit");
            } else { // 保存操作或未保存时，先执行校验再保存、提交

                // 执行前置校验事件
                Object date = this.getModel().getValue("bizdate");
                String dateStr = DateUtils.formatString((Date)date,"yyyy-MM-dd");
                String balance = this.getBalance();// 返回当日非暂存余额调节表的状态，或启用期间起至当日暂存余额调节表的日期
                // A value longer than one character is read as the date of an earlier saved bill
                // from getBalance, which needs a Yes in confirmCallBack before the operation runs.
                if (!CasHelper.isEmpty(balance) && balance.length() > 1) {
                    this.getView().showConfirm(
                        String.format(ResManager.loadKDString("是否继续操作？此次操作将覆盖%s的余额调节表。", "CheckResultPlugin_9",
                            "fi-cas-formplugin", new Object[0]), balance),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(
                            "bar_save".equals(itemKey) ? "CONFIRM_BALANCE_CALLBACK_SAVE"
                                : "CONFIRM_BALANCE_CALLBACK_SUBMIT", this));
                    return;
                } else if (BillStatusEnum.SUBMIT.getValue().equals(balance)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("生成失败，系统中当日余额调节表已提交。", "CheckResultPlugin_10", "fi-cas-formplugin", new Object[0]));
                    return;
                } else if (BillStatusEnum.AUDIT.getValue().equals(balance)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("生成失败，系统中当日余额调节表已审批。", "CheckResultPlugin_11", "fi-cas-formplugin", new Object[0]));
                    return;
                }

                // Any bill dated after the end of this day blocks the operation, because
                // reconciliation bills must not be inserted behind later ones.
                QFilter dateFilter = new QFilter("bizdate", ">", DateUtils.getDataFormat((Date)date, false));
                boolean exsitLargerDateBalance = QueryServiceHelper.exists("cas_balanceadjust", new QFilter[]{getBaseQfilter(), dateFilter});
                if(exsitLargerDateBalance) {
                    String error = String.format(ResManager.loadKDString("生成失败。系统中已存在%1$s之后的余额调节表，如需继续，请将%2$s之后的余额调节表删除后再进行操作。",
                            "CheckResultPlugin_35", "fi-cas-formplugin",new Object[0]), dateStr, dateStr);
                    this.getView().showTipNotification(error);
                    return;
                }
                // 执行保存或提交操作
                String opKey = ("bar_save".equals(itemKey) ? "save" : "submit");
                OperateOption option = OperateOption.create();
                // The directsubmit option is passed to the invoked operation; confirmCallBack sets
                // the same option after a Yes.
                option.setVariableValue("directsubmit", "1");
                this.getView().invokeOperation(opKey, option);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(false, new String[] { "bar_save" });
            getPageCache().put("saveed","1");
            this.getView().setVisible(true, new String[] { "billstatus", "bar_print" });
        } else if ("submit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(true, new String[] { "billstatus", "bar_audit"});
        }
        else if ("unaudit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(true, new String[] { "btn_submit" });
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        OperateOption option = OperateOption.create();
        if(id.equals("CONFIRM_BALANCE_CALLBACK_SAVE") && MessageBoxResult.Yes.equals(res)) {
            option.setVariableValue("directsubmit", "1");
            this.getView().invokeOperation("save", option);
        }
        if(id.equals("CONFIRM_BALANCE_CALLBACK_SUBMIT") && MessageBoxResult.Yes.equals(res)) {
            option.setVariableValue("directsubmit", "1");
            this.getView().invokeOperation("submit", option);
        }
    }
    /**
     * 获取余额调节表中的状态
     * @return
     */
    public String getBalance(){
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Requires the organisation to have cash init info with a start period, since both are
        // read here without checks.
        DynamicObject initObj = PeriodHelper.getCasInitInfo(org.getLong("id"));
        DynamicObject startperiod = initObj.getDynamicObject("startperiod");
        Date date = (Date)this.getModel().getValue("bizdate");
        //1.当日是否存在非暂存状态的余额调节表
        QFilter filterSubmit = getBaseQfilter().and("bizdate", ">=", DateUtils.getDataFormat(date,true)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date,false))).and("billstatus","!=",BillStatusEnum.SAVE.getValue());
        DynamicObject[] submitBalances = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filterSubmit});
        if(submitBalances != null && submitBalances.length > 0){
            return submitBalances[0].getString("billstatus");
        }
        //2.启用期间开始至当日是否存在暂存状态的余额调节表
        QFilter filter = getBaseQfilter().and("bizdate", ">=", DateUtils.getDataFormat(startperiod.getDate("begindate"),true)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date,false)));
        DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filter});
        if (balances == null || balances.length == 0) {
            return "";
        }

        // Only the first SAVE-status bill is reported, so the confirm message names one date even
        // if several saved bills exist.
        for (DynamicObject balance : balances) {
            if (BillStatusEnum.SAVE.getValue().equals(balance.getString("billstatus"))) {
               return DateUtils.formatString(balance.getDate("bizdate"),"yyyy-MM-dd");
            }
        }
        return "";
    }

    /**
     * Matches bills with the same org, bank account and currency as the form; all three fields
     * must already be set, because their ids are read without null checks.
     */
    private QFilter getBaseQfilter() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject accountBank = (DynamicObject)this.getModel().getValue("bankaccount");
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        QFilter filter = new QFilter("bankaccount", "=", accountBank.getLong("id"));
        return filter.and("org", "=", org.getPkValue()).and("currency", "=", currency.getLong("id"));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
    /**
     * Finds the reconciliation init record for the organisation's current reconciliation period in
     * cas_rec_edc. It returns null when either the period setup or the init record is missing, and
     * getNoReachQfilter then leaves statements without a date bound.
     */
    private DynamicObject getRecInit(Object orgId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[]{orgFilter});
        if (recEdc == null) {
            return null;
        }
        DynamicObject recPeriod = recEdc.getDynamicObject("recperiod");
        if (recPeriod == null) {
            return null;
        }
        QFilter periodFilter = new QFilter("initperiod", "=", recPeriod.getPkValue());
        return BusinessDataServiceHelper.loadSingle("cas_rec_init", "id,isfinishinit", new QFilter[]{orgFilter, periodFilter});
    }
}
