/*
 * Applies a bank payment status report to an agent pay bill (cas_agentpaybill) and then runs
 * follow-up branches. doSyncStatusMainProcess first guards the bill with a conditional update that
 * must hit a row, then sorts the reported detail statuses. Unless a detail is OF, it copies each
 * detail's status, amounts and dates onto the matching entry, recomputes header totals, dates and
 * bank check flags, adjusts the linked bank journals' trace dates and saves the bill.
 * getBranchProcess lists booking, updating a delegated source bill, upstream write-back and a
 * notice message; getBranchProcessAfter lists a sync trigger and automatic refund. The branches
 * read the flags, snapshot map and entry ids that the main process fills, so they only make sense
 * on the same instance after it has run.
 */
package kd.fi.cas.business.ebservice.service.sync.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusDetail;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.journal.AgentPayBookJournalBuilder;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.refund.RefundService;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.message.MessageTemplateEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 代发同步状态服务
 *
 */
public class AgentPayBillSyncStatusService extends AbstractPayBillSyncStatusService {
    /**
     * Shared by the main process and every anonymous branch process below.
     */
    private static Log logger = LogFactory.getLog(AgentPayBillSyncStatusService.class);

    /**
     * Loaded in doSyncStatusMainProcess and replaced by a fresh load in book(), so branches that
     * run after booking see the reloaded bill rather than the in-memory one.
     */
    private DynamicObject agentPayBill;
    /**
     * Set only by updateSrcAgentBillStatus; writeBack uses it as the write-back target for
     * delegated bills and gets null if no source bill was found.
     */
    private DynamicObject srcAgentPayBill;
    
    /**
     * Set while scanning the detail list; when true, the whole entry and header update is skipped.
     */
    private boolean hasOfRecord;
    /**
     * Together with hasFailRecord, decides whether book() and writeBack() do any work.
     */
    private boolean hasSucRecord;
    private boolean hasFailRecord;
    /**
     * Computed in the main process over entries that are not repaid and reused by
     * updateSrcAgentBillStatus to pick the source bill status.
     */
    private boolean allSucRecord;

    /**
     * Id of the bank-side bill from the sync info; sendNoticeMessage sends nothing when it is
     * empty.
     */
    private Long bankBillId;
    /**
     * Entry ids collected for automatic refund; filled only for successful details flagged as
     * renote when bank_auto_refund is on, and consumed by agentBillAutoRenote.
     */
    private Set<Long> renoteEntryIds = new HashSet<>(10);

    /**
     * Maps an entry id to its e_issuccess value before this sync changes it;
     * updateSrcAgentBillStatus refills it with source-entry ids, and writeBack compares it with
     * the saved status to find changes.
     */
    private Map<Long, Boolean> entryStatusMap = new HashMap<>();

