/*
 * Applies a payment result, either entered offline or reported by the bank, to an agent-pay bill
 * and carries it through to journal booking, saving and source write-back. updateAcutalPayInfo is
 * the entry point: it calls updateAgentPayBill, which fills in status and per-row success through
 * updateBillPayInfo. It then decides on booking with isNeedBookJournal and bookJournal, saves the
 * bill and queues the write-back. The remaining methods supply field lists for loading the bill
 * and load the agent-pay bills that given agent-pay bills were generated from.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.AgentPayBookJournalBuilder;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.pojo.PayEntryStatusInfo;
import kd.fi.cas.business.pojo.PayStatusInfo;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 付款代发单帮助类，用于主动付款和被动付款时使用
 */
public class AgentPayServiceHelper {

    /**
     * @Description 处理代发银行流水的付款状态
     */
    public static void updateAcutalPayInfo(final PayStatusInfo payStatus, final DynamicObject agentPayBill) {
        // Status fields are filled in first because the PAY check, the booking decision and the
        // entry success flags all read what this call writes.
        updateAgentPayBill(payStatus, agentPayBill);
        // Reads billstatus after the update, so it is PAY when this call set it (offline mode or
        // bank status TS/TF) and also when the bill already held PAY; a non-final bank status
        // leaves it unchanged.
        if (BillStatusEnum.PAY.getValue().equals(agentPayBill.getString("billstatus"))) {
            if (isNeedBookJournal(agentPayBill)) {
                bookJournal(agentPayBill);
            }
            // Booking runs before the save and write-back only after it, so the write-back task is
            // added for a bill already stored as paid.
            SaveServiceHelper.save(new DynamicObject[] { agentPayBill });
            if (payStatus.isNeedWriteback()) {
                writeBack(agentPayBill);
            }
        } else {
            // Bills that are not paid are still saved, so the bank status and check flags written
            // above are kept.
            SaveServiceHelper.save(new DynamicObject[] { agentPayBill });
        }
    }

    /**
     * @Description 填充单据的支付信息
     */
    public static void updateAgentPayBill(final PayStatusInfo payStatus, final DynamicObject agentPayBill) {

        // In offline mode the current user becomes the cashier and the bill is marked paid at
        // once; no bank status or check flag is touched.
        if (PayStatusInfo.PayMode.OffLine == payStatus.getPayMode()) {
            agentPayBill.set("cashier", Long.valueOf(RequestContext.get().getUserId()));
            updateBillPayInfo(agentPayBill, payStatus.getEntryStatus());
        } else {
            final BeBillStatusEnum bankAgentStatus = payStatus.getBankBillStatus();
            // Both TS and TF lead to updateBillPayInfo, so the bill is set to PAY either way;
            // which rows succeeded is left to the per-entry flags.
            if (BeBillStatusEnum.TS == bankAgentStatus || BeBillStatusEnum.TF == bankAgentStatus) { // 终态反写一些信息
                if (PayStatusInfo.PayMode.BeSync == payStatus.getPayMode()) {
                    agentPayBill.set("batchseqid", payStatus.getBatchSeq());
                }

                updateBillPayInfo(agentPayBill, payStatus.getEntryStatus());
            }
            // Set for every bank result, final or not, so intermediate statuses are recorded while
            // billstatus stays as it was.
            agentPayBill.set("bankagentpaystatus", bankAgentStatus.getValue());
            if (PayStatusInfo.PayMode.BeSync == payStatus.getPayMode()) {
                // Only BeSync results carry a check flag: the full value goes to bankcheckflag_tag
                // and the CasHelper.subFlag form goes to bankcheckflag.
                agentPayBill.set("bankcheckflag", CasHelper.subFlag(payStatus.getBankCheckFlag()));
                agentPayBill.set("bankcheckflag_tag", payStatus.getBankCheckFlag());
            }
        }
    }

    /**
     * @Description 更新单据 支付成功 的信息
     */
    private static void updateBillPayInfo(final DynamicObject agentPayBill, final List<PayEntryStatusInfo> entryStatus) {
        // Paytime is the server clock at the moment the result is applied, not a time taken from
        // the status info.
        agentPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
        agentPayBill.set("paytime", new Date());

        BigDecimal actPayAmount = BigDecimal.ZERO;  // 实付金额
        int actPayCount = 0;    // 实付笔数
        final DynamicObjectCollection agentEntry = agentPayBill.getDynamicObjectCollection("entry");
        // Each row is matched to its status by entry id. If two statuses share one id, the later
        // one wins; a row with no status keeps its stored e_issuccess and is still counted by it.
        for (final DynamicObject agentRow : agentEntry) {
            for (final PayEntryStatusInfo rowStatus : entryStatus) {
                if (rowStatus.getEntryId() == agentRow.getLong("id")) {
                    agentRow.set("e_issuccess", rowStatus.isSuccess());
                    agentRow.set("bankreturnmsg", rowStatus.getBankReturnMsg());
                    agentRow.set("e_isrefund", rowStatus.isRefund());
                }
            }

            // Totals cover successful rows only; for example, rows of 100, 200 and 50 with success
            // true, false, true give actpayamount 150 and actcount 2.
            if (agentRow.getBoolean("e_issuccess")) {
                actPayAmount = actPayAmount.add(agentRow.getBigDecimal("e_amount"));
                ++actPayCount;
            }
        }

        agentPayBill.set("actpayamount", actPayAmount); // 设置付款成功的金额
        agentPayBill.set("actcount", actPayCount); // 设置付款成功的数量
    }

