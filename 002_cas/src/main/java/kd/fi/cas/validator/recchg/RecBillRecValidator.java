/*
 * Checks receipt bills before their receipt is confirmed and adds an error message to each bill
 * that fails a check. Data for the whole batch is loaded first: current periods, organisation
 * parameters, account closure flags, voucher reversal status, distributed-transaction locks,
 * stored bill status and downstream transfer records. The main loop then checks each bill against
 * that data, sets its booking date, and collects the bills that need booking. After the loop, the
 * collected bills go to the journal adapter in one call, and any exception it records for a bill
 * id becomes that bill's error.
 */
package kd.fi.cas.validator.recchg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.RecBillBookJournalbuilder;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

@SdkDeprecated
public class RecBillRecValidator extends AbstractValidator {

	/**
	 * Set by the constructor and used once, after the per-bill loop, to run the booking checks on
	 * the collected bills.
	 */
	private JournalServiceAdapter journalServiceAdapter = null;

	@SdkDeprecated
	public RecBillRecValidator(JournalServiceAdapter journalServiceAdapter) {
		this.journalServiceAdapter = journalServiceAdapter;
	}

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		// The operation name is loaded by resource key so it matches the caller's language.
		setOperationName(ResManager.loadKDString("收款单收款", "ReceivRecOp_0", "fi-cas-opplugin", new Object[0]));
	}

	@Override
	public void validate() {

		List<Object> recBillIds = Arrays.stream(dataEntities)
				.filter(Objects::nonNull)
				.map(o -> o.getDataEntity().getPkValue())
				.collect(Collectors.toList());

		DynamicObject[] casRecBills = BusinessDataServiceHelper.load(recBillIds.toArray(new Object[0]),
				MetadataServiceHelper.getDataEntityType("cas_recbill"));

		Map<Long,DynamicObject> casRecBillMap = Arrays.stream(casRecBills).collect(Collectors.toMap(k-> k.getLong("id"),v-> v));

		// Bill ids used for the voucher reversal check and for reading the stored bill status.
		Set<Object> idSet = Arrays.stream(this.dataEntities).map(item->item.getDataEntity().getLong("id")).collect(Collectors.toSet());
		Set<Long> orgIdSet = Arrays.stream(this.dataEntities).map(item->item.getDataEntity().getLong("org.id")).collect(Collectors.toSet());
		// Only bills that have a bank account are included, so the closure map holds entries just
		// for those accounts.
		Set<Long> accountBankIdSet = Arrays .stream(this.dataEntities)
				.filter(o -> CasHelper.isNotEmpty(o.getDataEntity().getDynamicObject("accountbank")))
				.map(o -> o.getDataEntity().getDynamicObject("accountbank").getLong("id"))
				.collect(Collectors.toSet());
		//当前期间校验
		Map<Long,DynamicObject> orgAndCurrentPeriodMap = SystemStatusCtrolHelper.getCurrentPeriod(orgIdSet);
		//是否代理转移校验
		boolean isContainAgent = Arrays.stream(this.dataEntities).anyMatch(item->item.getDataEntity().getBoolean("isagent"));
		// Starts as a pass with an empty message. It becomes a failure only when at least one
		// agent bill exists and the push check throws. The exception message is then reported on
		// every agent bill in the loop.
		Pair<Boolean,String> agentTransInfo = Pair.of(Boolean.TRUE,"");
		if (isContainAgent){
			try {
				CasBotpHelper.checkpush("cas_recbill", new String[]{"cas_recbill"});
			} catch (KDException e) {
				agentTransInfo = Pair.of(Boolean.FALSE,e.getMessage());
			}
		}
		// 账户销户校验
		Map<Long,Boolean> batchAccClosed = AccountBankHelper.isBatchClosed(accountBankIdSet);

		// Keyed by organisation id as a string. The loop reads it with currOrgId.toString() for
		// cs123, and setBookPayDate reads it by the organisation's id.
		Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdSet));

		Map<String, Map<String, Object>> systemParamsCdmMap = SystemParameterHelper
				.getSystemParamsCdmByOrgIds(new ArrayList<>(orgIdSet));

		SystemParameterHelper.getSysParamCS1051(new ArrayList<>(orgIdSet));

		// 单据校验
		boolean containDraftbillno = getOption().containsVariable("draftbillno");
		if (!containDraftbillno) {
			Arrays.stream(this.dataEntities)
					.filter(item->{
						DynamicObject dataEntity = item.getDataEntity();
						String sourceBillType = (String)dataEntity.get("sourcebilltype");
						return !"cas_claimcenterbill".equals(sourceBillType)&&!"cas_claimbill".equals(sourceBillType);
					});
		}
		DynamicObject draftBill = null;
		ArrayList<DynamicObject> bizBills = new ArrayList<>(10);
		if (containDraftbillno) {
			Object draftBillId = this.getOption().getVariableValue("draftbillno");
			draftBill = BusinessDataServiceHelper.loadSingle(draftBillId, "cdm_draftbillf7");
		}
		// Maps each bill's primary key to whether its voucher reversal is still unfinished.
		Map<Object, Boolean> voucherNotSubmitMap = VoucherBookHelper.checkVoucherNotSubmit(idSet, "cas_recbill");

		// Only settlement-centre-collect bills need the downstream lookup. Grouping the results by
		// sourcebillid lets the loop find an existing downstream record for a bill.
		Set<Object> needInfoFinalIdSet = Arrays.stream(this.dataEntities).filter(item -> {
			DynamicObject info = item.getDataEntity();
			String receivingType = info.getDynamicObject("receivingtype").getString("biztype");
			return receivingType.equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue());
		}).map(item->{
			return item.getDataEntity().getPkValue();
		}).collect(Collectors.toSet());

		QFilter  qFilter = new QFilter("sourcebillid","in",needInfoFinalIdSet);

		DynamicObjectCollection recTransBillRecordColl = QueryServiceHelper.query("ifm_rectransbill","id,sourcebillid",new QFilter[]{qFilter});

		Map<Object,List<DynamicObject>> pkAndFinalMap = recTransBillRecordColl.stream().collect(Collectors.groupingBy((item -> {
			return item.get("sourcebillid");
		})));

		Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIdSet);

		List<String> ids = Arrays.stream(this.dataEntities).map(o-> o.getDataEntity().getString("id")).collect(Collectors.toList());
		// These ids are still held by a distributed transaction. They are reported as errors
		// unless the isLock option is the string "true".
		List<String> lockedIds = TxCheckUtil.getLocked(ids);
		String isLock="false";
		if(this.getOption().containsVariable("isLock")){
			isLock = getOption().getVariableValue("isLock");
		}

		// Status is read from the database rather than the in-memory entity, unless the isHot
		// variable is "true".
		DynamicObjectCollection dbBills = QueryServiceHelper.query(getEntityKey(),"id,billstatus",  new QFilter("id", "in", idSet).toArray());
		Map<Long, String> statusMap = dbBills.stream().collect(Collectors.toMap(d -> d.getLong("id"), d-> d.getString("billstatus")));
		// The cs1052 and cs105 parameters and the initial cash records are passed through
		// setBookPayDate to BookDateHelper.payBookDate.
		Map<String, Object> syncBookDate = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdSet),"cs1052");
		Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(new HashSet<>(orgIdSet));
		Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdSet),"cs105");

		// Checks add messages, and only some failures end with continue, so one bill can collect
		// several errors.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			// The booking date is set before any check, so every bill gets it, including bills
			// that are rejected later.
			setBookPayDate(systemParamsMap, syncBookDate, initCashes, info,orgParamMap);
			if (!"true".equals(isLock) && lockedIds.contains(info.getString("id"))) {
				String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5",
						"fi-cas-opplugin", new Object[0]);
				this.addMessage(dataEntity, error, ErrorLevel.Error);
			}
			String billStatus = "true".equals(getOption().getVariables().get("isHot")) ? info.getString("billstatus") : statusMap.get(info.getLong("id"));
			ReceivErrorCode receivErrorCode = new ReceivErrorCode();
			// Only audited bills go on to the remaining checks.
			if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
				this.addMessage(dataEntity, receivErrorCode.STATUS_CANNOT_REC().getMessage(),
						ErrorLevel.Error);
			} else {
				DynamicObject org = info.getDynamicObject("org");
				Long currOrgId = org.getLong("id");

				DynamicObject orgInit = orgInitMap.get(org.getString("id"));
				if (org == null || !SystemStatusCtrolHelper.isInitEnable(orgInit)) {
					this.addErrorMessage(dataEntity, SystemStatusCtrolHelper
							.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
				}

				DynamicObject period = orgAndCurrentPeriodMap.get(currOrgId);
				if (period == null) {
					this.addMessage(dataEntity, new CasErrorCode().CURRENTPERIOD_IS_NULL().getMessage(),
							ErrorLevel.Error);
				}else {
					//是否代理
					if (info.getBoolean("isagent")) {
						DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
						boolean isNullRealRecCompany = entry.stream().anyMatch(s -> s.get("realreccompany") == null);
						if (isNullRealRecCompany) {
							this.addMessage(dataEntity, receivErrorCode.TRAG_CANNOT_REC().getMessage(),
									ErrorLevel.Error);
						}
						// The push failure ends this bill's checks, so later messages are not
						// added for it.
						if (!agentTransInfo.getKey()) {
							this.addMessage(dataEntity, agentTransInfo.getRight(),
									ErrorLevel.Error);
							continue;
						}

					}

					String sourceBillType = (String)info.get("sourcebilltype");
					String hotAccount = (String) info.get("hotaccount");
					// Draft checks are skipped when a draft was supplied, when the source is a
					// claim bill or claim-centre bill, or when hotaccount is "2".
					if (!containDraftbillno && !"cas_claimcenterbill".equals(sourceBillType)&&!"cas_claimbill".equals(sourceBillType) && !"2".equals(hotAccount)) {
						String key = DraftHelper.getKey(info.get("settletype"));
						String msg = "";
						Boolean orgCS123Bool = (Boolean) systemParamsMap.get(currOrgId.toString()).get("cs123");
						// When cs123 is on for the organisation and the bill needs a selected
						// draft, batch confirmation is refused unless the draftids option marks a
						// confirmation with drafts chosen.
						if (orgCS123Bool && PaymentBillPluginHelper.needSelectedDraft(info)) {
							// 是否存在汇票批量确认收款标识
							if (!this.getOption().containsVariable("draftids")) {
								msg = ResManager.loadKDString(
										"结算方式类别为汇票或支票或本票的收款单不支持批量确认收款，请选择单笔数据进行确认收款。", "RecBillRecImpl_49",
										"fi-cas-business", new Object[0]);

								this.addMessage(dataEntity, msg, ErrorLevel.Error);
								continue;
							}
						} else {
							DynamicObjectCollection draftBillCol = info
									.getDynamicObjectCollection("draftbill");
							// Bills that already carry drafts get an empty message. Other bills
							// get the warning that the cdm parameters hold for the settlement key.
							// An error is raised only when both the key and the message are
							// non-empty.
							if (draftBillCol != null && draftBillCol.size() > 0) {
								msg = "";
							} else {
								msg = DraftHelper.getRecWarnMesg(systemParamsCdmMap, key, org.getString("id"));
							}
							if (!kd.bos.ext.fi.botp.helper.CasHelper.isEmpty(key)
									&& !kd.bos.ext.fi.botp.helper.CasHelper.isEmpty(msg)) {
								this.addMessage(dataEntity, msg, ErrorLevel.Error);
								continue;
							}
						}
					}

					DynamicObject accountBank = info.getDynamicObject("accountbank");
					// Account closure is checked before voucher reversal. Because of the else
					// chain, a bill that fails either check never reaches the booking collection
					// or the later checks.
					if (null != accountBank && batchAccClosed.get(accountBank.getLong("id"))) {
						this.addMessage(dataEntity,
								String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47",
										"fi-cas-business", new Object[0]), accountBank.getString("number")),
								ErrorLevel.Error);
					}else if (voucherNotSubmitMap.get((info.getPkValue()))) {
						this.addMessage(dataEntity,
								ResManager.loadKDString("凭证冲销未完成，无法确认收款。", "RecBillRecImpl_10",
										"fi-cas-business", new Object[0]),
								ErrorLevel.Error);
					} else {
						// 校验并添加到待记账集合
						if (isNeedBook(info, draftBill)) {
							bizBills.add(info);
						}

						// Settlement-centre-collect bills are refused when a downstream record
						// already points at them.
						String receivingType = info.getDynamicObject("receivingtype").getString("biztype");
						if(receivingType.equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())){
							List<DynamicObject> recTransBillRecords = pkAndFinalMap.get(info.getPkValue());
							if(!CollectionUtils.isEmpty(recTransBillRecords)){
								this.addMessage(dataEntity,
										ResManager.loadKDString("下游内部金融收款单已存在，无法确认收款。", "RecBillRecImpl_11",
												"fi-cas-business", new Object[0]),
										ErrorLevel.Error);
								continue;
							}
						}

						if(isFromClaimNoticeAndDraftBill(info)){
							this.addMessage(dataEntity,
									ResManager.loadKDString("收款单内的票据暂未登记入库，不能确认收款。", "RecBillRecImpl_12",
											"fi-cas-opplugin", new Object[0]),
									ErrorLevel.Error);
						}

						// 检查收款明细行引用的付款单是否仍存在
						// 构建Map<源单billno, entry行号>

						Map<String,Integer> billNumberIndexMap = new HashMap<>(16);
						DynamicObjectCollection entries = info.getDynamicObjectCollection("entry");
						int i = 1;
						for (DynamicObject entry : entries) {
							String coreBillType = entry.getString("e_corebilltype");
							String coreBillNo = entry.getString("e_corebillno");
							if (EmptyUtil.isNoEmpty(coreBillNo) && "cas_paybill".equals(coreBillType)) {
								billNumberIndexMap.put(coreBillNo, i);
							}
							i++;
						}

						if (!billNumberIndexMap.isEmpty()) {
							List<String> billNumbersToQuery = new ArrayList<>(billNumberIndexMap.keySet());
							QFilter billNoFilter = new QFilter("billno", "in", billNumbersToQuery);
							// Runs one query per bill that references payment bills. Each number
							// that is not found produces one error naming its row.
							DynamicObjectCollection query = QueryServiceHelper.query("cas_paybill", "id,billno", new QFilter[]{billNoFilter});
							Set<String> billnos = query.stream().map(s -> s.getString("billno")).collect(Collectors.toSet());

							billNumberIndexMap.entrySet().stream()
									.filter(s-> !billnos.contains(s.getKey()))
									.forEach(e-> {
										String billNo = e.getKey();
										Integer index = e.getValue();
										this.addMessage(dataEntity,
												String.format(ResManager.loadKDString("收款明细第%1$s行：付款单%2$s已不存在，无法关联该付款单并确认收款。", "RecBillRecImpl_50", "fi-cas-business", new Object[0]),index, billNo),
												ErrorLevel.Error);
									});
						}

					}
				}
			}

		}
		// Booking validation runs only if at least one bill was collected. The adapter fills
		// errorResult keyed by bill id.
		if (bizBills.size() > 0) {
			// 校验关账等信息
			Map<Long, Exception> errorResult = new HashMap<>();
			RecBillBookJournalbuilder builder = new RecBillBookJournalbuilder();
			builder.setIsValidata(Boolean.TRUE);
			this.journalServiceAdapter.validateBooks(builder, bizBills, errorResult);

			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject info = dataEntity.getDataEntity();
				Exception recBookExc = errorResult.get(info.getLong("id"));
				if (null != recBookExc) {
					this.addMessage(dataEntity, recBookExc.getMessage(), ErrorLevel.Error);
				}

			}
		}

	}

	/**
	 * Picks the receipt date from the organisation's selectrecdate parameter. "bizdate" and
	 * "auditdate" take the bill's field of the same name. Any other value, or a missing value,
	 * uses the current time. For example, "auditdate" on a bill audited earlier books on that
	 * audit date.
	 */
	private void setBookPayDate(Map<String, Map<String, Object>> systemParamsMap, Map<String, Object> syncBookDate,
			Map<Long, DynamicObject> initCashes, DynamicObject info, Map<String, Object> orgParamMap) {
		String orgId = info.getDynamicObject("org").getString("id");// 查询当前组织的收款日期参数
		Map<String, Object> currOrgSysParamMap = systemParamsMap.get(String.valueOf(orgId));
		Object value = currOrgSysParamMap.get("selectrecdate");
		String recdateStr = value == null ? "sysdate" : value.toString();
		Date recDate;
		switch (recdateStr) {
		case "bizdate":
			recDate = info.getDate("bizdate");
			break;
		case "auditdate":
			recDate = info.getDate("auditdate");
			break;
		default:
			recDate = new Date();
			break;
		}
		BookDateHelper.payBookDate(syncBookDate, initCashes, info, recDate, orgParamMap);
	}

	/**
	 * When a draft was supplied, writes its number to settletnumber and sets draftbill to just
	 * that draft. It returns false so the bill is not collected for booking. Otherwise
	 * RecBillHepler decides.
	 */
	private boolean isNeedBook(DynamicObject info, DynamicObject draftBill) {
		if (draftBill != null) {
			info.set("settletnumber", draftBill.getString("draftbillno"));
			info.set("draftbill", MultiBaseDataHelper.generateMultiPropValue(info, "draftbill", new DynamicObject[] {draftBill}));
			return false;
		}
		return RecBillHepler.isNeedBook(info);
	}

	/**
	 * 判断来源于收款通知的电子票据是否尚未登记入库
	 * @param recBill 收款单
	 * @return true or false
	 */
	private boolean isFromClaimNoticeAndDraftBill(DynamicObject recBill){
		// Only bills whose source is a claim-centre bill are checked. Every other source returns
		// false.
		String sourceBillType = recBill.getString("sourcebilltype");
		if("cas_claimcenterbill".equals(sourceBillType)){
			long sourceBillId = recBill.getLong("sourcebillid");
			QFilter claimCenterQFilter = new QFilter("id","=",sourceBillId);
			DynamicObjectCollection claimCenterBills = QueryServiceHelper.query("cas_claimannounce",
					"datasource,sourceid", new QFilter[]{claimCenterQFilter});
			if(claimCenterBills.size() > 0) {
				// 收款通知datasource = elerecticket 时需要走下面流程校验，否则直接跳过
				if (!"elerecticket".equals(claimCenterBills.get(0).getString("datasource"))) {
					return false;
				}

				// The sourceid of each electronic-ticket notice is parsed as a long and used as an
				// id in the sign-deal query.
				Object[] eleRecTicketIds = claimCenterBills.stream()
						.filter(o -> "elerecticket".equals(o.getString("datasource")))
						.map(o -> Long.parseLong(o.getString("sourceid"))).toArray();
				// cdm_electronic_sign_deal 电子票据登记入库的实体
				QFilter eleRecTicketQFilter = new QFilter("id", "in", eleRecTicketIds);
				DynamicObjectCollection eleRecTicketBills = QueryServiceHelper.query("cdm_electronic_sign_deal",
						"id,sourceid", new QFilter[]{eleRecTicketQFilter});
				// True when some matching sign-deal record has a sourceid of zero or less. For
				// example, records with sourceid 5 and 0 give true. If no records are found,
				// allMatch on an empty stream is true, so the method returns false.
				return !eleRecTicketBills.stream().allMatch(o->o.getLong("sourceid") > 0);
			}
			return false;
		}
		return false;
	}
}