    @Override
    protected void doSyncStatusMainProcess(SyncStatusInfo info) {
        // The whole SyncStatusInfo is logged as JSON so the bank's raw report can be traced from
        // the log.
        logger.info("-------执行代发单同步状态主流程: SyncStatusInfo = " + SerializationUtils.toJsonString(info));
        Long agentPayId = info.getPayBillId();
        bankBillId = info.getBankBillId();
        boolean isbitback = info.isBitBack();//驳回标志
        String bitbackopinion = info.getBitbackopinion();//驳回原因

        agentPayBill = BusinessDataServiceHelper.loadSingle(agentPayId, "cas_agentpaybill");
        
        //在更新代发单数据之前，必须保证当前单据的是否提交银企为：是，单据状态为提交
        String sql = "update T_CAS_AgentPayBill set fmodifytime = ? where fid = " + agentPayId + " and FIsCommitBE = ? and fbillstatus = ? ";
        // The update only touches the row when both conditions hold, so the count of changed rows
        // doubles as a state check before any field is written.
        int[] result = DB.executeBatch(DBRouteConst.cas, sql, Collections.singletonList(new Object[] {DateUtils.getCurrentDate(), "1", "E"}));
        // An empty result or zero changed rows means the bill is not in the expected state, so the
        // sync stops with a business exception and nothing below runs.
        if (result.length < 1 || result[0] == 0){
            logger.info("-------执行代发单同步状态主流程失败，代发单是否提交银企为否: SyncStatusInfo = " + SerializationUtils.toJsonString(info));
            throw new KDBizException(ResManager.loadKDString("代发单未提交银企，同步更新代发单状态失败。", "AgentPayBillSyncStatusService_14", "fi-cas-business", new Object[0]));
        }

        // Only flags which status kinds occur; a detail with any other status sets none of the
        // three flags.
        for(SyncStatusDetail detail : info.getDetailList()) {
            String bankPayStatus =  detail.getBankEntryPayStatus();
            if(BeBillStatusEnum.OF.getValue().equals(bankPayStatus)) {
                hasOfRecord = true;
            } else if(BeBillStatusEnum.TS.getValue().equals(bankPayStatus)) {
                hasSucRecord = true;
            } else if(BeBillStatusEnum.TF.getValue().equals(bankPayStatus)) {
                hasFailRecord = true;
            }
        }

        logger.info(String.format("===代发单更新状态(hasOfRecord):%s===", hasOfRecord));
        // With any OF detail the bill is left untouched; the branch processes still run and use
        // hasSucRecord and hasFailRecord as set above.
        if(!hasOfRecord) {
            DynamicObjectCollection entries = agentPayBill.getDynamicObjectCollection("entry");

            // The snapshot must be taken before the loop below overwrites e_issuccess, because the
            // pay-time logic and writeBack both need the status from before this sync.
            for (DynamicObject entry : entries){//记录原始状态
                entryStatusMap.put( entry.getLong("id") , entry.getBoolean("e_issuccess"));
            }

            //是否多币别
            boolean isDifCurrency = agentPayBill.getBoolean("isdiffcur");
            String bankcheckflag = "";
            boolean checkflag = Boolean.FALSE;
            Date  currentDate = DateUtils.getCurrentDate();
            String oldbankagentstatus = agentPayBill.getString("bankagentpaystatus");
            StringBuilder bankCheckFlagSb = new StringBuilder();
            List<String> bankCheckFlagList = new ArrayList<>(10);

            final long orgId = agentPayBill.getDynamicObject("org").getLong("id");
            // Organisation-level switch that lets successful renote details be queued for
            // automatic refund.
            boolean bankAutoRefund = SystemParameterHelper.getParameterBoolean(orgId, "bank_auto_refund");
            boolean existEntrySuccess = Boolean.FALSE;

            //是否同步银行流水日期
            boolean isSyncBookDate = SystemParameterHelper.getParameterBoolean(orgId, "cs1052");
            DynamicObject cashInit = InitCashHelper.getCashInitByOrg(orgId);
            List<Long> orgIds = new ArrayList<>(10);
            orgIds.add(orgId);
            // Parameter map handed to BookDateHelper for each entry's book date.
            Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIds, "cs105");

            // Each detail is matched to its entry by primary key with a nested scan; a detail
            // whose entry id matches no entry is ignored.
            for(SyncStatusDetail detail : info.getDetailList()) {
                Long entryId = detail.getPayBillEntryId();//代发单分录ID
                for (DynamicObject entry : entries){
                    if(entry.getPkValue().equals(entryId)){
                        //支付状态
                        Object state = detail.getBankEntryPayStatus();
                        //失败返回的信息
                        String returnMsg = detail.getEbStatusMsg();
                        //转换率
                        String exchangeRateStr = detail.getExchangeRate();
                        //实际收款金额
                        String actualAmountStr = detail.getActualAmount();
                        //银行同步状态
                        boolean isSuccess = BeBillStatusEnum.TS.getValue().equals(state);
                        // Latches to true after the first successful detail, so the
                        // afterpaytrigger operation runs once for the bill and not once per entry.
                        if (!existEntrySuccess) {
                            existEntrySuccess = isSuccess;
                        }
                        logger.info("状态："+state+",oldbankagentstatus:"+oldbankagentstatus);

                        if (isSuccess){
                            bankcheckflag = detail.getBankDetailSeqId();
                            // Blank and repeated bank serial numbers are left out of the list.
                            if(bankcheckflag != null && bankcheckflag.trim().length() > 0 && !bankCheckFlagList.contains(bankcheckflag)) {
                                bankCheckFlagList.add(bankcheckflag);
                            }
                            if(!checkflag && bankcheckflag != null && bankcheckflag.trim().length() > 0){
                                checkflag = Boolean.TRUE;
                            }

                            //参数:自动退票
                            if (bankAutoRefund && detail.isRenote()) {
                                renoteEntryIds.add(entryId);
                            }
                        }
                        //汇率和实际收款金额
                        if( isDifCurrency && StringUtils.isNotEmpty(exchangeRateStr) && StringUtils.isNotEmpty(actualAmountStr)){
                            BigDecimal exchangeRate = new BigDecimal(exchangeRateStr);//汇率
                            BigDecimal actualAmount = new BigDecimal(actualAmountStr);//实际收款金额
                            String encryptAmt = entry.getString("e_encryptamount");
                            BigDecimal amt = AgentPayBillHelper.decodeAmount(encryptAmt);
                            BigDecimal dpAmt = amt.multiply(exchangeRate);
                            entry.set("e_fee",actualAmount.add(dpAmt.negate()));
                            entry.set("e_dpamt",actualAmount);
                            entry.set("e_dplocalamt",actualAmount.multiply(agentPayBill.getBigDecimal("dpexchangerate")));
                            // The header agreed rate takes the rate of the last matching detail
                            // that carries one, and is later used to compute the header dpamt.
                            agentPayBill.set("agreedrate",exchangeRate);
                        }

                        if (!isSuccess){
                            // A detail that is not successful clears its entry's fee and pay time,
                            // so those entries add nothing to the totals below.
                            entry.set("e_fee", BigDecimal.ZERO);
                            entry.set("e_paytime", null);
                        } else {
                            //仅在分录原状态为未成功时赋值交易时间
                            if (!entryStatusMap.get(entryId)){
                                //代发单支付状态为成功时，如果交易时间为空，默认赋值为银行交易流水的交易时间；
                                //如果银行交易流水的交易时间也为空，则赋值为当前系统时间
                                Date eBankPayDate = detail.getPayDate();
                                Date eActDate = entry.getDate("e_acttradedate");
                                // Priority for the pay time: the entry's own actual trade date,
                                // then the bank pay date, then the current date; the last two also
                                // fill the trade date.
                                if(eActDate != null) {
                                    entry.set("e_paytime", eActDate);
                                } else if(eBankPayDate != null && eActDate == null) {
                                    entry.set("e_paytime", eBankPayDate);
                                    entry.set("e_acttradedate", eBankPayDate);
                                } else {
                                    entry.set("e_paytime", currentDate);
                                    entry.set("e_acttradedate",currentDate);
                                }
                                //同步银行流水日期
                                if (isSyncBookDate){
                                    // Runs after e_paytime is set because the book date is derived
                                    // from it.
                                    BookDateHelper.payBookDateForEntry(cashInit,entry,entry.getDate("e_paytime"),orgParamMap,orgId);
                                }

                            }

                        }

                        //表体回单状态
                        entry.set("e_issuccess",isSuccess);
                        //表体日志
                        entry.set("bankreturnmsg",returnMsg);
                        //表体银行流水号
                        if (detail.getBankDetailSeqId() != null && detail.getBankDetailSeqId().trim().length() > 0){
                            entry.set("e_bankcheckflag",detail.getBankDetailSeqId());
                        }
                        // Clears the entry's bank serial number whenever this detail is not TS, so
                        // a failed entry holds no serial number.
                        if (!BeBillStatusEnum.TS.getValue().equals(state)) {
                            entry.set("e_bankcheckflag", null);
                        }
                    }
                }
            }

            if (existEntrySuccess) {
                // Runs before totals are computed and before the bill is saved, so the operation
                // sees the entries as updated in memory.
                OperateServiceHelper.execOperate("afterpaytrigger", agentPayBill.getDataEntityType().getName(),
                        new DynamicObject[]{agentPayBill}, OperateOption.create());
            }

            //计算代发单支付成功的总金额、手续费
            BigDecimal sucAmt = BigDecimal.ZERO;
            BigDecimal feeAmt = BigDecimal.ZERO;
            Date tipPayDate = null, tipActTradeDate = null;
            int sucCnt = 0;
            // Totals cover every entry now marked successful, including entries that succeeded in
            // earlier syncs, not only the details in this report.
            for(DynamicObject entry : entries) {
                boolean issuccess = entry.getBoolean("e_issuccess");
                if(issuccess) {
                    String encryptAmt = entry.getString("e_encryptamount");
                    BigDecimal amt = AgentPayBillHelper.decodeAmount(encryptAmt);
                    sucAmt = sucAmt.add(amt);
                    feeAmt = feeAmt.add(entry.getBigDecimal("e_fee"));
                    // Serial numbers are joined with a trailing comma, such as "A,B,", which is
                    // stripped before the header is set.
                    ++sucCnt;
                    String entryBankCheckFlag = entry.getString("e_bankcheckflag");
                    if( EmptyUtil.isNoEmpty(entryBankCheckFlag) ) {
                        bankCheckFlagSb.append(entryBankCheckFlag);
                        bankCheckFlagSb.append(',');
                    }
                    Date payDate = entry.getDate("e_paytime");
                    Date actTradeDate = entry.getDate("e_acttradedate");
                    // Keeps the latest pay time; for successful entries paid on day 1 and day 3
                    // the header gets day 3, and a null value is taken only while nothing has been
                    // found yet.
                    if (tipPayDate == null || (payDate != null && tipPayDate.getTime() < payDate.getTime())) {
                        tipPayDate = payDate;
                    }

                    if (tipActTradeDate == null || (actTradeDate != null && tipActTradeDate.getTime() < actTradeDate.getTime())) {
                        tipActTradeDate = actTradeDate;
                    }
                }
            }
            // Header dates change only when some successful entry carries a date, so a sync with
            // no successes keeps the old header dates.
            if (tipPayDate != null) {
                agentPayBill.set("paytime", tipPayDate);
            }
            if (tipActTradeDate != null) {
                agentPayBill.set("acttradedate", tipActTradeDate);
            }

            //同步银行流水日期
            if (isSyncBookDate){
                // The header book date follows the header pay time chosen just above.
                BookDateHelper.payBookDate(cashInit,agentPayBill,agentPayBill.getDate("paytime"));
            }

            //判断是否全部支付成功（排除重付的数据）
            allSucRecord = entries.stream().filter(dy -> !dy.getBoolean("e_isrepaid")).allMatch(dy -> dy.getBoolean("e_issuccess"));
            agentPayBill.set("actpayamount", sucAmt);
            agentPayBill.set("actcount", sucCnt);
            logger.info(String.format("===代发单更新状态(hasSucRecord):%s===", hasSucRecord) + 
                    String.format("===代发单更新状态(hasFailRecord):%s===", hasFailRecord) + 
                    String.format("===代发单更新状态(allSucRecord):%s===", allSucRecord));
            // For multi-currency bills the header dpamt is the successful total times the agreed
            // rate, for example 1,000 at 7 gives 7,000, and the header fee is the sum of entry
            // fees.
            if( isDifCurrency ){
                BigDecimal agreedRate = agentPayBill.getBigDecimal("agreedrate");
                BigDecimal dpAmt = sucAmt.multiply(agreedRate);
                this.agentPayBill.set("dpamt", dpAmt);
                this.agentPayBill.set("fee", feeAmt);
            }

            if (allSucRecord) {
                this.agentPayBill.set("billstatus", BillStatusEnum.PAY.getValue());

                // Header dates are reset only when the bill was not already TS, so a repeated
                // success report keeps the dates it had.
                if(CasHelper.isEmpty(oldbankagentstatus) || !BeBillStatusEnum.TS.getValue().equals(oldbankagentstatus)){
                    //代发单交易成功时，交易日期为空，则将当前日期赋值为交易日期
                    if(tipPayDate != null) {
                        this.agentPayBill.set("paytime", tipPayDate);
                    } else {
                        this.agentPayBill.set("paytime", currentDate);
                    }
                    //实际交易日期=银企当前日期
                    if (tipActTradeDate != null) {
                        this.agentPayBill.set("acttradedate", tipActTradeDate);
                    } else {
                        this.agentPayBill.set("acttradedate", currentDate);
                    }

                    //同步银行流水日期
                    if (isSyncBookDate){
                        BookDateHelper.payBookDate(cashInit,agentPayBill,agentPayBill.getDate("paytime"));
                    }

                }
                // When the previous status was TF or NC, currentDate is set to null, which clears
                // the header trade date and also makes the journal loop below set tracedate to
                // null.
                if( CasHelper.isNotEmpty(oldbankagentstatus) && (BeBillStatusEnum.TF.getValue().equals(oldbankagentstatus) ||  BeBillStatusEnum.NC.getValue().equals(oldbankagentstatus))){
                    currentDate = null;
                    //实际交易日期设置为空
                    this.agentPayBill.set("acttradedate", null);
                }else{
                    // Otherwise successful-or-not entries still missing a pay time get the current
                    // date.
                    for(DynamicObject entry : entries) {
                        if (CasHelper.isEmpty(entry.getDate("e_paytime"))) {
                            entry.set("e_paytime", currentDate);
                        }
                    }
                }

                //代发单交易时，修改流水交易日期
                Long pkValue = (Long)this.agentPayBill.getPkValue();
                // Only the fields listed are loaded; bank journals whose sourcebillid is this bill
                // get the trace date and are saved straight away, separately from the bill.
                DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal", "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,creditamount,sourcebillid,tracedate", new QFilter[]{new QFilter("sourcebillid", "=", pkValue)});
                for (DynamicObject bankjournal : bankjournals) {
                    bankjournal.set("tracedate", currentDate);
                }
                SaveServiceHelper.save(bankjournals);
            } else {
                // A partly paid bill stays in the in-progress status, and both its trade date and
                // the linked journals' trace dates are cleared.
                this.agentPayBill.set("billstatus", BillStatusEnum.BEING.getValue());
                //代发单部分交易成功时，实际交易日期清空
                this.agentPayBill.set("acttradedate", null);
                
                //代发单交易时，修改流水交易日期
                Long pkValue = (Long)this.agentPayBill.getPkValue();
                DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal", "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,creditamount,sourcebillid,tracedate", new QFilter[]{new QFilter("sourcebillid", "=", pkValue)});
                for (DynamicObject bankjournal : bankjournals) {
                    bankjournal.set("tracedate", null);
                }
                SaveServiceHelper.save(bankjournals);
            }

            //更新字段
            this.agentPayBill.set("bankagentpaystatus", info.getBankPayStatus());
            if(bankCheckFlagSb.length() > 0) {
                String subFlag = bankCheckFlagSb.toString();
                logger.info("==AgentPayBillSyncStatusService==bankCheckFlagSb: before dealing with:{}", subFlag);
                // Strips the trailing comma added in the totals loop, turning "A,B," into "A,B".
                if(subFlag.lastIndexOf(",") > 0) {
                    subFlag = subFlag.substring(0, bankCheckFlagSb.lastIndexOf(","));
                }
                //单据中冗余同步的的银行流水号
                DynamicObjectCollection bankCheckEntity = this.agentPayBill.getDynamicObjectCollection("bankcheckentity");
                // Each non-empty serial number is added as a row of bankcheckentity, a redundant
                // copy of the flags on the bill.
                String[] split = subFlag.split(",");
                for (String value : split) {
                    if (!EmptyUtil.isEmpty(value)) {
                        if (!bankCheckEntity.contains(value)) {
                            DynamicObject entryEntity = bankCheckEntity.addNew();
                            entryEntity.set("ebankcheckflag", value);
                        }
                    }
                }

                // bankcheckflag holds the value from CasHelper.subFlag, while bankcheckflag_tag
                // keeps the full joined string.
                this.agentPayBill.set("bankcheckflag", CasHelper.subFlag(subFlag));
                this.agentPayBill.set("bankcheckflag_tag", subFlag);
            }

            // Runs after the block above, so a report that is not TS overall clears the flags and
            // the redundant rows even if some entries succeeded.
            if (!BeBillStatusEnum.TS.getValue().equals(info.getBankPayStatus())){
                this.agentPayBill.set("bankcheckflag", null);
                this.agentPayBill.set("bankcheckflag_tag", null);
                //清空冗余的银行流水号
                DynamicObjectCollection bankCheckEntity = this.agentPayBill.getDynamicObjectCollection("bankcheckentity");
                bankCheckEntity.clear();
            }

            // The rejection flag and reason from the report are stored as given, whatever the
            // payment outcome.
            agentPayBill.set("isrepulsed",isbitback);
            agentPayBill.set("repulsedreason",bitbackopinion);
            logger.info("isrepulsed 是："+isbitback+";repulsedreason 是："+bitbackopinion+"");
            DynamicObject[] saveAgentBills = {agentPayBill};
            // The refund amount fields are set on the bill just before the single save that
            // persists every change made above.
            RefundHelper.setSomeRefundAmtFields(saveAgentBills, "cas_agentpaybill");
            SaveServiceHelper.save(saveAgentBills);
        }
    }

    @Override
    protected List<IBranchProcess> getBranchProcess() {
        // The list order places updateSrcAgentBillStatus before writeBack, which relies on the
        // srcAgentPayBill and entryStatusMap it sets for delegated bills.
        return Arrays.asList(
                book(),
                updateSrcAgentBillStatus(),
                writeBack(),
                sendNoticeMessage());
    }

    private IBranchProcess book() {
        return new IBranchProcess() {

            @Override
            public String doBranchProcessWithoutException() {
                logger.info(String.format("===代发单登日记账信息：%s===", SerializationUtils.toJsonString(agentPayBill)));
                // Booking happens only when the report had a TS or TF detail.
                if(hasSucRecord || hasFailRecord) {
                    // The bill is reloaded so booking works on the saved state, and the field now
                    // points at the reloaded object for every later branch.
                    agentPayBill = BusinessDataServiceHelper.loadSingle(agentPayBill.getPkValue(), agentPayBill.getDataEntityType().getName());
                    JournalServiceAdapter bookService = new JournalServiceAdapter();
                    // An existing booking is validated and cancelled first, so each sync rebooks
                    // the bill instead of adding a second set of journal entries.
                    if (bookService.hasBooked(agentPayBill)) {
                        bookService.validateCancelBook(agentPayBill);
                        bookService.cancelBook(agentPayBill);
                    }
                    logger.info("===代发开始登日记账");
                    // 解密金额
                    AgentPayBillHelper.decodeAmount(agentPayBill);
                    // Amounts are decoded before validation and booking because the journal
                    // builder works on the plain amounts.
                    bookService.validateBook(new AgentPayBookJournalBuilder(), agentPayBill);
                    bookService.book(agentPayBill);
                    //保存银行交易流水号
                    AgentPayBillHelper.saveBankCheckFlag(agentPayBill);
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("代发单登账", "AgentPayBillSyncStatusService_6", "fi-cas-business", new Object[0]);
            }
        };
    }

    private IBranchProcess updateSrcAgentBillStatus() {
        return new IBranchProcess() {

            @Override
            public String doBranchProcessWithoutException() {
                // Only delegated pushed bills have a source agent pay bill to update; for others
                // this branch does nothing.
                if (AgentPayBillHelper.isDelegPush(agentPayBill)) {
                    Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill((Long) agentPayBill.get("id"), "cas_agentpaybill", "cas_agentpaybill");
                    for (Long id : setLongs) {
                        srcAgentPayBill = BusinessDataServiceHelper.loadSingle(id,agentPayBill.getDynamicObjectType());
                    }
                    // The source bill used below is the one whose billno equals this bill's
                    // sourcebillnumber; if none is found the branch does nothing.
                    srcAgentPayBill = BusinessDataServiceHelper.loadSingle("cas_agentpaybill",new QFilter[]{new QFilter("billno", "=", agentPayBill.get("sourcebillnumber"))});
                    logger.info(String.format("===代发单更新状态(hasOfRecord):%s===", hasOfRecord));
                    if(srcAgentPayBill != null) {
                        logger.info(String.format("===代发单更新源单状态：%s===", SerializationUtils.toJsonString(srcAgentPayBill)));
                        //更新源单的分录信息
                        entryStatusMap.clear();
                        DynamicObjectCollection entries = agentPayBill.getDynamicObjectCollection("entry");
                        DynamicObjectCollection srcEntries = srcAgentPayBill.getDynamicObjectCollection("entry");
                        for (DynamicObject entry: entries) {
                            for (DynamicObject srcEntry : srcEntries) {
                                // Source entries are matched through each entry's sourceentryid;
                                // source entries with no match keep their values and get no map
                                // entry.
                                if(srcEntry.getLong("id") == entry.getLong("sourceentryid")) {
                                    entryStatusMap.put(srcEntry.getLong("id") , srcEntry.getBoolean("e_issuccess"));
                                    srcEntry.set("e_issuccess", entry.getString("e_issuccess"));
                                    srcEntry.set("bankreturnmsg", entry.getString("bankreturnmsg"));
                                    srcEntry.set("e_bankcheckflag", entry.getString("e_bankcheckflag"));
                                    srcEntry.set("e_paytime", entry.getDate("e_paytime"));
                                }
                            }
                        }

                        //计算写回源单的实付金金额与实付笔数
                        BigDecimal actPayAmount = BigDecimal.ZERO;
                        int actCount = 0;
                        // Unlike the main process, this sums the plain e_amount of successful
                        // source entries and skips null amounts; the count includes every
                        // successful entry.
                        for (DynamicObject srcEntry: srcEntries) {
                            if(srcEntry.getBoolean("e_issuccess")) {
                                if (srcEntry.getBigDecimal("e_amount") != null) {
                                    actPayAmount = actPayAmount.add(srcEntry.getBigDecimal("e_amount"));
                                }
                                ++actCount;
                            }
                        }
                        srcAgentPayBill.set("actpayamount", actPayAmount);
                        srcAgentPayBill.set("actcount", actCount);

                        // The source status follows allSucRecord from this bill, not the source
                        // bill's own entries.
                        if (allSucRecord) {
                            srcAgentPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
                        } else {
                            srcAgentPayBill.set("billstatus", BillStatusEnum.BEING.getValue());
                        }

                        //更新源单的银企状态
                        srcAgentPayBill.set("bankagentpaystatus", agentPayBill.getString("bankagentpaystatus"));
                        srcAgentPayBill.set("bankcheckflag", CasHelper.subFlag(agentPayBill.getString("bankcheckflag")) );
                        srcAgentPayBill.set("bankcheckflag_tag", agentPayBill.getString("bankcheckflag_tag") );
                        srcAgentPayBill.set("paytime", agentPayBill.getDate("paytime"));
                        SaveServiceHelper.save(new DynamicObject[] { srcAgentPayBill });
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("更新委托代发单", "AgentPayBillSyncStatusService_7", "fi-cas-business", new Object[0]);
            }
        };
    }

    private IBranchProcess writeBack() {
        return new IBranchProcess() {

            @Override
            public String doBranchProcessWithoutException() {
                DynamicObject writeBackAgentPayBill = null;
                // With no TS or TF detail there is no target and the branch returns without work.
                if(hasSucRecord || hasFailRecord ) {
                    // Delegated bills write back through their source bill, which may be null if
                    // updateSrcAgentBillStatus found none.
                    if( AgentPayBillHelper.isDelegPush(agentPayBill) ) {
                        writeBackAgentPayBill = srcAgentPayBill;
                    }else{
                        writeBackAgentPayBill = agentPayBill;
                    }
                }

                // Write-back needs an upstream bill type; bills without sourcebilltype are
                // skipped.
                if( writeBackAgentPayBill!=null && !CasHelper.isEmpty(writeBackAgentPayBill.getString("sourcebilltype")) ){
                    DynamicObjectCollection entries = writeBackAgentPayBill.getDynamicObjectCollection("entry");
                    List<Long> payEntryPks = new ArrayList<>(entries.size());
                    List<Long> cancelPayEntryPks = new ArrayList<>(entries.size());
                    for (DynamicObject entry: entries){
                        Long entryId = entry.getLong("id");
                        // Entries with no recorded prior status, such as entries never matched to
                        // a detail or source entry, are skipped.
                        Boolean preStatus = entryStatusMap.get(entryId);
                        if (preStatus == null) {
                            continue;
                        }
                        boolean isSuccess = entry.getBoolean("e_issuccess");
                        // Only changes count: false to true queues a pay write-back and true to
                        // false queues a cancel; with A going from false to true, B from true to
                        // false and C unchanged, only A and B are queued.
                        if (!preStatus && isSuccess) {
                            payEntryPks.add(entryId);
                        } else if (preStatus && !isSuccess) {
                            cancelPayEntryPks.add(entryId);
                        }
                    }
                    // At most two realtime tasks are queued, one per direction, each carrying its
                    // list of entry ids under entryPks.
                    if (!payEntryPks.isEmpty()) {
                        Map<String, Object> params = new HashMap<>(2);
                        params.put("entryPks", payEntryPks);
                        WriteBackTaskHelper.addRealtimeTask(writeBackAgentPayBill, writeBackAgentPayBill.getString("sourcebilltype"), WriteBackOperateEnum.PAY,
                                AgentWriteBackConsumer.class, params);
                    }
                    if (!cancelPayEntryPks.isEmpty()) {
                        Map<String, Object> params = new HashMap<>(2);
                        params.put("entryPks", cancelPayEntryPks);
                        WriteBackTaskHelper.addRealtimeTask(writeBackAgentPayBill, writeBackAgentPayBill.getString("sourcebilltype"), WriteBackOperateEnum.CANCELPAY,
                                AgentWriteBackConsumer.class, params);
                    }

                    return null;
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("反写上游单据", "AgentPayBillSyncStatusService_8", "fi-cas-business", new Object[0]);
            }
        };
    }

    private IBranchProcess sendNoticeMessage() {
        return new IBranchProcess() {

            @Override
            public String doBranchProcessWithoutException() {
                // The message work runs in its own new transaction, and any exception is logged in
                // the catch below so a notice failure does not end the sync.
                try (TXHandle h = TX.requiresNew()) {
                    DynamicObject cashier = agentPayBill.getDynamicObject("cashier");
                    // A notice needs both a cashier on the bill and a bank bill id to look up.
                    if(EmptyUtil.isNoEmpty(cashier) && EmptyUtil.isNoEmpty(bankBillId)) {
                        QFilter qFilter = new QFilter("id", "=", bankBillId);
                        DynamicObject detail = BusinessDataServiceHelper.loadSingle("bei_bankagentpay", "id,paystate,billno",  new QFilter[]{qFilter});
                        if (detail != null) {
                            String payState = detail.getString("paystate");
                            // Only the TF, NC and PS pay states lead to a notice; other states
                            // send nothing.
                            if (BeBillStatusEnum.TF.getValue().equals(payState) ||
                                    BeBillStatusEnum.NC.getValue().equals(payState) ||
                                    "PS".equals(payState)) {
                                String opKey = "";
                                if (BeBillStatusEnum.TF.getValue().equals(payState)) {
                                    opKey = "tf_notice";
                                } else if (BeBillStatusEnum.NC.getValue().equals(payState)) {
                                    opKey = "nc_notice";
                                } else if ("PS".equals(payState)) {
                                    opKey = "ps_notice";
                                }

                                // When the bank bill entity defines the matching notice operation,
                                // that operation is run instead of building a message here.
                                List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate("bei_bankagentpay");
                                boolean hasNoticeOp = false;
                                if (EmptyUtil.isNoEmpty(ops)) {
                                    for (Map<String, Object> op : ops) {
                                        if (op.get("key").equals(opKey)) {
                                            hasNoticeOp = true;
                                            break;
                                        }
                                    }
                                }

                                if (hasNoticeOp) {
                                    OperationResult op = OperateServiceHelper.execOperate(opKey, "bei_bankagentpay", new Object[]{bankBillId}, OperateOption.create());
                                    logger.info("execOperate opkey:{}, opResult:{}", opKey, op.isSuccess());
                                } else {
                                    // Fallback message to the cashier, using a template chosen by
                                    // the same pay state and linking to the bank bill form.
                                    MessageInfo message = new MessageInfo();
                                    message.setEntityNumber("bei_bankagentpay");
                                    message.setMessageTag(new LocaleString(ResManager.loadKDString("银企支付结果", "PayBillSyncStatusService_0", "fi-cas-business", new Object[0])));
                                    String templateNumber = "";
                                    if (BeBillStatusEnum.TF.getValue().equals(payState)) {
                                        templateNumber = MessageTemplateEnum.BEI_BANKAGENTPAY_PAYFAIL.getValue();
                                    } else if (BeBillStatusEnum.NC.getValue().equals(payState)) {
                                        templateNumber = MessageTemplateEnum.BEI_BANKAGENTPAY_NOTCONFIRM.getValue();
                                    } else if ("PS".equals(payState)) {
                                        templateNumber = MessageTemplateEnum.BEI_BANKAGENTPAY_PARTPAYFAIL.getValue();
                                    }
                                    message.setTemplateNumber(templateNumber);
                                    message.setUserIds(Collections.singletonList(cashier.getLong("id")));
                                    message.setBizDataId(bankBillId);
                                    message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankagentpay&pkId="
                                        + bankBillId);
                                    MessageCenterServiceHelper.sendMessage(message);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(String.format(ResManager.loadKDString("银行代发单（%1$s）发送消息失败。", "AgentPayBillSyncStatusService_5", "fi-cas-business", new Object[0]), bankBillId) + ExceptionUtils.getExceptionStackTraceMessage(e));
                }

                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("交易失败发送消息", "AgentPayBillSyncStatusService_9", "fi-cas-business", new Object[0]);
            }
            
        };
    }

    @Override
    protected List<IBranchProcess> getBranchProcessAfter() {
        // These run after the branches from getBranchProcess, in the order listed.
        return Stream
                .of(
                        writeBackOther(), agentBillAutoRenote()
                )
                .collect(Collectors.toList());
    }

    /**
     * 反写集成云下推单据
     * @return
     */
    private IBranchProcess writeBackOther() {

        return new IBranchProcess() {

            @Override
            public String doBranchProcessWithoutException() {
                // Runs the synctrigger operation on the bill held in agentPayBill, which is the
                // reloaded copy if book() ran.
                OperateServiceHelper.execOperate("synctrigger", agentPayBill.getDataEntityType().getName(),
                        new DynamicObject[]{agentPayBill}, OperateOption.create());
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("反写集成云下推单据", "AgentPayBillSyncStatusService_10", "fi-cas-business", new Object[0]);
            }
        };
    }

    /**
     * 代发单自动退票
     * @return
     */
    private IBranchProcess agentBillAutoRenote() {

        return new IBranchProcess() {

            @Override
            public String doBranchProcessWithoutException() {
                // With no collected entries no refund is started; otherwise
                // RefundService.autoRenote gets the bill id and every collected entry id at once.
                if (!renoteEntryIds.isEmpty()) {
                    RefundService refundService = new RefundService();
                    refundService.autoRenote((Long) agentPayBill.getPkValue(),
                            "cas_agentpaybill", renoteEntryIds);
                }
                return "";
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("代发单同步状态自动退票。", "AgentPayBillSyncStatusService_15", "fi-cas-business", new Object[0]);
            }
        };
    }
}
