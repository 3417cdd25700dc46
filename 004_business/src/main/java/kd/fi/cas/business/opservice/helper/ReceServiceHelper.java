/*
 * Decides which receipt bills should get a matching payment bill, pushes each one through a
 * conversion rule, and saves the results. It also tells whether a bill pushed from the claim
 * center needs validation or write-back. genPayBillBatch first narrows the batch with
 * checkConditionToRecBatch. It then resolves payer and payee bank accounts and their companies,
 * and uses getPayerCompany to swap a supplier or customer for its internal company. Per-org
 * parameters, period, rule and initialization checks follow, then bank fields are filled in. All
 * generated bills are saved in one "save" call at the end. isNeedValidate and isNeedWriteBack both
 * delegate to isNoClaimBillPush with different entry keys.
 */
package kd.fi.cas.business.opservice.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.ConvertRuleIdEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class ReceServiceHelper {

	private static Log logger = LogFactory.getLog(ReceServiceHelper.class);

	/**
	 * 不能自动生成付款单的源单类型
	 */
	public static Set<String> getSourceBillType() {
		// A new set is built on every call, so callers may change the returned set freely.
		Set<String> set = new HashSet<>(16);
		set.add("cas_paybill");
		set.add("fca_transdownbill");
		set.add("fca_transupbill");
		set.add("bei_transdetail");
		set.add("cas_betransdetail");
		set.add("bei_intelrec");
		set.add("cfm_loanbill");
		set.add("cim_invest_repaybill");
		set.add("cim_invest_interestbill");
		return set;
	}


	/**
	 * Returns the bills that pass, in input order. Bills with a cash settle type, a source type in
	 * getSourceBillType, or a hotaccount of "2" are dropped.
	 */
	public static List<DynamicObject> checkConditionToRecBatch(DynamicObject[] recBills){

		// Source payment bill ids are collected up front so their biz type and inner account come
		// from one query instead of one query per bill.
		Set<Long> payIdList = Arrays.stream(recBills).filter(o -> "cas_paybill".equals(o.getString("sourcebilltype"))).map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());
		DynamicObjectCollection payDts = QueryServiceHelper.query("cas_paybill",
				"id,paymenttype.biztype,inneraccount.id", new QFilter[] { new QFilter("id", "in", payIdList) });

		Map<Long,DynamicObject> payMap = payDts.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));

		List<DynamicObject> recBillList = new ArrayList<>();
		for (DynamicObject recBill : recBills) {
			DynamicObject settleType = recBill.getDynamicObject("settletype");
			if (BaseDataHelper.isSettleTypeCash(settleType) || getSourceBillType().contains(recBill.getString("sourcebilltype"))) {
				continue;
			}
			String hotAccount = recBill.getString("hotaccount");
			if ("2".equals(hotAccount)) {
				continue;
			}
			String sourceBillType = recBill.getString("sourcebilltype");
			Long sourceBillId = recBill.getLong("sourcebillid");
			// 来源为有内部账户的资金上划付款单时不生成付款单
			if("cas_paybill".equals(sourceBillType)){
				DynamicObject pay = payMap.get(sourceBillId);
				if(EmptyUtil.isNoEmpty(pay)){
					String biztype = pay.getString("paymenttype.biztype");
					Object innerAcc = pay.get("inneraccount.id");
					if(EmptyUtil.isNoEmpty(innerAcc) && PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(biztype)){
						continue;
					}
				}
			}
			recBillList.add(recBill);
		}

		return recBillList;
	}


	/**
	 * 自动生成付款单
	 */
	public static void genPayBillBatch(DynamicObject[] recBills) {
		// Any exception thrown below ends the method before the final save, so one bad bill stops
		// the whole batch from being saved.
		List<DynamicObject> firstFilterBills = checkConditionToRecBatch(recBills);

		// Accounts are loaded for every input bill, not only the filtered ones, in one cached
		// batch load per side; null ids are removed first.
		Set<Long> payerAcctBankSet = Arrays.stream(recBills).map(bill->bill.getLong("payeracctbank")).collect(Collectors.toSet());
		Map<Object, DynamicObject> acctMap = BusinessDataServiceHelper.loadFromCache(
				payerAcctBankSet.stream().filter(Objects::nonNull).toArray(), "bd_accountbanks");

		Set<Long> payeeAccountBankSet = Arrays.stream(recBills).map(bill->bill.getLong("accountbank.id")).collect(Collectors.toSet());
		Map<Object, DynamicObject> payeeMap = BusinessDataServiceHelper.loadFromCache(
				payeeAccountBankSet.stream().filter(Objects::nonNull).toArray(), "bd_accountbanks");

		List<DynamicObject> secondFilterBills = new ArrayList<>(10);
		Set<Long> payerAcctOrgPkSet = new HashSet<>(16);
		Map<Long, Long> recPayerOrgIdMap = new HashMap<>(16);
		Map<Long, DynamicObject> recPayerAcctMap = new HashMap<>(16);
		List<DynamicObject> payBills = new ArrayList<>(10);

		// The cas_recbill to cas_paybill push is checked once, before any bill is handled.
		CasBotpHelper.checkpush("cas_recbill", new String[] {"cas_paybill"});
		for (DynamicObject recBill : firstFilterBills) {
			DynamicObject payerAccountBank = acctMap.get(recBill.getLong("payeracctbank"));
			// When the payer account is not found by id, it is looked up by account number among
			// accounts with "normal" status, loading only the company and bank fields.
			if (CasHelper.isEmpty(payerAccountBank)) {
				String payeracctbanknum = recBill.getString("payeracctbanknum");
				QFilter banknumFilter = new QFilter("bankaccountnumber", "=", payeracctbanknum);
				QFilter acctstatusFilter = new QFilter("acctstatus", "=", "normal");
				payerAccountBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks",
						"company,bank", new QFilter[] {banknumFilter, acctstatusFilter});

			}
			DynamicObject payeeAccountBank = payeeMap.get(recBill.getLong("accountbank.id"));
			// Bills missing either account, or either account's company, are skipped without an
			// error.
			if (payeeAccountBank == null || payerAccountBank == null) {
				continue;
			}
			DynamicObject payerAcctOrg = payerAccountBank.getDynamicObject("company");
			DynamicObject payeeAcctOrg = payeeAccountBank.getDynamicObject("company");
			if (payerAcctOrg == null || payeeAcctOrg == null) {
				continue;
			}
			Object payerAcctOrgPk = payerAcctOrg.getPkValue();
			// Both maps are keyed by the receipt id, so the second loop reuses the payer account
			// and org found here, including one found by account number.
			secondFilterBills.add(recBill);
			payerAcctOrgPkSet.add((Long)payerAcctOrgPk);
			recPayerOrgIdMap.put(recBill.getLong("id"), (Long)payerAcctOrgPk);
			recPayerAcctMap.put(recBill.getLong("id"), payerAccountBank);

		}

		if (EmptyUtil.isNoEmpty(secondFilterBills) && EmptyUtil.isNoEmpty(payerAcctOrgPkSet)) {

			Map<Long, Long> payerCompany = getPayerCompany(secondFilterBills);

			Set<Long> orgIdSet = secondFilterBills.stream().map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
			QFilter qFilter = new QFilter("org", "in", orgIdSet);
			DynamicObjectCollection inits =
					QueryServiceHelper.query("cas_cashmgtinit", "org.id,isfinishinit", new QFilter[] {qFilter});
			// orgInit stays null when no init rows exist; the check before filling the bill then
			// treats every org as initialized.
			Map<Long, Boolean> orgInit = null;
			if (inits != null && inits.size() > 0) {
				orgInit = new HashMap<>();
				for (DynamicObject init : inits) {
					orgInit.put(init.getLong("org.id"), init.getBoolean("isfinishinit"));
				}
			}
			// Parameters are loaded by payer account org. Their keys are org ids as text, so the
			// Long is turned into its decimal string, e.g. 1001L becomes "1001". Only a true cs048
			// value lets a bill go on.
			Map<String, Map<String, Object>> orgParamMap =
					SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(payerAcctOrgPkSet));
			for (DynamicObject secondFilterBill : secondFilterBills) {
				// The payer account found in the first loop, by id or by account number.
				DynamicObject payerAccountBank = recPayerAcctMap.get(secondFilterBill.getLong("id"));
				if (null == payerAccountBank) {
					continue;
				}
				String payerAcctOrgPk = String.valueOf(recPayerOrgIdMap.get(secondFilterBill.getLong("id")));
				boolean isAutoGenPayBill = (Boolean)orgParamMap.get(payerAcctOrgPk).get("cs048");
				if (isAutoGenPayBill) {
					DynamicObject payeeAccountBank = payeeMap.get(secondFilterBill.getLong("accountbank.id"));
					String payeetype = secondFilterBill.getString("payertype");
					Long payer = secondFilterBill.getLong("payer");
					Long peyeeOrgId = secondFilterBill.getDynamicObject("org").getLong("id");
					// A supplier or customer counterparty is replaced by its internal company, and
					// skipped if it has none. A company counterparty is used as it is. Any other
					// type is skipped.
					if (!(AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)
							|| AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype))) {
						if (!AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
							continue;
						}
					} else {
						Long payee = payerCompany.get(payer);
						if (CasHelper.isEmpty(payee)) {
							continue;
						}
						payer = payee;
					}
					// 付款对象为自己时不生成付款单
					if (org.apache.curator.shaded.com.google.common.base.Objects.equal(payer, peyeeOrgId)) {
						continue;
					}

					// For a biz date before the begin date of the payer's current period, only an
					// explicit false cs103 skips the bill. A missing value lets it through.
					if (EmptyUtil.isNoEmpty(payer)) {
						Date bizDate = secondFilterBill.getDate("bizdate");
						DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(payer);
						if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod)) {
							if (bizDate.before(currentPeriod.getDate("begindate"))) {
								Object allowObj = SystemParameterHelper.getCASParamByOrgIds(payer, "cs103");
								if (EmptyUtil.isNoEmpty(allowObj)) {
									boolean allow = (boolean)allowObj;
									if (!allow) {
										continue;
									}
								}
							}
						}
					}
					// The coordination rule is looked up for each bill. A missing rule, or a bill
					// outside the rule's conditions, skips that bill and logs the reason.
					ConvertRuleElement rule =
							CasBotpHelper.getRuleBydId("cas_recbill", "cas_paybill", ConvertRuleIdEnum.RULE_REC_TO_PAY_COORDINATION.getRuleId());
					if (rule == null) {
						logger.info("[收付协同生成付款单]没有找到默认规则");
						continue;
					}
					String ruleId = rule.getId();
					boolean matchRule = CasBotpHelper.matchDefaultRuleCondition(rule, "cas_recbill", secondFilterBill);
					if (!matchRule) {
						logger.info("[收付协同生成付款单]不符合btop规则启用条件/数据范围");
						continue;
					}
					// Exactly one payment bill must come out of the push. Zero or more than one
					// throws, so the batch is never saved.
					DynamicObject[] paymentBills = CasBotpHelper.push(secondFilterBill, "cas_paybill", ruleId);
					if (paymentBills.length == 0) {
						throw new KDBizException(
								ResManager.loadKDString("收付协同未生成付款单。", "ReceServiceHelper_0", "fi-cas-business", new Object[0]));
					} else if (paymentBills.length > 1) {
						throw new KDBizException(
								ResManager.loadKDString("收付协同生成付款单数量大于1，请检查BOTP配置。", "ReceServiceHelper_1", "fi-cas-business", new Object[0]));
					}
					DynamicObject paybill = paymentBills[0];
					// The payment bill's org defaults to the payer account's org when the rule
					// left it empty. The init check below uses that resolved org.
					DynamicObjectHelper.setValueIfAbsent(paybill, "org", payerAcctOrgPk);
					Long orgId = DynamicObjectHelper.getPk(paybill, "org");
					// A null map or an org with no init row passes. Only an org whose isfinishinit
					// is false throws the not-initialized error.
					if (null == orgInit || null == orgInit.get(orgId) || orgInit.get(orgId)) {
						// Payee details come from the payee account only when the payee bank or
						// its name is empty. setValueIfAbsent is used for each field.
						if (CasHelper.isEmpty(paybill.get("payeebank"))
								|| CasHelper.isEmpty(paybill.getString("payeebankname"))) {
							PaymentPayeeInfo paymentPayeeInfo = PaymentPayeeInfo.createByAccountBank(payeeAccountBank);
							// 填入收账人、银行、银行卡号等信息
							DynamicObjectHelper.setValueIfAbsent(paybill, "recaccbankname", paymentPayeeInfo.getPayeeRecName());
							DynamicObjectHelper.setValueIfAbsent(paybill, "payeebankname", paymentPayeeInfo.getBankName());
							DynamicObjectHelper.setValueIfAbsent(paybill, "recbanknumber", paymentPayeeInfo.getBankNumber());
						}
						// The payer bank defaults to the payer account's bank. When the receipt
						// has f7_payerbank, it is replaced by the bd_finorginfo row whose bebank
						// matches it.
						DynamicObjectHelper.setValueIfAbsent(paybill, "payerbank", payerAccountBank.get("bank"));
						DynamicObject payerbank = secondFilterBill.getDynamicObject("f7_payerbank");
						if (!CasHelper.isEmpty(payerbank)) {
							DynamicObject finorginfo = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo", "fid",
									new QFilter[] {new QFilter("bebank.id", "=", payerbank.getPkValue())});
							paybill.set("payerbank", finorginfo);
						}
						payBills.add(paybill);

					} else {
						DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
						throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
					}
				}
			}
		}
		// All collected payment bills go through a single save operation.
		if (payBills.size() > 0) {
			OperateServiceHelper.execOperate("save", "cas_paybill", payBills.toArray(new DynamicObject[0]),
					OperateOption.create());
		}
	}

	/**
	 * Maps payer id to internal_company.id for supplier and customer payers only. Other payer
	 * types never appear as keys, so the caller's lookup returns null for them.
	 */
	private static Map<Long, Long> getPayerCompany(List<DynamicObject> recbills) {
		Map<Long, Long> compayMap = new HashMap<>(recbills.size());
		// 客商相关数据
		Map<String, List<DynamicObject>> listMap =
				recbills.parallelStream().filter(d -> SUPPLIER_CUSTOM.contains(d.getString("payertype")))
						.collect(Collectors.groupingBy(d -> d.getString("payertype")));
		if (EmptyUtil.isNoEmpty(listMap)) {
			for (Map.Entry<String, List<DynamicObject>> map : listMap.entrySet()) {
				String payerType = map.getKey();
				List<DynamicObject> list = listMap.get(payerType);
				// 批量查询客商所属组织
				Long[] payers = list.parallelStream().map(d -> d.getLong("payer")).toArray(Long[]::new);
				DynamicObjectCollection companyList = QueryServiceHelper.query(payerType, "id,internal_company.id",
						new QFilter[] {new QFilter("id", "in", payers)});
				Map<Long, Long> subMap = companyList.parallelStream().collect(
						Collectors.toMap(d -> d.getLong("id"), d -> d.getLong("internal_company.id")));

				compayMap.putAll(subMap);

			}
		}

		return compayMap;
	}

	/**
	 * Declared after the methods that use it. As a static field it is still set when the class
	 * loads, before any method runs.
	 */
	public static final Set<String> SUPPLIER_CUSTOM =
			Sets.newHashSet(AsstActTypeEnum.SUPPLIER.getValue(), AsstActTypeEnum.CUSTOMER.getValue());

	/**
	 * 判断单据是否需要校验
	 */
	@SdkDeprecated
	public static boolean isNeedValidate(DynamicObject info) {
		// Receipt bills and their change bills use the "entry" collection and are never validated
		// once confirmed. Every other entity uses "entryentity".
		String entryName = "entryentity";
		if ("cas_recbill".equals(info.getDataEntityType().getName())
				|| "cas_recbill_change".equals(info.getDataEntityType().getName())) {
			// 已确认标识校验
			if (info.getBoolean("confirmlogo")) {
				return false;
			}
			entryName = "entry";
		}
		return isNoClaimBillPush(info, entryName);
	}

	/**
	 * 判断下游回写单据是否需要回写
	 */
	public static boolean isNeedWriteBack(DynamicObject info) {
		// Always checks the "entry" collection, with none of the confirmation or entity-type
		// handling in isNeedValidate.
		return isNoClaimBillPush(info, "entry");
	}

	/**
	 * 判断是否为认领单下推且分录核心单据类型在指定范围内
	 */
	public static boolean isNoClaimBillPush(DynamicObject info, String entryKey) {
		// 只针对认领单下推下游的数据
		String sourcebilltype = info.getString("sourcebilltype");
		// An empty source type passes as well as cas_claimcenterbill. Any other source type
		// returns false before entries are read.
		if (CasHelper.isNotEmpty(sourcebilltype) && !"cas_claimcenterbill".equals(sourcebilltype)) {
			return false;
		}
		DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryKey);
		List<String> list =
				Arrays.asList("fr_glreim_paybill", "fr_glreim_recbill", "ar_finarbill", "sm_salorder");
		// Returns true at the first entry whose core bill type is in the list. No entries, or no
		// match, gives false. For example, a single entry of type ar_finarbill gives true.
		for (DynamicObject entry : entrys) {
			String corebilltype = entry.getString("e_corebilltype");
			if (EmptyUtil.isNoEmpty(corebilltype) && list.contains(corebilltype)) {
				return true;
			}
		}
		return false;
	}
}