    /**
     * @Description 是否需要记账 需要考虑打开银行记账设置时是否用结算方式进行控制
     */
    public static boolean isNeedBookJournal(final DynamicObject agentPayBill) {
        final DynamicObject settleType = (DynamicObject)agentPayBill.get("settletype");
        final long orgId = DynamicObjectHelper.getPk(agentPayBill, "org");
        // When the org considers the bill's own booking setting and a settlement type is set, the
        // answer comes from bookBySettleType alone and row results are not checked.
        if (CasBankJournalHelper.considerBillBookJournal(orgId) && EmptyUtil.isNoEmpty(settleType)) {
            final String settlementtype = settleType.getString("settlementtype");
            return ExtendConfigHelper.bookBySettleType(settlementtype);
        }

        // 预设银行记账逻辑，当结算方式为票据类时，不记账
        if (EmptyUtil.isNoEmpty(settleType)) {
            final String settlementtype = settleType.getString("settlementtype");
            // Settlement type codes 2, 5 and 6 return false before any row is looked at; a missing
            // settlement type skips this check.
            final Set<String> draftTypeList = Stream.of(new String[] {"2", "5", "6"}).collect(Collectors.toSet());
            if (draftTypeList.contains(settlementtype)) {
                return false;
            }
        }

        // 遍历付款明细获取是否有付款成功的分录或者退款成功的分录
        final DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
        // Otherwise one row that succeeded or was refunded is enough; for example, a bill whose
        // rows all failed and none were refunded gives false.
        for (final DynamicObject row : entry) {
            if (row.getBoolean("e_issuccess") || row.getBoolean("e_isrefund")) {
                return true;
            }
        }

        return false;
    }

    /**
     * @Description 记账
     */
    public static void bookJournal(final DynamicObject agentPayBill) {
        // book is reached only when validateBook on the same adapter returns without throwing.
        final JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
        // 记账需要生成一个新的builder
        journalServiceAdapter.validateBook(new AgentPayBookJournalBuilder(), agentPayBill);
        journalServiceAdapter.book(agentPayBill);
    }

    /**
     * Write-back is queued only for bills whose source is BOTP; other bills return with no task.
     * The task is keyed by sourcebilltype with the PAY operation and is handled by
     * AgentWriteBackConsumer.
     */
    private static void writeBack(final DynamicObject agentPayBill) {
        final String source = agentPayBill.getString("source");
        if (!"BOTP".equals(source)) {
            return;
        }
        WriteBackTaskHelper.addRealtimeTask(agentPayBill, agentPayBill.getString("sourcebilltype"),
                WriteBackOperateEnum.PAY, AgentWriteBackConsumer.class);
    }
    
    /**
     * Returns a new list of field names for loading an agent-pay bill, with header and payment
     * entry fields together; 59 is only the initial capacity.
     */
    public static List<String> getSelector() {
        final List<String> lst = new ArrayList<>(59);

        lst.add("billstatus");
        lst.add("org");

        lst.add("bizdate");
        lst.add("payeracctbank");
        lst.add("currency");
        lst.add("basecurrency");
        lst.add("payamount");
        lst.add("localamt");
        lst.add("exchangerate");
        lst.add("expectdealtime");
        lst.add("settletype");
        lst.add("count");
        lst.add("billtype");
        lst.add("org");
        lst.add("sourcebillnumber");
        lst.add("accountcash");
        lst.add("openorg");
        lst.add("modifier");

        //付款明细分录
        lst.add("ispersonpay");
        lst.add("payeetype");
        lst.add("e_encryptamount");
        lst.add("e_amount");
        lst.add("paymentterm");

        lst.add("paymentfps");
        lst.add("paymentareacode");
        lst.add("informrecemail");
        lst.add("inforpayment");
        lst.add("payeename");
        lst.add("payeeacctbank");
        lst.add("payeebankname");
        lst.add("e_amount");
        lst.add("e_encryptamount");

        lst.add("payeebanknumber");
        lst.add("e_localamt");
        lst.add("e_encryptlocalamt");
        lst.add("sourcebillid");
        lst.add("isencryption");
        lst.add("e_encryptamount");
        lst.add("e_amount");

        // 跨境相关
        lst.add("paymentchannel");
        lst.add("isdiffcur");
        lst.add("dpcurrency");
        lst.add("dpexchangerate");
        lst.add("dpamt");
        lst.add("dplocalamt");
        lst.add("lossamt");
        lst.add("agreedrate");

        lst.add("iscrosspay");
        lst.add("contractno");
        lst.add("crosstrantype");
        lst.add("paycountry");
        lst.add("reccountry");
        lst.add("payerbank");
        lst.add("recswiftcode");
        lst.add("paymenttype");

        // 收费相关
        lst.add("description");
        lst.add("delegorg");
        lst.add("feepayer");
        lst.add("feeactbank");
        lst.add("feecurrency");
        lst.add("fee");

        lst.add("actpayamount");

        lst.add("exratedate");
        lst.add("exratetable");
        lst.add("payquotation");
        lst.add("dppayquotation");
        lst.add("agreedquotation");
        lst.add("basecurrency");
        lst.add("e_dpamt");
        lst.add("e_dplocalamt");

        lst.add("matchflag");
        lst.add("matchamount");
        lst.add("unmatchamount");
        lst.add("entrymatchamount");
        lst.add("entryunmatchamount");
        lst.add("entrymatchflag");

        lst.add("businesstype");
        lst.add("recprovince");
        lst.add("reccity");
        lst.add("payeebank");

        return lst;
    }

/**
 * 弃用，采用getSelector()
 */
    @SdkDeprecated
    public static List<String> getSelectors() {

        // Lists, among others, the fields that the payment update path reads and writes:
        // e_issuccess, e_isrefund, bankreturnmsg, batchseqid, bankagentpaystatus, cashier,
        // paytime, actpayamount, actcount, plus source and sourcebilltype for writeBack.
        final List<String> selectors = new ArrayList<>(70);
        selectors.add("billno");
        selectors.add("billstatus");
        selectors.add("source");
        selectors.add("payeracctbank");
        selectors.add("accountcash");
        selectors.add("org");
        selectors.add("bizdate");
        selectors.add("description");
        selectors.add("currency");
        selectors.add("exchangerate");
        selectors.add("settletype");
        selectors.add("settletnumber");
        selectors.add("localamt");
        selectors.add("payamount");
        selectors.add("sourcebilltype");
        selectors.add("count");
        selectors.add("paytime");
        selectors.add("actpayamount");
        selectors.add("actcount");
        selectors.add("cashier");
        selectors.add("iscommitbe");
        selectors.add("bankcheckflag");
        selectors.add("bankcheckflag_tag");
        selectors.add("delegorg");

        selectors.add("payeename");
        selectors.add("e_amount");
        selectors.add("e_localamt");
        selectors.add("e_encryptamount");
        selectors.add("e_encryptlocalamt");
        selectors.add("e_fundflowitem");
        selectors.add("e_issuccess");
        selectors.add("bankreturnmsg");
        selectors.add("settletnumber");
        selectors.add("batchseqid");
        selectors.add("bankagentpaystatus");
        selectors.add("e_isrefund");

        selectors.add("billtype");

        selectors.add("isencryption");

        selectors.add("sourcebillid");
        selectors.add("sourceentryid");

        // 跨境支付相关
        selectors.add("paymentchannel");
        selectors.add("isdiffcur");
        selectors.add("dpcurrency");
        selectors.add("dpamt");

        selectors.add("iscrosspay");
        selectors.add("dplocalamt");
        selectors.add("agreedrate");
        selectors.add("dpexchangerate");

        selectors.add("fee");
        selectors.add("feecurrency");
        selectors.add("feeactbank");
        selectors.add("e_bankcheckflag");
        selectors.add("lossamt");
        selectors.add("isagencypersonpay");

        selectors.add("basecurrency");
        selectors.add("e_dpamt");
        selectors.add("e_dplocalamt");
        selectors.add("e_fee");

        selectors.add("payeebankname");
        selectors.add("payeeacctbank");
        selectors.add("e_fee");
        selectors.add("feepayer");

        // 交易日期、创建时间、付款时间、报价
        selectors.add("acttradedate");
        selectors.add("createtime");
        selectors.add("e_paytime");

        selectors.add("payquotation");
        selectors.add("dppayquotation");
        selectors.add("agreedquotation");
        selectors.add("e_acttradedate");

        // 记账日期
        selectors.add("e_bookdate");
        selectors.add("bookdate");

        return selectors;
    }

	/**
	 * 根据付款代发单找到其来源的付款代发单
	 * @param agentIdList
	 * @return
	 */
	public static DynamicObject[] getSourceAgentBillList(List<Long> agentIdList){
		List<Long> agentPaySourceBillIdList = new ArrayList<>(10);
		// Looks up upstream bills of the given agent-pay ids through BOTP tracking; the result
		// maps each source entity name to the ids found for it.
		Map<String,HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills("cas_agentpaybill" ,agentIdList.toArray(new Long[]{}));
		Set<Map.Entry<String, HashSet<Long>>> entrySet = srcBills.entrySet();
		for (Map.Entry<String, HashSet<Long>> entry : entrySet){
			String key = entry.getKey();
			HashSet<Long> value = entry.getValue();
			// Only sources that are themselves cas_agentpaybill are kept; for example,
			// {cas_agentpaybill:{11,12}, other:{7}} yields 11 and 12.
			if ("cas_agentpaybill".equals(key)){
				agentPaySourceBillIdList.addAll(value);
			}
		}
		// Loads the collected ids with the cas_agentpaybill entity type rather than with a
		// selector list.
		return BusinessDataServiceHelper.load(agentPaySourceBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("cas_agentpaybill"));
	}

}
