package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.claim.ClaimValidateHelper;
import kd.fi.cas.info.ClaimCoreInfo;
import kd.fi.cas.param.ClaimNoticeMesParam;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.PropertyEqualChecker;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CommonOperationHandler2 {
	/**
	 * Used by findSourceCdmReceivable and recValidate to log the upstream-bill map and the
	 * settle-record ids.
	 */
	private static Log logger = LogFactory.getLog(CommonOperationHandler2.class);
	/**
	 * Entity holding each user's claim-workbench grouping of notices. Rows are keyed by userid and
	 * noticeid and carry a type; merge and cancel-merge copy or delete these rows so the grouping
	 * follows the notice ids that survive.
	 */
	public static final String CAS_CLAIM_CATEGORY = "cas_claim_category";

	// 合并时校验~
	public static InvokeResult mergeClaimAnnounceBill(Object[] ids, boolean isNotComfirm) {
		// Validates that the notices with the given ids may be merged and, if so, calls
		// claimMerge; on success the result also carries generateNumber and pkId. isNotComfirm
		// true means a date mismatch has not yet been accepted: the method then stops with a
		// warning and needUserConfirm, and a call with false goes on to merge.
		InvokeResult ret = new InvokeResult();
		// Full notices are loaded; every later check and the merge itself work on these in-memory
		// objects, and the first loaded notice seeds the shared values.
		DynamicObject[] recClaimBill = BusinessDataServiceHelper.load(ids,
				EntityMetadataCache.getDataEntityType("cas_claimcenterbill"));
		// Values taken from the first notice (index 0); later notices are compared against them,
		// while the *Temp variables hold the current notice's value during that comparison.
		String businessType = "";
		DynamicObject org = null;
		String oppUnit = "";
		DynamicObject currency = null;
		Boolean isaddfee = Boolean.FALSE;
		BigDecimal fee = BigDecimal.ZERO;
		Date bizdate = null;
		DynamicObject accountbank = null;
		DynamicObject bank = null;
		String settlementtype = "";
		String oppUnitTemp = "";
		Boolean isaddfeeTemp = Boolean.FALSE;
		Date bizdateTemp = null;
		// Mismatch flags are only recorded during the loop. After it they become messages in a
		// fixed order: parameter-controlled mismatch first, then fee info, then payer or payee
		// info, then the date warning.
		boolean isNotMerge = false;
		boolean infoNotSame = false;
		boolean infoPayNotSame = false;
		boolean oppUnitNotSame = false;
		Boolean isNotSameDate = false;
		DynamicObject recDy = null;
		// Notices already partly or fully claimed. Only these are compared later on their payer
		// and payee fields, and the first of them supplies those fields to the merged notice.
		List<DynamicObject> unClaims = new ArrayList<>();
		for (int i = 0; i < recClaimBill.length; i++) {
			recDy = recClaimBill[i];
			// 已合并的单据不允许合并
			if (StringUtils.equals(MergeStatusEnum.MARFED.getValue(), (recDy.getString("mergestatus")))) {
				ret.setErrorMsg(String.format(ResManager.loadKDString("\u901a\u77e5\u5355\u201c%1$s\u201d\u4e3a\u88ab\u5408\u5e76\u72b6\u6001\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u65b0\u64cd\u4f5c\u3002",
						"CommonOperationHandler_0", "fi-cas-business", new Object[0]), recDy.getString("billno")));
				return ret;
			} else if (recDy.getBoolean("isunclaim")) {
				ret.setErrorMsg(String.format(ResManager.loadKDString("\u901a\u77e5\u5355\u201c%1$s\u201d\u5df2\u672a\u8ba4\u9886\u5165\u8d26\uff0c\u4e0d\u5141\u8bb8\u5408\u5e76\u3002",
						"CommonOperationHandler_1", "fi-cas-business", new Object[0]), recDy.getString("billno")));
				return ret;
			} else if (!(StringUtils.equals(ClaimStatusEnum.WAIT.getValue(), (recDy.getString("claimstatus")))
					|| StringUtils.equals(ClaimStatusEnum.PART.getValue(), (recDy.getString("claimstatus")))
					|| StringUtils.equals(ClaimStatusEnum.CLAIMED.getValue(), (recDy.getString("claimstatus"))))) {
				ret.setErrorMsg(ResManager.loadKDString("\u53ea\u6709\u53ef\u8ba4\u9886\u9875\u7b7e\u7684\u5355\u636e\u624d\u80fd\u5408\u5e76\u3002", "CommonOperationHandler_2",
						"fi-cas-business", new Object[0]));
				return ret;
			}

			// 校验合并是公共字段 非公共字段合并按第一条，公共字段判断是否一致
			if (i > 0) {
				// 收款的时候手续费信息一致 ，付款的时候不需要一致
				if (!(StringUtils.equals(businessType, "pay")) // 非付款的场合
						&& isaddfee.booleanValue() != (recDy.getBoolean("isaddfee")) // 手续费信息不一致且两手续费录入的值不等于0
						&& !(isaddfee && recDy.getBigDecimal("fee").compareTo(BigDecimal.ZERO) == 0)
						&& !(fee.compareTo(BigDecimal.ZERO) == 0 && recDy.getBoolean("isaddfee"))) {
					infoNotSame = true;
					break;
				} else if (!(StringUtils.equals(businessType, "pay")) && recDy.getBoolean("isaddfee")) {
					isaddfeeTemp = recDy.getBoolean("isaddfee");
				}
				// 日期与其他公共信息一致 取最大的，不同时给提示

				// 对方单位名称
				oppUnitTemp = recDy.getString("oppUnit");
				// A counterparty difference only raises a flag here; whether it blocks the merge
				// depends on the business type and the payer or payee parameters checked below.
				if (!StringUtils.equals(oppUnit, oppUnitTemp)) {
					oppUnitNotSame = true;
				}
				// 业务日期
				bizdateTemp = recDy.getDate("bizdate");
				// A missing date on either side counts as a mismatch. A null stored date is
				// replaced by the current one so that later notices have something to compare
				// with.
				if (bizdate == null || bizdateTemp == null) {
					if (bizdate == null) {
						bizdate = bizdateTemp;
					}
					isNotSameDate = true;
				} else {
					// Both dates are cut to the day before comparing, so different times on the
					// same day are equal. The later day is kept: day 3 followed by day 5 gives
					// bizdate day 5 and a mismatch flag.
					bizdate = DateUtils.truncateDate(bizdate);
					bizdateTemp = DateUtils.truncateDate(bizdateTemp);
					if (bizdateTemp.compareTo(bizdate) != 0) {
						isNotSameDate = true;
					}
					if (bizdateTemp.after(bizdate)) {
						bizdate = bizdateTemp;
					}
				}
			} else {
				// The first notice supplies every shared header value copied to the merged notice;
				// accountbank and settlementtype are compared afterwards through the extractors.
				businessType = recDy.getString("businesstype");
				org = recDy.getDynamicObject("org");
				oppUnit = recDy.getString("oppunit");
				currency = recDy.getDynamicObject("currency");
				isaddfee = recDy.getBoolean("isaddfee");

				isaddfeeTemp = isaddfee;

				fee = recDy.getBigDecimal("fee");
				accountbank = recDy.getDynamicObject("accountbank");
				bank = recDy.getDynamicObject("bank");
				settlementtype = recDy.getString("settlementtype");
				bizdate = recDy.getDate("bizdate");
			}
			if (StringUtils.equals(recDy.getString("claimstatus"), ClaimStatusEnum.PART.getValue())
					|| StringUtils.equals(recDy.getString("claimstatus"), ClaimStatusEnum.CLAIMED.getValue())) {
				unClaims.add(recDy);
			}
		}
		// Extractors handed to PropertyEqualChecker over all loaded notices: business type, org id
		// and currency id, plus the bank account id, or the settlement type when the first
		// notice's type is recticket. A missing reference maps to null; isNotMerge becomes true
		// when the checker does not report all values equal.
		List<Function<DynamicObject, Object>> extractors = new ArrayList<>(10);
		extractors.add(dy -> dy.getString("businesstype"));
		extractors.add(dy -> EmptyUtil.isNoEmpty(dy.getDynamicObject("org")) ?
				Long.valueOf(dy.getDynamicObject("org").getLong("id")) : null);
		extractors.add(dy -> EmptyUtil.isNoEmpty(dy.getDynamicObject("currency")) ?
				Long.valueOf(dy.getDynamicObject("currency").getLong("id")) : null);
		if (!StringUtils.equals(businessType, "recticket")) {
			extractors.add(dy -> EmptyUtil.isNoEmpty(dy.getDynamicObject("accountbank")) ?
					Long.valueOf(dy.getDynamicObject("accountbank").getLong("id")) : null);
		} else {
			extractors.add(dy -> dy.getString("settlementtype"));
		}
		// 判断是否为可合并的对象
		isNotMerge = !PropertyEqualChecker.areAllPropertiesEqual(Arrays.stream(recClaimBill)
				.collect(Collectors.toList()), extractors);
		//收款校验认领通知单是否部分确认
		Set<String> havePartConfirmBillNoSet = Arrays.stream(recClaimBill)
				.filter(noticeClaim -> StringUtils.equals(noticeClaim.getString("businesstype"), BusinessTypeEnum.
						REC.getValue()))
				.filter(noticeClaim -> noticeClaim.getBoolean("partconfirmflag"))
				.map(noticeClaim -> noticeClaim.getString("billno"))
				.collect(Collectors.toSet());
		if (EmptyUtil.isNoEmpty(havePartConfirmBillNoSet)) {
			// 认领通知单（单据编号：%1$s）已部分确认，不允许合并认领。
			Set<String> msgSet = new HashSet<>(16);
			havePartConfirmBillNoSet.forEach(billNo ->
					msgSet.add(ResManager.loadKDString("\u8ba4\u9886\u901a\u77e5\u5355\uff08\u5355\u636e\u7f16\u53f7\uff1a%1$s\uff09\u5df2\u90e8\u5206\u786e\u8ba4\uff0c\u4e0d\u5141\u8bb8\u5408\u5e76\u8ba4\u9886\u3002",
							"CommonOperationHandler2_6",
							"fi-cas-business", new Object[]{billNo})));
			ret.setErrorMsg(String.join("\n", msgSet));
			return ret;
		}
		// Claim bills in audit, submit or save status created from the selected receipt notices
		// (matched by claimno) are checked for recorg differing from org. Any hit lists the notice
		// numbers and stops the merge.
		Set<String> billStatusSet = new HashSet<>(8);
		billStatusSet.add(BillStatusEnum.AUDIT.getValue());
		billStatusSet.add(BillStatusEnum.SUBMIT.getValue());
		billStatusSet.add(BillStatusEnum.SAVE.getValue());
		Set<String> recNoticeNoSet = Arrays.stream(recClaimBill)
				.filter(noticeClaim -> StringUtils.equals(noticeClaim.getString("businesstype"), BusinessTypeEnum.
						REC.getValue()))
				.map(claimNotice -> claimNotice.getString("billno"))
				.collect(Collectors.toSet());
		QFilter filter = new QFilter("sourcetype", "=", "cas_claimcenterbill")
				.and(new QFilter("claimno", "in", recNoticeNoSet)
				.and(new QFilter("billstatus", "in", billStatusSet.toArray())));
		DynamicObjectCollection claimList = QueryServiceHelper.query("cas_claimbill", "id,claimno,recorg,org",
				new QFilter[]{filter});
		if (EmptyUtil.isNoEmpty(claimList)) {
			// 判断认领单收款人与资金组织是否一致
			Set<String> errorBillNoSet = claimList.stream()
					.filter(claim -> claim.getLong("recorg") != claim.getLong("org"))
					.map(claim -> claim.getString("claimno"))
					.collect(Collectors.toSet());
			if (EmptyUtil.isNoEmpty(errorBillNoSet)) {
				// 认领通知单（%s）的认领单收款人与资金组织不同，不允许合并认领。
				Set<String> msgSet = new HashSet<>(16);
				errorBillNoSet.forEach(billNo ->
						msgSet.add(ResManager.loadKDString("\u8ba4\u9886\u901a\u77e5\u5355\uff08%s\uff09\u7684\u8ba4\u9886\u5355\u6536\u6b3e\u4eba\u4e0e\u8d44\u91d1\u7ec4\u7ec7\u4e0d\u540c\uff0c\u4e0d\u5141\u8bb8\u5408\u5e76\u8ba4\u9886\u3002",
								"CommonOperationHandler2_11", "fi-cas-business", new Object[]{billNo})));
				ret.setErrorMsg(String.join("\n", msgSet));
				return ret;
			}
		}
		// Both parameters are read from the first notice's org. payernotcliam governs receipt
		// notices and payeenotunique pay notices, with getResultByParameter deciding whether an
		// extractor or counterparty mismatch blocks. Any other business type is blocked by either
		// mismatch.
		boolean payerNotUnique = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "payernotcliam");
		boolean payeeNotUnique = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "payeenotunique");
		if (StringUtils.equals(businessType, "rec")) {
			// 根据付款人不唯一参数控制
			Boolean resultBool = getResultByParameter(ret, payerNotUnique, isNotMerge, oppUnitNotSame);
			if (resultBool) {return ret;}
		} else if (StringUtils.equals(businessType, "pay")) {
			// 根据收款人不唯一参数控制
			Boolean resultBool = getResultByParameter(ret, payeeNotUnique, isNotMerge, oppUnitNotSame);
			if (resultBool) {return ret;}
		} else if (isNotMerge || oppUnitNotSame) {
			ret.setErrorMsg(ResManager.loadKDString(
					"\u53ea\u6709\u76f8\u540c\u4e1a\u52a1\u7c7b\u578b\uff08\u7968\u636e\u7684\u8bdd\u8fd8\u8981\u6c42\u662f\u76f8\u540c\u7c7b\u522b\uff09\u3001\u8d44\u91d1\u7ec4\u7ec7\u3001\u94f6\u884c\u8d26\u53f7\u3001\u5bf9\u65b9\u6237\u540d\u3001\u5e01\u79cd\u7684\u901a\u77e5\u5355\u624d\u80fd\u5408\u5e76\u3002", "NoticeListPlugin_18",
					"fi-cas-formplugin", new Object[0]));
			return ret;
		}
		// The fee mismatch found in the loop is reported only after the parameter checks have
		// passed.
		if (infoNotSame) {
			ret.setErrorMsg(ResManager.loadKDString("\u6240\u5408\u5e76\u5355\u636e\u7684\u516c\u5171\u4fe1\u606f\uff08\u6536\u6b3e\u7c7b\u578b\u3001\u4ed8\u6b3e\u7c7b\u578b\u3001\u4ed8\u6b3e\u4eba\u3001\u624b\u7eed\u8d39\u4fe1\u606f\uff09\u4e0d\u4e00\u81f4\uff0c\u4e0d\u5141\u8bb8\u5408\u5e76\u3002",
					"NoticeListPlugin_19", "fi-cas-formplugin", new Object[0]));
			return ret;
		}

		Map<String, Object> sameFiled = new HashMap<>(10);// 要处理的部分公共字段
		DynamicObject unClaim = null;
		// 合并的公共字段
		if (!unClaims.isEmpty()) {
			// The first claimed notice supplies the claim-side fields, and a missing reference
			// defaults to id 0. With no claimed notices sameFiled gets none of these keys, so
			// claimMerge writes null into them.
			unClaim = unClaims.get(0);
			Long recpaytype = 0L;
			if (EmptyUtil.isNoEmpty(unClaim.getDynamicObject("recpaytype"))) {
				recpaytype = unClaim.getDynamicObject("recpaytype").getLong("id");
			}
			Long payType = 0L;
			if (EmptyUtil.isNoEmpty(unClaim.getDynamicObject("paytype"))) {
				payType = unClaim.getDynamicObject("paytype").getLong("id");
			}

			Long recbasepayee = 0L;
			if (EmptyUtil.isNoEmpty(unClaim.getDynamicObject("recbasepayee"))) {
				recbasepayee = unClaim.getDynamicObject("recbasepayee").getLong("id");
			}
			String payeetype = unClaim.getString("payeetype");
			String recviewpayer = unClaim.getString("recviewpayer");
			String recpayee = unClaim.getString("recpayee");
			String paymenttype = unClaim.getString("paymenttype");
			String recpayer = unClaim.getString("recpayer");
			String type = unClaim.getString("businesstype");
			// Every further claimed notice must match the first one. For rec this means type,
			// payment type and payer; for pay it means pay type, payee type and recviewpayer. The
			// business type used is the first claimed notice's, and the first mismatch ends the
			// loop.
			if (unClaims.size() > 1) {// 判断公共信息
				for (int j = 1; j < unClaims.size(); j++) {
					unClaim = unClaims.get(j);
					if ("rec".equals(type) && (recpaytype
							.compareTo(unClaim.getDynamicObject("recpaytype").getLong("id")) != 0
							|| !StringUtils.equals(paymenttype, unClaim.getString("paymenttype"))
							|| !StringUtils.equals(recpayer, unClaim.getString("recpayer")))) {
						infoNotSame = true;
						break;
					}
					if ("pay".equals(type) && (payType.compareTo(unClaim.getDynamicObject("payType").getLong("id")) != 0
							|| !StringUtils.equals(payeetype, unClaim.getString("payeetype"))
							|| !StringUtils.equals(recviewpayer, unClaim.getString("recviewpayer")))) {
						infoPayNotSame = true;
						break;
					}
				}
			}
			sameFiled.put("recpaytype", recpaytype);
			sameFiled.put("paymenttype", paymenttype);
			sameFiled.put("recpayer", recpayer);
			sameFiled.put("paytype", payType);
			sameFiled.put("recbasepayee", recbasepayee);
			sameFiled.put("payeetype", payeetype);
			sameFiled.put("recviewpayer", recviewpayer);
			sameFiled.put("recpayee", recpayee);
		}
		// The pay-side mismatch is reported before the receipt-side one; either stops the merge.
		if (infoPayNotSame) {
			ret.setErrorMsg(ResManager.loadKDString("\u6240\u5408\u5e76\u5355\u636e\u7684\u516c\u5171\u4fe1\u606f\uff08\u4ed8\u6b3e\u7c7b\u578b\u3001\u6536\u6b3e\u4eba\u7c7b\u578b\u3001\u6536\u6b3e\u4eba\uff09\u4e0d\u4e00\u81f4\uff0c\u4e0d\u5141\u8bb8\u5408\u5e76\u3002",
					"CommonOperationHandler_5", "fi-cas-business", new Object[0]));
			return ret;
		}
		if (infoNotSame) {
			ret.setErrorMsg(ResManager.loadKDString("\u6240\u5408\u5e76\u5355\u636e\u7684\u516c\u5171\u4fe1\u606f\uff08\u6536\u6b3e\u7c7b\u578b\u3001\u4ed8\u6b3e\u4eba\u7c7b\u578b\u3001\u4ed8\u6b3e\u4eba\u3001\u624b\u7eed\u8d39\u4fe1\u606f\uff09\u4e0d\u4e00\u81f4\uff0c\u4e0d\u5141\u8bb8\u5408\u5e76\u3002",
					"CommonOperationHandler_3", "fi-cas-business", new Object[0]));
			return ret;
		}
		// A date mismatch is a warning, not an error. On the first call the method returns with
		// needUserConfirm and merges nothing; a call with isNotComfirm false skips this step and
		// merges using the latest day.
		if (isNotComfirm && isNotSameDate) {
			ret.setWarningMsg(ResManager
					.loadKDString("\u60a8\u8981\u5408\u5e76\u7684\u901a\u77e5\u5355\u4e1a\u52a1\u65e5\u671f\u4e0d\u4e00\u81f4\uff0c\u5c06\u4ee5\u6700\u665a\u7684\u65e5\u671f\u4f5c\u4e3a\u7edf\u4e00\u7684\u4e1a\u52a1\u65e5\u671f\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "CommonOperationHandler_4",
							"fi-cas-business", new Object[0]));
			ret.put("needUserConfirm", true);
			return ret;
		}

		// 已存在多笔认领单时不允许合并
		List<String> billno = Arrays.stream(recClaimBill).map(noticeBill -> noticeBill.getString("billno"))
				.collect(Collectors.toList());
		// More than one CLAIM-type claim bill across all selected notices, in any status, blocks
		// the merge; otherwise claimMerge moves every such bill onto the merged notice's number.
		QFilter qFilter = new QFilter("claimno", "in", billno);
		QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
		DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill", "id",
				new QFilter[]{qFilter, claimtypeQf});
		if (CasHelper.isNotEmpty(claimblls) && claimblls.length > 1) {
			ret.setErrorMsg(ResManager.loadKDString("\u6240\u9009\u8ba4\u9886\u901a\u77e5\u5355\u4e2d\uff0c\u5df2\u5b58\u5728\u591a\u7b14\u8ba4\u9886\u5355\uff0c\u4e0d\u5141\u8bb8\u5408\u5e76\u8ba4\u9886\u3002", "NoticeListPlugin_28",
					"fi-cas-formplugin", new Object[0]));
			return ret;
		}

		// Org, currency, account and bank are stored as primary keys. isaddfee uses the
		// accumulated flag rather than the first notice's own value.
		sameFiled.put("businessType", businessType);
		sameFiled.put("org", org.getPkValue());
		sameFiled.put("oppUnit", oppUnit);
		sameFiled.put("currency", currency.getPkValue());
		sameFiled.put("isaddfee", isaddfeeTemp);
		if (EmptyUtil.isNoEmpty(accountbank)) {// 收款时传入收款银行账号
			sameFiled.put("accountbank", accountbank.getPkValue());
		}
		if (EmptyUtil.isNoEmpty(bank)) {
			sameFiled.put("bank", bank.getPkValue());
		}
		sameFiled.put("settlementtype", settlementtype);
		sameFiled.put("bizdate", bizdate);
		// claimMerge does all the writing; its returned map is copied key by key into the result.
		Map claimMergeRet = claimMerge(recClaimBill, sameFiled);
		// 合并后Id 流水号信息
		Set<Map.Entry> entrySet = claimMergeRet.entrySet();
		for (Map.Entry<String, Object> entry: entrySet) {
			ret.put(entry.getKey(), entry.getValue());
		}
		ret.setSuccess(true);
		return ret;
	}

	/**
	 * 认领通知单合并操作
	 *
	 * @param recClaimBills
	 *   合并的认领通知单
	 * @param sameFiled
	 *   合并公共字段值
	 */
	public static Map claimMerge(DynamicObject[] recClaimBills, Map<String, Object> sameFiled) {
		// 1、生成合并后的主表
		DynamicObject mergeClaim = new DynamicObject(recClaimBills[0].getDynamicObjectType());
		mergeClaim.set("org", sameFiled.get("org"));
		// The id is generated up front because sources, earlier children and claim bills all store
		// it in margeid or sourceid before anything is saved.
		Long pkId = DB.genGlobalLongId();
		mergeClaim.set("id", pkId);
		// The merged notice starts with bill status "A" and mergestatus ALMARGE, the status that
		// cancel-merge checks for.
		mergeClaim.set("billstatus", "A");
		mergeClaim.set("mergestatus", MergeStatusEnum.ALMARGE.getValue());
		mergeClaim.set("createtime", new Date());
		mergeClaim.set("creator", Long.valueOf(RequestContext.get().getUserId()));

		// 公共字段取值
		mergeClaim.set("businessType", sameFiled.get("businessType"));
		mergeClaim.set("oppunit", sameFiled.get("oppUnit"));
		// Counterparty bank number and bank name are copied only when every source holds the same
		// text; otherwise they stay empty.
		if (isJudgeSameField(recClaimBills, "oppbanknumber")) {
			mergeClaim.set("oppbanknumber", recClaimBills[0].getString("oppbanknumber"));
		}
		if (isJudgeSameField(recClaimBills, "oppbank")) {
			mergeClaim.set("oppbank", recClaimBills[0].getString("oppbank"));
		}
		mergeClaim.set("currency", sameFiled.get("currency"));
		mergeClaim.set("isaddfee", sameFiled.get("isaddfee"));
		mergeClaim.set("accountbank", sameFiled.get("accountbank"));
		mergeClaim.set("bank", sameFiled.get("bank"));
		mergeClaim.set("settlementtype", sameFiled.get("settlementtype"));
		mergeClaim.set("bizdate", sameFiled.get("bizdate"));

		mergeClaim.set("recpaytype", sameFiled.get("recpaytype"));
		mergeClaim.set("paymenttype", sameFiled.get("paymenttype"));
		mergeClaim.set("recpayer", sameFiled.get("recpayer"));
		mergeClaim.set("paytype", sameFiled.get("paytype"));
		mergeClaim.set("recbasepayee", sameFiled.get("recbasepayee"));
		mergeClaim.set("payeetype", sameFiled.get("payeetype"));
		mergeClaim.set("recviewpayer", sameFiled.get("recviewpayer"));
		mergeClaim.set("recpayee", sameFiled.get("recpayee"));

		// 生成单据编号
		String generateNumber = CodeRuleHelper.generateNumber(recClaimBills[0].getDataEntityType().getName(),
				mergeClaim, null, null);
		mergeClaim.set("billno", generateNumber);

		// 2、取值
		BigDecimal reamount = BigDecimal.ZERO;
		BigDecimal payamount = BigDecimal.ZERO;
		BigDecimal fee = BigDecimal.ZERO;
		BigDecimal claimedamount = BigDecimal.ZERO;
		BigDecimal unClaimedamount = BigDecimal.ZERO;
		BigDecimal e_discountamt = BigDecimal.ZERO;
		// Each iteration overwrites this flag, so it ends up equal to the last source's
		// singlestream value.
		Boolean singleStream = false;
		String claimstatus = ClaimStatusEnum.WAIT.getValue();
		// 收款明细
		DynamicObjectCollection entry = mergeClaim.getDynamicObjectCollection("entryentity");
		// The field lists of each entry type are read from entity metadata. Every listed field is
		// copied row by row from each source into new rows of the merged notice.
		Set<String> claimFields = EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "entryentity" + ".");
		// 付款明细
		DynamicObjectCollection payentity = mergeClaim.getDynamicObjectCollection("payentity");
		Set<String> payClaimFields = EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "payentity" + ".");
		// 认领类型分录
		DynamicObjectCollection typeEntry = mergeClaim.getDynamicObjectCollection("entryentity1");
		Set<String> typeFields = EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "entryentity1" + ".");
		DynamicObject recClaimBill = null;

		// 认领单集合
		Set<String> joinclaim = new HashSet<>(10);
		// 认领组织集合
		Set<String> joinunit = new HashSet<>(10);
		// 认领规则集合
		Set<String> joinrule = new HashSet<>(10);
		// Claim-type rows are keyed by claimtype, holding the claimtypeid values already copied. A
		// row is copied only the first time its (claimtype, claimtypeid) pair appears, so the
		// merged notice carries no duplicate assignee rows.
		Map<String, Set<String>> addUserMap = new HashMap<>();
		Set<String> adduser = new HashSet<>();
		for (int i = 0; i < recClaimBills.length; i++) {
			recClaimBill = recClaimBills[i];
			// 收款明细域取值
			DynamicObjectCollection recEntry = recClaimBill.getDynamicObjectCollection("entryentity");
			if (EmptyUtil.isNoEmpty(recEntry)) {
				for (DynamicObject dynamicObject : recEntry) {
					DynamicObject newEntry = entry.addNew();
					for (String chgField : claimFields) {
						newEntry.set(chgField, dynamicObject.get(chgField));
					}
					// 合计折扣金额
					e_discountamt = e_discountamt.add(dynamicObject.getBigDecimal("e_discountamt"));
				}
			}

			// 付款明细域取值
			DynamicObjectCollection payEntry = recClaimBill.getDynamicObjectCollection("payentity");
			if (EmptyUtil.isNoEmpty(payEntry)) {
				for (DynamicObject dynamicObject : payEntry) {
					DynamicObject newEntry = payentity.addNew();
					for (String chgField : payClaimFields) {
						newEntry.set(chgField, dynamicObject.get(chgField));
					}
				}
			}
			if (ClaimStatusEnum.PART.getValue().equals(recClaimBill.getString("claimstatus"))
					|| ClaimStatusEnum.CLAIMED.getValue().equals(recClaimBill.getString("claimstatus"))) {
				claimstatus = ClaimStatusEnum.PART.getValue();
			}
			singleStream = recClaimBill.getBoolean("singlestream");
			if (singleStream) {
				singleStream = true;
			}
			// Header amounts are plain sums: two sources with reamount 100 and 250 give 350.
			reamount = reamount.add(recClaimBill.getBigDecimal("reamount"));
			payamount = payamount.add(recClaimBill.getBigDecimal("payamount"));
			fee = fee.add(recClaimBill.getBigDecimal("fee"));
			claimedamount = claimedamount.add(recClaimBill.getBigDecimal("claimedamount"));
			unClaimedamount = unClaimedamount.add(recClaimBill.getBigDecimal("unclaimamount"));
			if (EmptyUtil.isNoEmpty(recClaimBill.getString("joinclaim"))) {
				joinclaim.addAll(Arrays.asList(recClaimBill.getString("joinclaim").split(",")));
			}
			if (EmptyUtil.isNoEmpty(recClaimBill.getString("joinunit"))) {
				joinunit.addAll(Arrays.asList(recClaimBill.getString("joinunit").split(",")));
			}
			if (EmptyUtil.isNoEmpty(recClaimBill.getString("joinrule"))) {
				joinrule.addAll(Arrays.asList(recClaimBill.getString("joinrule").split(",")));
			}

			// 认领类型域取值
			DynamicObjectCollection claimtypeEntry = recClaimBill.getDynamicObjectCollection("entryentity1");
			if (EmptyUtil.isNoEmpty(claimtypeEntry)) {
				for (DynamicObject dynamicObject : claimtypeEntry) {
					adduser = addUserMap.get(dynamicObject.getString("claimtype"));
					if (adduser == null) {
						adduser = new HashSet<>();
					}
					if (!adduser.contains(dynamicObject.getString("claimtypeid"))) {
						adduser.add(dynamicObject.getString("claimtypeid"));
						addUserMap.put(dynamicObject.getString("claimtype"), adduser);
						DynamicObject newEntry = typeEntry.addNew();
						for (String chgField : typeFields) {
							newEntry.set(chgField, dynamicObject.get(chgField));
						}
					}
				}
			}
		}

		// 人员信息
		String claimusersStr = "";
		Set<Object> allUserIds = new HashSet<>();
		Set<String> adduserTemp = new HashSet<>();
		// Assignees are expanded into user ids by claimtype key: "1" ids are users, "2" are user
		// groups (users of enabled groups from fbd_usergroup), "3" are organisations (all their
		// users) and "4" are roles. The names of the resulting users are joined as a set into
		// claimusers.
		for (Map.Entry<String, Set<String>> userType: addUserMap.entrySet()) {
			adduserTemp = userType.getValue();
			if (EmptyUtil.isNoEmpty(adduserTemp)) {
				if (StringUtils.equals("1", userType.getKey())) { // 人员
					allUserIds.addAll(adduserTemp.stream().map(userid -> Long.valueOf(userid)).collect(Collectors.toSet()));
				} else if (StringUtils.equals("2", userType.getKey())) { // 用户组
					Set<Long> collect = adduserTemp.stream().map(Long::valueOf).collect(Collectors.toSet());
					DynamicObjectCollection query = QueryServiceHelper.query("fbd_usergroup", "entryentity" +
									".userfield",
							new QFilter[]{new QFilter("id", "in", collect).and("enable",
									"=", "1")}, null);
					allUserIds.addAll(query.stream().map(userGroup -> userGroup.getLong("entryentity.userfield"))
							.collect(Collectors.toList()));
				} else if (StringUtils.equals("3", userType.getKey())) { // 组织
					allUserIds.addAll(UserServiceHelper
							.getAllUsersOfOrg(0,
									userType.getValue().stream().map(org -> Long.valueOf(org)).collect(Collectors.toList()),
									true, false));
				} else if (StringUtils.equals("4", userType.getKey())) { // 角色
					Iterator<String> roleIt = adduserTemp.iterator();
					while (roleIt.hasNext()) {
						allUserIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleIt.next())));
					}
				}
			}
		}
		if (!EmptyUtil.isEmpty(allUserIds)) {
			DynamicObjectCollection userNames = QueryServiceHelper.query("bos_user", "id,name",
					new QFilter[]{new QFilter("id", "in", allUserIds)});
			claimusersStr = String.join(",", userNames.stream()
					.map(dy -> dy.getString("name"))
					.collect(Collectors.toCollection(HashSet::new)));
		}

		// 认领单
		String joinclaimStr = String.join(",", joinclaim);
		// 认领组织
		String joinunitStr = String.join(",", joinunit);
		// 认领规则
		String joinruleStr = String.join(",", joinrule);
		// Each joined text is cut to its first 1024 characters before it is stored; a
		// 1,500-character user list keeps characters 0 to 1023.
		mergeClaim.set("claimusers", claimusersStr.length() > 1024 ? claimusersStr.substring(0, 1024) : claimusersStr);
		mergeClaim.set("joinclaim", joinclaimStr.length() > 1024 ? joinclaimStr.substring(0, 1024) : joinclaimStr);
		mergeClaim.set("joinunit", joinunitStr.length() > 1024 ? joinunitStr.substring(0, 1024) : joinunitStr);
		mergeClaim.set("joinrule", joinruleStr.length() > 1024 ? joinruleStr.substring(0, 1024) : joinruleStr);
		// 业务金额
		mergeClaim.set("payamount", payamount);
		mergeClaim.set("reamount", reamount);
		mergeClaim.set("fee", fee);
		mergeClaim.set("singleStream", singleStream);
		mergeClaim.set("claimedamount", claimedamount);
		mergeClaim.set("unclaimamount", unClaimedamount);
		mergeClaim.set("claimstatus", claimstatus);

		// Second pass over the sources. Notices that were themselves merge results (ALMARGE) are
		// deleted and their children moved to the new id. Ordinary notices are marked MARFED,
		// pointed at pkId and reset. claimNos gathers every number whose claim bills and bill
		// documents must follow the new number.
		List<String> claimNos = new ArrayList<>(10);
		List<String> bankcheckflagList = new ArrayList<>(10);
		// 修改合并后原单据状态
		// 根据合并后的单据Id，查询被合并的的 子单
		DynamicObject[] childClaim = null;
		List<Long> sourceClaimId = new ArrayList<>(10);
		List<DynamicObject> updateRec = new ArrayList<>(10);
		List<DynamicObject> deleteRec = new ArrayList<>(10);
		Set<Long> allSingDetailBill = new HashSet<>();
		for (int i = 0; i < recClaimBills.length; i++) {
			recClaimBill = recClaimBills[i];
			if (StringUtils.equals(recClaimBill.getString("mergestatus"), MergeStatusEnum.ALMARGE.getValue())) {
				sourceClaimId.add(recClaimBill.getLong("id"));
				deleteRec.add(recClaimBill);
			} else {
				allSingDetailBill.add(recClaimBill.getLong("id"));
				recClaimBill.set("mergestatus", MergeStatusEnum.MARFED.getValue());
				recClaimBill.set("margeid", pkId);
				// The source loses its receipt entries, fee and claimed amount, and its unclaimed
				// amount is reset to payamount for pay or to reamount otherwise. A source later
				// detached by doCancelMerge, which changes only its merge fields, therefore shows
				// as unclaimed.
				recClaimBill.set("entryentity", null);
				recClaimBill.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
				recClaimBill.set("claimedamount", BigDecimal.ZERO);
				if ("pay".equals(recClaimBill.getString("businessType"))) { // 付款类型时,未认领金额取付款单金额
					recClaimBill.set("unclaimamount", recClaimBill.getBigDecimal("payamount"));
				} else {
					recClaimBill.set("unclaimamount", recClaimBill.getBigDecimal("reamount"));
				}
				recClaimBill.set("fee", BigDecimal.ZERO);
				recClaimBill.set("isaddfee", false);
				// 收集认领通知单的银行认领信息
				DynamicObjectCollection entryEntity = recClaimBill.getDynamicObjectCollection("bankcheckentity");
				for (DynamicObject bankEntry : entryEntity) {
					bankcheckflagList.add(bankEntry.getString("ebankcheckflag"));
				}
				updateRec.add(recClaimBill);
			}
			claimNos.add(recClaimBill.getString("billno"));
		}

		// 已经是上几次合并的单据
		List<DynamicObject> updateChildRec = new ArrayList<>();
		// Children of earlier merges that are being folded in keep MARFED but now point at pkId.
		// Their numbers and bank-check flags are added in the same way as for direct sources.
		QFilter margeid = new QFilter("margeid", "in", sourceClaimId);
		// 查表取单子
		childClaim = BusinessDataServiceHelper.load("cas_claimcenterbill",
				"billno,margeid,bankcheckentity.ebankcheckflag", new QFilter[]{margeid});
		if (EmptyUtil.isNoEmpty(childClaim)) {
			for (DynamicObject child : childClaim) {
				allSingDetailBill.add(child.getLong("id"));
				child.set("margeid", pkId);
				claimNos.add(child.getString("billno"));
				// 收集认领通知单的银行认领信息
				DynamicObjectCollection childEntryEntity = child.getDynamicObjectCollection("bankcheckentity");
				for (DynamicObject bankEntry : childEntryEntity) {
					bankcheckflagList.add(bankEntry.getString("ebankcheckflag"));
				}
				updateChildRec.add(child);
			}
		}
		// 银行认领信息不为空，则更新至主表
		if (bankcheckflagList.size() > 0) {
			DynamicObjectCollection bankCheckEntity = mergeClaim.getDynamicObjectCollection("bankcheckentity");
			for (String item : bankcheckflagList) {
				DynamicObject entryEntity = bankCheckEntity.addNew();
				entryEntity.set("ebankcheckflag", item);
			}
			String bankcheckflag = String.join(",",
					bankcheckflagList.stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList()));
			mergeClaim.set("bankcheckflag",
					bankcheckflag.length() > 1024 ? bankcheckflag.substring(0, 1024) : bankcheckflag);
		}

		// Claim bills of every source and child move to the merged notice: new claimno and
		// sourceid, the merged claim status and the total reamount. Bills whose status is not "C"
		// also get isnoticemerge set.
		DynamicObject[] load = BusinessDataServiceHelper.load("cas_claimbill",
				"id,claimno,sourceid,claimstatus,billstatus,isnoticemerge,reamount",
				new QFilter[]{new QFilter("claimno", "in", claimNos)});
		if (EmptyUtil.isNoEmpty(load)) {
			for (DynamicObject dynamicObject : load) {
				dynamicObject.set("claimno", generateNumber);
				dynamicObject.set("sourceid", pkId);
				dynamicObject.set("claimstatus", claimstatus);
				dynamicObject.set("reamount", reamount);
				if (!StringUtils.equals(dynamicObject.getString("billstatus"), "C")) {
					dynamicObject.set("isnoticemerge", true);
				}
			}
		}
		// Trade and draft fields come from the ordinary source or child with the latest tradetime;
		// bizdate keeps the value from sameFiled.
		if (allSingDetailBill.size() > 0) {
			// 获取最后日期的交易明细
			setLatestDetailFields(mergeClaim, allSingDetailBill, false);
		}

		// 获取认领单工作台分组表数据
		DynamicObjectCollection claimBillCategoryRecords = QueryServiceHelper
				.query(CAS_CLAIM_CATEGORY, "id,type",
						new QFilter[]{new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId()))
								.and("noticeid", "=", recClaimBills[0].getLong("id"))});
		// 分类树
		DynamicObject categoryRecord = null;
		// If the current user has a grouping row for the first source, a row of the same type is
		// prepared for the merged notice. The rows of deleted merge results are removed inside the
		// transaction.
		if (!CollectionUtils.isEmpty(claimBillCategoryRecords) && claimBillCategoryRecords.get(0) != null) {
			categoryRecord = new DynamicObject(MetadataServiceHelper.getDataEntityType(CAS_CLAIM_CATEGORY));
			categoryRecord.set("userid", Long.valueOf(RequestContext.get().getUserId()));
			categoryRecord.set("noticeid", mergeClaim.getLong("id"));
			categoryRecord.set("type", claimBillCategoryRecords.get(0).getLong("type"));
		}

		// 同步更新票据单据上的认领通知单编号
		List<DynamicObject> cmdRecs = new ArrayList<>(10);
		List<DynamicObject> cmdSignRecs = new ArrayList<>(10);
		// Receivable bills and electronic-sign records that refer to any old notice number are
		// switched to the new number and saved later in their own transaction.
		if (EmptyUtil.isNoEmpty(claimNos)) {
			QFilter qFilter = new QFilter("claimnoticebillno", "in", claimNos);
			DynamicObject[] cdmBills = BusinessDataServiceHelper.load("cdm_receivablebill", "claimnoticebillno",
					new QFilter[]{qFilter});
			if (EmptyUtil.isNoEmpty(cdmBills)) {
				for (DynamicObject cdmBill : cdmBills) {
					cdmBill.set("claimnoticebillno",generateNumber);
					cmdRecs.add(cdmBill);
				}
			}
			qFilter = new QFilter("signnoticebill", "in", claimNos);
			DynamicObject[] cdmSignBills = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "signnoticebill",
					new QFilter[]{qFilter});
			if (EmptyUtil.isNoEmpty(cdmSignBills)) {
				for (DynamicObject cdmBill : cdmSignBills) {
					cdmBill.set("signnoticebill",generateNumber);
					cmdSignRecs.add(cdmBill);
				}
			}
		}
		// 更新合并后的状态
		try (TXHandle tx = TX.requiresNew()) {
			// All notice-side writes share this transaction: merged notice, reset sources,
			// re-pointed children, claim bills, grouping row, then deletion of absorbed merge
			// results and of the user's grouping rows for them. Any exception marks rollback and
			// is rethrown.
			try {
			SaveServiceHelper.save(new DynamicObject[]{mergeClaim});
			SaveServiceHelper.save(updateRec.toArray(new DynamicObject[0]));
			SaveServiceHelper.save(updateChildRec.toArray(new DynamicObject[0]));
			SaveServiceHelper.save(load);
			if (categoryRecord != null) {
				// 更新认领单工作台分组表数据
				SaveServiceHelper.save(new DynamicObject[]{categoryRecord});
			}
			DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"),
					deleteRec.stream().map(DataEntityBase::getPkValue).toArray());
			// 删除认领单工作台分组表数据
			DeleteServiceHelper.delete(CAS_CLAIM_CATEGORY,
					new QFilter[]{new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId())).and(new QFilter(
							"noticeid", "in", deleteRec.stream().map(DataEntityBase::getPkValue)
							.collect(Collectors.toList())))});
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
		// 票据单据在单独的事务中保存
		try (TXHandle tx = TX.requiresNew()) {
			// Bill-document updates run in a second transaction opened after the first one has
			// closed, so a failure here does not undo the notice-side merge.
			if (EmptyUtil.isNoEmpty(cmdRecs)) {
				SaveServiceHelper.save(cmdRecs.toArray(new DynamicObject[0]));
			}
			if (EmptyUtil.isNoEmpty(cmdSignRecs)) {
				SaveServiceHelper.save(cmdSignRecs.toArray(new DynamicObject[0]));
			}
		}
		Map ret = new HashMap<>();
		ret.put("generateNumber", generateNumber);
		ret.put("pkId", pkId);
		return ret;
	}

	// 判断原单据中字段值是否完全一致
	private static boolean isJudgeSameField(DynamicObject[] recClaimBills, String field) {
		// Counts the notices whose text equals the first one's, the first included, which is why
		// the count starts at 1. It returns true only when the count equals the array length: A,
		// A, B gives 2 of 3 and false, one notice gives true, and an empty array gives false.
		int sameSize = 1;
		String fieldTemp = "";
		String fieldValue = "";
		for (int i = 0; i < recClaimBills.length; i++) {
			DynamicObject recClaim = recClaimBills[i];
			if (i > 0) {
				fieldTemp = recClaim.getString(field);
				if (StringUtils.equals(fieldValue, fieldTemp)) {
					sameSize++;
					continue;
				} else {
					continue;
				}
			}
			fieldValue = recClaim.getString(field);
		}
		if (sameSize == recClaimBills.length) {
			return true;
		}
		return false;
	}

	// 获取最后一笔收款明细
	private static void setLatestDetailFields(DynamicObject mergeClaim, Set<Long> allSingDetailBill, boolean isCancelMerge) {
		// Loads at most one notice among the ids, ordered by tradetime descending, and copies its
		// trade and draft fields onto mergeClaim in memory; the caller saves. bizdate is copied
		// only for cancel-merge, and with no row mergeClaim stays unchanged.
		QFilter allsingleBillIdsQfilter = new QFilter("id", "in", allSingDetailBill);
		DynamicObject[] valiaDateBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "tradetime," +
						"drawbilldate,draftbillexpiredate,bizdate,tradedetailno,draftbilltype," +
						"drawername,detailid",
				new QFilter[]{allsingleBillIdsQfilter}, "tradetime desc", 1);
		if (null != valiaDateBills && valiaDateBills.length > 0) {
			DynamicObject valiaDateBill = valiaDateBills[0];
			mergeClaim.set("tradetime", valiaDateBill.getDate("tradetime"));
			mergeClaim.set("draftbillexpiredate", valiaDateBill.getDate("draftbillexpiredate"));
			mergeClaim.set("drawbilldate", valiaDateBill.getDate("drawbilldate"));
			mergeClaim.set("tradedetailno", valiaDateBill.getString("tradedetailno"));
			mergeClaim.set("draftbilltype", valiaDateBill.getDynamicObject("draftbilltype"));
			mergeClaim.set("drawername", valiaDateBill.getString("drawername"));
			mergeClaim.set("detailid", valiaDateBill.getString("detailid"));
			if(isCancelMerge){
				//如果是取消合并，则同时更新业务日期
				mergeClaim.set("bizdate", valiaDateBill.getDate("bizdate"));
			}
		}
	}

	public static InvokeResult beforeCancleMerge(Object primaryKeyValue) {
		// Pre-check for cancel-merge on one notice. The notice must be a merge result (ALMARGE)
		// and must not be in SURE, APPEAL or CHANGE status. On success the loaded notice is
		// returned under claimCenterBill; a failure sets a tip and leaves success false.
		InvokeResult ret = new InvokeResult();
		DynamicObject claimCenterBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_claimcenterbill");
		Object mergestatus = claimCenterBill.getString("mergestatus");
		if (!MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)) {
			ret.setTipsMsg(
					ResManager.loadKDString("\u901a\u77e5\u5355\u4e0d\u662f\u5408\u5e76\u751f\u6210\u7684\uff0c\u65e0\u6cd5\u53d6\u6d88\u5408\u5e76\u3002", "ClaimNoticeEditPlugin_25", "fi-cas-formplugin",
							new Object[0]));
			return ret;
		}
		String claimstatus = claimCenterBill.getString("claimstatus");

		if (ClaimStatusEnum.SURE.getValue().equals(claimstatus) ||
				ClaimStatusEnum.APPEAL.getValue().equals(claimstatus) ||
				ClaimStatusEnum.CHANGE.getValue().equals(claimstatus)) {
			ret.setTipsMsg(ResManager.loadKDString("\u201c\u5df2\u786e\u8ba4\u201d\u3001\u201c\u7533\u8bc9\u4e2d\u201d\u548c\u201c\u53d8\u66f4\u4e2d\u201d\u72b6\u6001\u7684\u8ba4\u9886\u901a\u77e5\u5355\u4e0d\u80fd\u76f4\u63a5\u505a\u53d6\u6d88\u5408\u5e76\u3002",
					"ClaimNoticeEditPlugin_26", "fi-cas-formplugin", new Object[0]));
			return ret;
		}
		ret.put("claimCenterBill", claimCenterBill);
		ret.setSuccess(true);
		return ret;
	}

	/**
	 * 取消合并操作,先选中合并生成的通知单，继而选中要还原的子单
	 *
	 * @param selectPKs
	 *   要还原的子单主键
	 * @param selectId
	 *   合并生成的通知单主键
	 * @return
	 */
	public static InvokeResult doCancelMerge(Collection selectPKs, Object selectId) {
		// Splits the chosen children off the merged notice selectId; selectPKs must hold Long ids,
		// because contains is tested against getLong values. The merged notice's amounts and
		// status are reduced by the removed children. When no child or one child would remain and
		// there are no claim bills, the merged notice is deleted instead.
		InvokeResult ret = new InvokeResult();
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("cas_claimcenterbill");
		// 先选中合并的子单，选择字单找到主单
		QFilter margeid = new QFilter("margeid", "=", selectId);
		// All current children are loaded first, and the merged notice is then loaded through the
		// first child's margeid. An empty child list stops with a tip before that step.
		DynamicObject[] childClaim = BusinessDataServiceHelper.load("cas_claimcenterbill",
				"reamount,payamount,billno,margeid,mergestatus,bankcheckflag,bankcheckentity.ebankcheckflag",
				new QFilter[]{margeid});// 被合并的子单

		if (EmptyUtil.isEmpty(childClaim)) {
			ret.setTipsMsg(ResManager.loadKDString("\u9009\u62e9\u64cd\u4f5c\u7684\u6570\u636e\u88ab\u5220\u9664", "ClaimNoticeEditPlugin_27", "fi-cas-formplugin",
					new Object[0]));
			return ret;
		}
		// childPk is a modifiable list of the children that remain, and selected ids are removed
		// from it below. Because pk is a Long, remove(pk) removes by value, not by index.
		List<Long> childPk = Arrays.asList(childClaim).stream().map(dy -> dy.getLong("id")).collect(
				Collectors.toList());

		DynamicObject selectDy = childClaim[0];
		DynamicObject[] sourceDys = BusinessDataServiceHelper.load(new Object[]{selectDy.get("margeid")}, type);// 合并生成的主单
		if (EmptyUtil.isEmpty(sourceDys)) {
			ret.setTipsMsg(ResManager.loadKDString("\u5408\u5e76\u7684\u901a\u77e5\u5355\u5df2\u7ecf\u88ab\u5220\u9664\u3002", "ClaimNoticeEditPlugin_28", "fi-cas-business",
					new Object[0]));
			return ret;
		}

		DynamicObject sourceDy = sourceDys[0];

		// 合并的单据主要修改收款单的合并状态即认领单编号，剩余的信息写入主单存在的相同公共信息
		// 在关系表中找到主单的父单，拿到父单的编号作为关联查询相关的认领单，修改认领单状态和通知单状态
		String mergestatus = sourceDy.getString("mergestatus");
		if (!MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)) {
			ret.setTipsMsg(
					ResManager.loadKDString("\u901a\u77e5\u5355\u4e0d\u662f\u5408\u5e76\u751f\u6210\u7684\uff0c\u65e0\u6cd5\u53d6\u6d88\u5408\u5e76\u3002", "ClaimNoticeEditPlugin_25", "fi-cas-formplugin",
							new Object[0]));
			return ret;
		}

		String claimstatus = sourceDy.getString("claimstatus");

		if (ClaimStatusEnum.SURE.getValue().equals(claimstatus) ||
				ClaimStatusEnum.APPEAL.getValue().equals(claimstatus) ||
				ClaimStatusEnum.CHANGE.getValue().equals(claimstatus)) {
			ret.setTipsMsg(ResManager.loadKDString("\u201c\u5df2\u786e\u8ba4\u201d\u3001\u201c\u7533\u8bc9\u4e2d\u201d\u548c\u201c\u53d8\u66f4\u4e2d\u201d\u72b6\u6001\u7684\u8ba4\u9886\u901a\u77e5\u5355\u4e0d\u80fd\u76f4\u63a5\u505a\u53d6\u6d88\u5408\u5e76\u3002",
					"ClaimNoticeEditPlugin_26", "fi-cas-formplugin", new Object[0]));
			return ret;
		}
		// Claim bills of the merged notice, found by its number. An empty result is what allows
		// the merged notice to be deleted below.
		QFilter qFilter = new QFilter("claimno", "=", sourceDy.getString("billno"));
		DynamicObject[] loads = BusinessDataServiceHelper.load("cas_claimbill",
				"payentity.e_payableamt,payentity.e_payactamt,fee,claimstatus,"
						+ "entryentity.e_receivableamt,entryentity.e_discountamt,entryentity.e_fee,reamount,payamount,bankcheckentity.ebankcheckflag",
				new QFilter[]{qFilter});
		BigDecimal removeReamount = BigDecimal.ZERO;// 取消子单的金额
		BigDecimal payRemoveReamount = BigDecimal.ZERO;//付款取消合并
		Long pk = 0L;
		List<String> bankcheckflagList = new ArrayList<>();
		Set<Long> removeIds = new HashSet<>();
		boolean remainOne = false;
		// remainOne is true when exactly one child stays after the split, e.g. 3 children with 2
		// selected. In that case the merged notice itself is unmerged later.
		int number = childClaim.length - selectPKs.size();
		if (number == 1) {
			remainOne = true;
		}
		// 查找原单据的
		List<DynamicObject> cdmRecBills = new ArrayList<>(10);
		for (DynamicObject dy : childClaim) {
			pk = dy.getLong("id");
			if (selectPKs.contains(pk)) {
				// Every selected child must still be MARFED. The first one that is not stops the
				// whole operation before anything is saved.
				if (!StringUtils.equals(MergeStatusEnum.MARFED.getValue(), dy.getString("mergestatus"))) {
					ret.setTipsMsg(String.format(
							ResManager.loadKDString("\u9009\u62e9\u7684\u901a\u77e5\u5355%s\u4e0d\u662f\u88ab\u5408\u5e76\u72b6\u6001", "ClaimNoticeEditPlugin_29", "fi-cas-formplugin",
									new Object[0]), dy.getString("billno")));
					return ret;
				}
				// A selected child is detached and its amounts are added to the totals removed
				// from the merged notice. Its upstream receivable or sign records are prepared to
				// carry the child's own number again.
				dy.set("mergestatus", MergeStatusEnum.UNMARGE.getValue());
				dy.set("margeid", null);
				removeReamount = removeReamount.add(dy.getBigDecimal("reamount"));
				payRemoveReamount = payRemoveReamount.add(dy.getBigDecimal("payamount"));
				List<DynamicObject> sourceBills = findSourceCdmReceivable(pk, dy.getString("billno"));
				cdmRecBills.addAll(sourceBills);
				childPk.remove(pk);
				removeIds.add(pk);
			} else {
				// Unselected children keep their bank-check flags, which are later written back
				// onto the merged notice.
				DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("bankcheckentity");
				for (DynamicObject entry : entryEntity) {
					bankcheckflagList.add(entry.getString("ebankcheckflag"));
				}
			}
		}
		// Without any claim bill, the merged notice is deleted when no child or exactly one child
		// remains. In the one-child case every loaded child is detached as well.
		boolean isDelete = false;
		if (EmptyUtil.isEmpty(loads)) {
			if (childPk.isEmpty()) {
				isDelete = true;
			} else if (childPk.size() == 1) {
				isDelete = true;
				for (DynamicObject dy : childClaim) {
					dy.set("mergestatus", MergeStatusEnum.UNMARGE.getValue());
					dy.set("margeid", null);
					removeIds.add(pk);
				}
			}
		}
		String businesstype = sourceDy.getString("businesstype");
		DynamicObject currency = sourceDy.getDynamicObject("currency");
		// Currency precision, used only to format amounts in the over-limit message.
		int scale = currency.getInt("amtprecision");
		if (!isDelete) {
			// For pay notices the claimable balance is payamount minus fee minus the paid amounts
			// summed from the claim bills' pay entries, with payableamt added and subtracted so it
			// cancels out; single-stream notices add the fee back. E.g. payamount 1000, fee 10 and
			// payactamt 600 give 390, or 400 for single-stream, and removing children worth 500
			// stops with a tip.
			if ("pay".equals(businesstype)) {
				Boolean singleStream = sourceDy.getBoolean("singlestream");
				BigDecimal allunclaimamount = BigDecimal.ZERO;
				BigDecimal payableamt = BigDecimal.ZERO;
				BigDecimal payactamt = BigDecimal.ZERO;
				BigDecimal payAmount = sourceDy.getBigDecimal("payamount");
				for (DynamicObject load : loads) {
					DynamicObjectCollection payentity = load.getDynamicObjectCollection("payentity");
					payableamt = payableamt.add(payentity.stream().map(entry -> entry.getBigDecimal("e_payableamt"))
							.reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
					payactamt = payactamt.add(payentity.stream().map(entry -> entry.getBigDecimal("e_payactamt"))
							.reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
				}
				allunclaimamount = (payAmount.subtract(sourceDy.getBigDecimal("fee"))).add(payableamt)
						.subtract(payactamt).subtract(payableamt);
				if (singleStream) {
					allunclaimamount = allunclaimamount.add(sourceDy.getBigDecimal("fee"));
				}

				// The merged notice's payamount and unclaimed amount are reduced in memory before
				// the limit check. An early return leaves them unsaved.
				BigDecimal reamount = sourceDy.getBigDecimal("payamount");
				BigDecimal unclaimamount = sourceDy.getBigDecimal("unclaimamount");
				sourceDy.set("payamount", reamount.subtract(payRemoveReamount));
				sourceDy.set("unclaimamount", allunclaimamount.subtract(payRemoveReamount));
				// 解合并的金额大于未认领金额时，不允许生成新的数据
				if (payRemoveReamount.compareTo(allunclaimamount) > 0) {
					if (allunclaimamount.compareTo(BigDecimal.ZERO) < 0) {
						allunclaimamount = BigDecimal.ZERO;
					}
					allunclaimamount = allunclaimamount.setScale(payRemoveReamount.scale());
					String removeAmountText = String.valueOf(payRemoveReamount.setScale(scale));
					String unclaimAmountText = String.valueOf(allunclaimamount.setScale(scale));
					ret.setTipsMsg(String.format(
							ResManager.loadKDString("\u60a8\u8981\u53d6\u6d88\u5408\u5e76\u7684\u660e\u7ec6\u91d1\u989d\u5408\u8ba1%1$s\u5df2\u8d85\u8fc7\u672a\u88ab\u8ba4\u9886\u7684\u91d1\u989d\u5408\u8ba1%2$s\uff0c\u65e0\u6cd5\u53d6\u6d88\u5408\u5e76\u3002",
									"ClaimNoticeEditPlugin_30", "fi-cas-formplugin", new Object[0]), removeAmountText, unclaimAmountText));
					return ret;
				}

				// The status follows the claim bills. No payable amount gives WAIT; a positive
				// payable with the merged notice's earlier unclaimed amount at or below zero gives
				// CLAIMED; anything else gives PART.
				if (payableamt.compareTo(BigDecimal.ZERO) == 0) {
					claimstatus = ClaimStatusEnum.WAIT.getValue();
				} else if (payableamt.compareTo(BigDecimal.ZERO) > 0 && unclaimamount.compareTo(BigDecimal.ZERO) <= 0) {
					claimstatus = ClaimStatusEnum.CLAIMED.getValue();
				} else {
					claimstatus = ClaimStatusEnum.PART.getValue();
				}
			} else {
				// For receipt notices, claimed, discount and fee totals are summed from the claim
				// bills' receipt entries, and the header fee replaces the summed fee when the
				// notice adds a fee. The claimable amount is reamount + discount + fee - claimed,
				// e.g. 1000 + 0 + 10 - 700 = 310; removing more than that stops with a tip.
				BigDecimal sumclaimedamount = BigDecimal.ZERO;
				BigDecimal sumdiscountamt = BigDecimal.ZERO;
				BigDecimal sumfee = BigDecimal.ZERO;
				for (DynamicObject load : loads) {
					DynamicObjectCollection dyColl = load.getDynamicObjectCollection("entryentity");
					sumclaimedamount = sumclaimedamount.add(dyColl.stream().map(entry -> entry.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
					sumdiscountamt = sumdiscountamt.add(dyColl.stream().map(entry -> entry.getBigDecimal("e_discountamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
					sumfee = sumfee.add(dyColl.stream().map(entry -> entry.getBigDecimal("e_fee")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
				}

				// 收款的合并后。 单据信息
				if (sourceDy.getBoolean("isaddfee")) {
					sumfee = sourceDy.getBigDecimal("fee");
				}
				// 原来主单的金额数据
				BigDecimal reamount = sourceDy.getBigDecimal("reamount");
				BigDecimal unclaimamount = sourceDy.getBigDecimal("unclaimamount");

				sourceDy.set("reamount", (reamount.subtract(removeReamount)));
				sourceDy.set("unclaimamount", unclaimamount.subtract(removeReamount));

				// 未认领金额计算
				BigDecimal sumunclaimamount = (reamount.add(sumdiscountamt).add(sumfee)).subtract((sumclaimedamount));

				//解合并的金额大于未认领金额时，不允许生成新的数据
				if (removeReamount.compareTo(sumunclaimamount) > 0) {
					if (sumunclaimamount.compareTo(BigDecimal.ZERO) < 0) {
						sumunclaimamount = BigDecimal.ZERO;
					}
					sumunclaimamount = sumunclaimamount.setScale(removeReamount.scale());
					String removeAmountText = String.valueOf(removeReamount.setScale(scale));
					String unclaimAmountText = String.valueOf(sumunclaimamount.setScale(scale));
					ret.setTipsMsg(String.format(
							ResManager.loadKDString("\u60a8\u8981\u53d6\u6d88\u5408\u5e76\u7684\u660e\u7ec6\u91d1\u989d\u5408\u8ba1%1$s\u5df2\u8d85\u8fc7\u672a\u88ab\u8ba4\u9886\u7684\u91d1\u989d\u5408\u8ba1%2$s\uff0c\u65e0\u6cd5\u53d6\u6d88\u5408\u5e76\u3002",
									"ClaimNoticeEditPlugin_30", "fi-cas-formplugin", new Object[0]), removeAmountText, unclaimAmountText));
					return ret;
				}

				// The status comes from the merged notice's own entries. Nothing claimed gives
				// WAIT; claimed at or above old reamount + fee + discount - removed gives CLAIMED,
				// e.g. 1000 + 0 + 0 - 400 = 600 with 600 claimed; anything else gives PART.
				BigDecimal claimedamount = sourceDy.getDynamicObjectCollection("entryentity").stream()
						.map(entry -> entry.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add)
						.orElse(BigDecimal.ZERO);
				BigDecimal discountamt = sourceDy.getDynamicObjectCollection("entryentity").stream()
						.map(entry -> entry.getBigDecimal("e_discountamt")).reduce(BigDecimal::add)
						.orElse(BigDecimal.ZERO);
				if (claimedamount.compareTo(BigDecimal.ZERO) == 0) {
					claimstatus = ClaimStatusEnum.WAIT.getValue();
				} else if (claimedamount.compareTo(
						reamount.add(sourceDy.getBigDecimal("fee")).add(discountamt).subtract(removeReamount)) >= 0) {
					claimstatus = ClaimStatusEnum.CLAIMED.getValue();
				} else {
					claimstatus = ClaimStatusEnum.PART.getValue();
				}

			}
			// The bank-check text and rows are rebuilt from the remaining children's flags only.
			// With no remaining flags the text becomes empty and the existing rows are left in
			// place.
			String bankcheckflag = String.join(",",
					bankcheckflagList.stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList()));

			sourceDy.set("bankcheckflag",
					bankcheckflag.length() > 1024 ? bankcheckflag.substring(0, 1024) : bankcheckflag);
			if (bankcheckflagList.size() > 0) {
				DynamicObjectCollection bankCheckEntity = sourceDy.getDynamicObjectCollection("bankcheckentity");
				bankCheckEntity.clear();
				for (String item : bankcheckflagList) {
					DynamicObject entryEntity = bankCheckEntity.addNew();
					entryEntity.set("ebankcheckflag", item);
				}
			}
			sourceDy.set("claimstatus", claimstatus);

			// Claim bills take over the new status and the reduced header amounts.
			for (DynamicObject load : loads) {
				load.set("claimstatus", claimstatus);
				load.set("reamount", sourceDy.getBigDecimal("reamount"));
				load.set("payamount", sourceDy.getBigDecimal("payamount"));
			}
		}

		// 更新认领单工作台分组表数据
		DynamicObjectCollection sourceClaimBillCategoryRecords = QueryServiceHelper
				.query(CAS_CLAIM_CATEGORY, "id,type",
						new QFilter[]{new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId())).and("noticeid", "=",
								sourceDy.getLong("id"))});
		// 分类树
		DynamicObject[] categoryRecords = new DynamicObject[removeIds.size()];
		// If the current user grouped the merged notice, each detached child gets a grouping row
		// of the same type. Otherwise the array stays null-filled, and the transaction deletes the
		// children's grouping rows instead of saving it.
		if (!CollectionUtils.isEmpty(sourceClaimBillCategoryRecords) && sourceClaimBillCategoryRecords.get(0) != null) {
			for (int i = 0; i < removeIds.size(); i++) {
				DynamicObject categoryRecord = new DynamicObject(MetadataServiceHelper.getDataEntityType(
						CAS_CLAIM_CATEGORY));
				categoryRecord.set("userid", Long.valueOf(RequestContext.get().getUserId()));
				categoryRecord.set("noticeid", new ArrayList<Long>(removeIds).get(i));
				categoryRecord.set("type", sourceClaimBillCategoryRecords.get(0).getLong("type"));
				categoryRecords[i] = categoryRecord;
			}
		}

		try (TXHandle tx = TX.requiresNew()) {
			// Notice-side writes share one transaction that rolls back on any exception. It saves
			// children and grouping data, then either deletes the merged notice and its grouping
			// row or refreshes and saves it together with its claim bills.
			try {
			SaveServiceHelper.save(childClaim);
			// 更新认领单工作台分组表数据
			if (CollectionUtils.isEmpty(sourceClaimBillCategoryRecords) || sourceClaimBillCategoryRecords.get(0) == null) {
				DeleteServiceHelper.delete(CAS_CLAIM_CATEGORY,
						new QFilter[]{new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId())).and("noticeid", "in",
								removeIds)});
			} else {
				SaveServiceHelper.save(categoryRecords);
			}
			if (isDelete) {
				DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"),
						new Object[]{sourceDy.getPkValue()});
				// 删除认领单工作台分组表数据
				DeleteServiceHelper.delete(CAS_CLAIM_CATEGORY, new QFilter[]{new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId())).and("noticeid", "=", sourceDy.getLong("id"))});
			} else {
				if (null != childPk && childPk.size() > 0) {
					Set<Long> ids = new HashSet<>(childPk);
					// Trade fields and bizdate are taken again from the remaining child with the
					// latest tradetime.
					setLatestDetailFields(sourceDys[0], ids, true);
				}
				// With one child left, the merged notice itself is set UNMARGE with no margeid,
				// and the records upstream of it are prepared to carry its number.
				if (remainOne) {
					for (DynamicObject dy : sourceDys) {
						dy.set("mergestatus", MergeStatusEnum.UNMARGE.getValue());
						dy.set("margeid", null);
						// 查找原单据的
						List<DynamicObject> sourceBills = findSourceCdmReceivable(dy.getLong("id"),
								dy.getString("billno"));
						cdmRecBills.addAll(sourceBills);
					}
				}
				SaveServiceHelper.save(sourceDys);
				SaveServiceHelper.save(loads);
			}
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
		// 票据单据在单独的事务中保存
		try (TXHandle tx = TX.requiresNew()) {
			// Upstream receivable and sign records are saved after the notice-side transaction has
			// ended, in a transaction of their own.
			if (EmptyUtil.isNoEmpty(cdmRecBills)) {
				SaveServiceHelper.save(cdmRecBills.toArray(new DynamicObject[0]));
			}
		}
		ret.setSuccess(true);
		return ret;
	}

	private static List<DynamicObject> findSourceCdmReceivable(long pkId, String claimBillNo) {
		// Finds upstream documents of one notice through the conversion tracker and sets their
		// notice-number field to claimBillNo without saving. Receivable bills are used when any
		// are linked; otherwise electronic-sign records are updated. With nothing linked an empty
		// list is returned.
		List<DynamicObject> returnList = new ArrayList<>(10);
		Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper
				.findSourceBills("cas_claimcenterbill", new Long[]{pkId});
		if (EmptyUtil.isNoEmpty(sourceBillMap)) {
			logger.info("doCancelMerge findSourceCdmReceivable sourceBillMap:{}",
					ToStringBuilder.reflectionToString(sourceBillMap, ToStringStyle.SHORT_PREFIX_STYLE));
			Set<Long> sourceBillIds = sourceBillMap.get("cdm_receivablebill");
			if (EmptyUtil.isNoEmpty(sourceBillIds)) {
				MainEntityType type = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
				DynamicObject[] sourceBillArr = BusinessDataServiceHelper.load(sourceBillIds.toArray(), type);
				if (EmptyUtil.isNoEmpty(sourceBillArr)) {
					for (DynamicObject bill : sourceBillArr) {
						bill.set("claimnoticebillno", claimBillNo);
						returnList.add(bill);
					}
				}
			} else { // 查找对方协议
				sourceBillIds = sourceBillMap.get("cdm_electronic_sign_deal");
				if (EmptyUtil.isNoEmpty(sourceBillIds)) {
					MainEntityType type = EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal");
					DynamicObject[] sourceBillArr = BusinessDataServiceHelper.load(sourceBillIds.toArray(), type);
					if (EmptyUtil.isNoEmpty(sourceBillArr)) {
						for (DynamicObject bill : sourceBillArr) {
							bill.set("signnoticebill", claimBillNo);
							returnList.add(bill);
						}
					}
				}
			}
		}
		return returnList;
	}

	/**
	 * 认领单动作[认领]发起认领前校验
	 *
	 * @param claimNoticePk
	 *   认领通知单id
	 * @return
	 */
	public static InvokeResult beforeClaim(Object claimNoticePk) {
		// Pre-check for starting a claim; claimNoticePk must be a Long. The downstream receipt
		// must be neither matched nor settled, the status must be claimable, and the current user
		// must have no submitted CLAIM-type bill on the notice. A saved one is returned under
		// recentDateId with a tip. A notice that is not found skips all checks after the first.
		InvokeResult ret = new InvokeResult();
		// 原收款单已匹配业务单据时不允许认领
		if (recValidate((Long) claimNoticePk, ret, Boolean.TRUE)) {
			ret.setTipsMsg(ResManager.loadKDString("\u8ba4\u9886\u5931\u8d25\u3002\u539f\u6536\u6b3e\u5355\u5df2\u5339\u914d\u4e1a\u52a1\u5355\u636e\uff0c\u8bf7\u5148\u524d\u5f80\u201c\u5408\u540c\u7ba1\u7406\u201d\u6216\u201c\u9500\u552e\u7ba1\u7406\u201d\u53d6\u6d88\u5339\u914d\u518d\u53d1\u8d77\u8ba4\u9886\u3002",
					"ClaimNoticeEditPlugin_41", "fi-cas-formplugin", new Object[0]));
			return ret;
		}
		// 认领时判断下通知单的状态是否为可认领[待认领，部分认领，已认领]
		DynamicObject[] loads = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,claimstatus,billno",
				new QFilter[]{new QFilter("id", "=", claimNoticePk)});
		if (!EmptyUtil.isEmpty(loads)) {
			// 待认领，部分认领，已认领
			if (!(StringUtils.equals(loads[0].getString("claimstatus"), ClaimStatusEnum.WAIT.getValue()))
					&& !(StringUtils.equals(loads[0].getString("claimstatus"), ClaimStatusEnum.PART.getValue()))
					&& !(StringUtils.equals(loads[0].getString("claimstatus"), ClaimStatusEnum.CLAIMED.getValue()))) {
				ret.setTipsMsg(ResManager.loadKDString("\u53ea\u6709\u53ef\u8ba4\u9886\u7684\u8bb0\u5f55\uff0c\u624d\u80fd\u8fdb\u884c\u8ba4\u9886\u64cd\u4f5c\u3002", "ClaimNoticeEditPlugin_31",
						"fi-cas-formplugin", new Object[0]));
				return ret;
			}
			// 存在已提交的认领单，请撤销后修改，无需新增认领单。
			QFilter qFilter = new QFilter("claimno", "=", loads[0].getString("billno"));
			QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
			QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
			QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
			DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill", "id",
					new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
			if (claimblls.length > 0) {
				ret.setTipsMsg(ResManager.loadKDString("\u5b58\u5728\u5df2\u63d0\u4ea4\u7684\u8ba4\u9886\u5355\uff0c\u8bf7\u64a4\u9500\u63d0\u4ea4\u540e\u4fee\u6539\uff0c\u65e0\u9700\u65b0\u589e\u65b0\u8ba4\u9886\u5355\u3002",
						"ClaimNoticeEditPlugin_32", "fi-cas-formplugin", new Object[0]));
				return ret;
			}
			// 打开暂存的认领单，无需新增认领单。
			QFilter saveStatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
			DynamicObject[] claimbllsSave = BusinessDataServiceHelper.load("cas_claimbill", "id,createtime",
					new QFilter[]{qFilter, saveStatusQf, creatorQf, claimtypeQf});
			if (claimbllsSave.length >= 1) {
				Object recentDateId = null;
				Date recentDate = null;
				// recentDate is set only from the first saved bill, and each later bill whose
				// createtime is after that first one replaces the chosen id.
				for (DynamicObject claimbill : claimbllsSave) {
					Date createtime = claimbill.getDate("createtime");
					if (recentDate == null) {
						recentDate = createtime;
						recentDateId = claimbill.getPkValue();
					}
					recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() : recentDateId;
				}
				ret.setTipsMsg(ResManager.loadKDString("\u5df2\u6253\u5f00\u5b58\u5728\u6682\u5b58\u7684\u8ba4\u9886\u5355\uff0c\u65e0\u9700\u65b0\u589e\u65b0\u8ba4\u9886\u5355\u3002", "ClaimNoticeEditPlugin_33",
						"fi-cas-formplugin", new Object[0]));
				ret.put("recentDateId", recentDateId);
				return ret;
			}
		}
		ret.setSuccess(true);
		return ret;
	}

	/**
	 * 认领单申诉业务
	 *
	 * @param claimNoticePk
	 *   通知单id
	 */
	public static InvokeResult beforeAppeal(Object claimNoticePk) {
		// Pre-check for an appeal on a notice. Allowed statuses depend on part confirmation, pay
		// notices with payamount above zero are refused, the current user's open appeal bills
		// block or are reused, and the appeal period is checked. A notice that is not found
		// returns success without checks.
		InvokeResult ret = new InvokeResult();
		// 根据PK获得申请通知单
		DynamicObject claimNotice = QueryServiceHelper.queryOne("cas_claimcenterbill",
				"id,claimstatus,billno,payamount,confirmdate,org,isunclaim,partconfirmflag,businesstype",
				new QFilter[]{new QFilter("id", "=", claimNoticePk)});
		if (EmptyUtil.isNoEmpty(claimNotice)) {
			boolean partConfirmParam = SystemParameterHelper.getParameterBoolean(claimNotice.getLong("org"),
					"claimpartconfirm");
			boolean partConfirmFlag = claimNotice.getBoolean("partconfirmflag");
			boolean unClaimAndPartConfirm = claimNotice.getBoolean("isunclaim")
					&& claimNotice.getBoolean("partconfirmflag");
			String claimStatus = claimNotice.getString("claimstatus");
			// 收款且支持部分确认时，可申诉的状态更广
			// 除此之外状态只能是[已确认]或[申诉中]，否则不可申诉
			if ((partConfirmParam || partConfirmFlag)
					&& StringUtils.equals(claimNotice.getString("businesstype"),
					BusinessTypeEnum.REC.getValue())) {
				boolean canAppeal = false;
				// With partconfirmflag set, PART and CLAIMED are also allowed; with only the org
				// parameter on, SURE and APPEAL remain the only statuses that pass.
				if (partConfirmFlag) {
					canAppeal = StringUtils.equals(claimStatus, ClaimStatusEnum.SURE.getValue()) || StringUtils.equals(
							claimStatus, ClaimStatusEnum.APPEAL.getValue())
							|| StringUtils.equals(claimStatus, ClaimStatusEnum.PART.getValue())
							|| StringUtils.equals(claimStatus, ClaimStatusEnum.CLAIMED.getValue());
				} else {
					canAppeal = StringUtils.equals(claimStatus, ClaimStatusEnum.SURE.getValue())
							|| StringUtils.equals(claimStatus, ClaimStatusEnum.APPEAL.getValue());
				}
				if (!canAppeal) {
					ret.setTipsMsg(ResManager
							.loadKDString("\u53ea\u6709\u5df2\u786e\u8ba4\u3001\u7533\u8bc9\u4e2d\u6216\u8005\u201c\u90e8\u5206\u786e\u8ba4\u201d\u4e3a\u662f\u7684\u8ba4\u9886\u901a\u77e5\u5355\uff0c\u4e14\u5728\u7533\u8bc9\u671f\u5185\u624d\u53ef\u4ee5\u8fdb\u884c\u7533\u8bc9\u64cd\u4f5c\u3002",
									"CommonOperationHandler2_10", "fi-cas-business", new Object[0]));
					return ret;
				}
			} else if (!(StringUtils.equals(claimNotice.getString("claimstatus"),
					ClaimStatusEnum.SURE.getValue()) || StringUtils.equals(claimNotice.getString("claimstatus"),
					ClaimStatusEnum.APPEAL.getValue()))) {
				ret.setTipsMsg(
						ResManager.loadKDString("\u53ea\u6709\u5df2\u786e\u8ba4\u548c\u7533\u8bc9\u4e2d\u7684\uff0c\u4e14\u5728\u7533\u8bc9\u671f\u5185\u624d\u53ef\u4ee5\u8fdb\u884c\u7533\u8bc9\u64cd\u4f5c", "ClaimNoticeEditPlugin_34",
								"fi-cas-formplugin", new Object[0]));
				return ret;
			}
			// 付款认领单不支持申诉
			if (claimNotice.getBigDecimal("payamount").compareTo(BigDecimal.ZERO) > 0) {
				ret.setTipsMsg(ResManager.loadKDString("\u4ed8\u6b3e\u8ba4\u9886\u4e0d\u652f\u6301\u7533\u8bc9\u3002", "ClaimNoticeEditPlugin_43", "fi-cas-formplugin",
						new Object[0]));
				return ret;
			}
			QFilter qFilter = new QFilter("claimno", "=", claimNotice.getString("billno"));
			QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.APPEAL.getValue());
			DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill",
					"id,billstatus,creator,handlestatus,createtime,claimtype",
					new QFilter[]{qFilter, claimtypeQf});
			// 以单据状态分组
			Map<String, List<DynamicObject>> billStatusGroupMap = Arrays.stream(claimblls).collect(Collectors
					.groupingBy(data -> data.getString("billstatus")));
			// 已提交
			List<DynamicObject> claimSubmitList = billStatusGroupMap.getOrDefault(BillStatusEnum.SUBMIT.getValue(),
					new ArrayList<>(0)).stream().filter(c -> {
				DynamicObject creator = c.getDynamicObject("creator");
				return EmptyUtil.isNoEmpty(creator) && creator.getLong("id") == RequestContext.get().getCurrUserId()
						&& StringUtils.equals(ClaimHandleStatusEnum.NOTCLAIM.getValue(), c.getString("handlestatus"));
			}).collect(Collectors.toList());
			List<DynamicObject> claimAuditList = billStatusGroupMap.getOrDefault(BillStatusEnum.AUDIT.getValue(),
					new ArrayList<>(0));
			if (claimSubmitList.size() > 0) {
				// 存在已提交的申诉单，请撤销提交后修改，无需新增新申诉单。
				ret.setTipsMsg(ResManager.loadKDString("\u5b58\u5728\u5df2\u63d0\u4ea4\u7684\u7533\u8bc9\u5355\uff0c\u8bf7\u64a4\u9500\u63d0\u4ea4\u540e\u4fee\u6539\uff0c\u65e0\u9700\u65b0\u589e\u65b0\u7533\u8bc9\u5355",
						"ClaimNoticeEditPlugin_35", "fi-cas-formplugin", new Object[0]));
				return ret;
			}
			// 未认领入账过且部分确认的通知单已有审核申诉单时不允许二次申诉
			if (unClaimAndPartConfirm && claimAuditList.size() > 0) {
				// 该认领通知单为未认领入账过且申诉过的认领通知单，不允许二次申诉。
				ret.setTipsMsg(ResManager.loadKDString("\u8be5\u8ba4\u9886\u901a\u77e5\u5355\u4e3a\u672a\u8ba4\u9886\u5165\u8d26\u8fc7\u4e14\u7533\u8bc9\u8fc7\u7684\u8ba4\u9886\u901a\u77e5\u5355\uff0c\u4e0d\u5141\u8bb8\u4e8c\u6b21\u7533\u8bc9\u3002",
						"ClaimNoticeEditPlugin_50", "fi-cas-formplugin", new Object[0]));
				return ret;
			}
			List<DynamicObject> claimSaveList = billStatusGroupMap.getOrDefault(BillStatusEnum.SAVE.getValue(),
					new ArrayList<>(0)).stream().filter(c -> {
				DynamicObject creator = c.getDynamicObject("creator");
				return EmptyUtil.isNoEmpty(creator) && creator.getLong("id") == RequestContext.get().getCurrUserId()
						&& StringUtils.equals(ClaimHandleStatusEnum.NOTCLAIM.getValue(), c.getString("handlestatus"));
			}).collect(Collectors.toList());
			if (claimSaveList.size() >= 1) {
				Object recentDateId = null;
				Date recentDate = null;
				// 取最新的一条
				for (DynamicObject claimbill : claimSaveList) {
					Date createtime = claimbill.getDate("createtime");
					if (recentDate == null) {
						recentDate = createtime;
						recentDateId = claimbill.getPkValue();
					}
					recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() : recentDateId;
				}
				//已打开暂存的申诉单，无需新增申诉单。
				ret.setTipsMsg(ResManager.loadKDString("\u5df2\u6253\u5f00\u6682\u5b58\u7684\u7533\u8bc9\u5355\uff0c\u65e0\u9700\u65b0\u589e\u7533\u8bc9\u5355\u3002", "ClaimNoticeEditPlugin_36",
						"fi-cas-formplugin", new Object[0]));
				ret.put("recentDateId", recentDateId);
				return ret;
			}
			// Appeal period: parameter cs111 counts hours of 3,600,000 ms each, multiplied by 24
			// when cs112 equals 1. E.g. cs111 = 2 and cs112 = 1 give 172,800,000 ms, so appeals
			// stay open until 48 hours after confirmdate.
			long orgId = claimNotice.getLong("org");
			int number = SystemParameterHelper.getParameterInteger(orgId, "cs111");
			long limitTime = 3600000 * (long)number;
			int unit = SystemParameterHelper.getParameterInteger(orgId, "cs112");
			if (1 == unit) {
				limitTime *= 24;
			}
			Date confirmdate = new Date(claimNotice.getDate("confirmdate").getTime() + limitTime);
			// 过了申诉期，不能申诉
			if (confirmdate.before(new Date())) {
				if (partConfirmParam || partConfirmFlag) {
					ret.setTipsMsg(ResManager
							.loadKDString("\u53ea\u6709\u5df2\u786e\u8ba4\u3001\u7533\u8bc9\u4e2d\u6216\u8005\u201c\u90e8\u5206\u786e\u8ba4\u201d\u4e3a\u662f\u7684\u8ba4\u9886\u901a\u77e5\u5355\uff0c\u4e14\u5728\u7533\u8bc9\u671f\u5185\u624d\u53ef\u4ee5\u8fdb\u884c\u7533\u8bc9\u64cd\u4f5c\u3002",
									"CommonOperationHandler2_10", "fi-cas-business", new Object[0]));
					return ret;
				}
				ret.setTipsMsg(
						ResManager.loadKDString("\u53ea\u6709\u5df2\u786e\u8ba4\u548c\u7533\u8bc9\u4e2d\u7684\uff0c\u4e14\u5728\u7533\u8bc9\u671f\u5185\u624d\u53ef\u4ee5\u8fdb\u884c\u7533\u8bc9\u64cd\u4f5c", "ClaimNoticeEditPlugin_34",
								"fi-cas-formplugin", new Object[0]));
				return ret;
			}
			//未认领入账过的部分确认单提醒
			if (claimNotice.getBoolean("isunclaim") && claimNotice.getBoolean("partconfirmflag")) {
				ret.setTipsMsg(ResManager.loadKDString("\u672a\u8ba4\u9886\u5165\u8d26\u8fc7\u7684\u8ba4\u9886\u901a\u77e5\u5355\u53ea\u5141\u8bb8\u7533\u8bc9\u4e00\u6b21\u4e14\u53ea\u5141\u8bb8\u7ea2\u5b57\u51b2\u6b63\u7684\u65b9\u5f0f\u4e0b\u63a8\u751f\u5355\uff0c\u8bf7\u8c28\u614e\u786e\u8ba4\u662f\u5426\u9700\u8981\u7533\u8bc9\uff1f",
						"CommonOperationHandler2_1", "fi-cas-business", new Object[0]));
				ret.put("confirmId", "unChangeRecBill");  // 红字
				return ret;
			}

		}
		ret.setSuccess(true);
		return ret;
	}

	public static InvokeResult beforeChangeClaimBill(Object claimBillPk) {
		// Pre-check for changing a claim bill; claimBillPk must be a Long. It blocks on a matched
		// downstream receipt, on failed status rules, on a bill still NOTCLAIM, and on the current
		// user's submitted change bill. A saved change bill is returned under recentDateId.
		InvokeResult ret = new InvokeResult();
		if (recValidateByClaimNotice((Long) claimBillPk, ret)) {
			ret.setTipsMsg(ResManager.loadKDString("\u53d8\u66f4\u5931\u8d25\u3002\u539f\u6536\u6b3e\u5355\u5df2\u5339\u914d\u4e1a\u52a1\u5355\u636e\uff0c\u8bf7\u5148\u524d\u5f80\u5408\u540c\u7ba1\u7406/\u9500\u552e\u7ba1\u7406\u53d6\u6d88\u5339\u914d\u518d\u53d1\u8d77\u53d8\u66f4\u3002",
					"ClaimNoticeEditPlugin_42", "fi-cas-formplugin", new Object[0]));
			return ret;
		} else {
			String properties = "billno,claimno,claimtype,billstatus,claimstatus,handlestatus";
			DynamicObject claimBillObj = BusinessDataServiceHelper.loadSingle("cas_claimbill", properties,
					new QFilter[]{new QFilter("id", "=", claimBillPk)});

			// 认领单所属认领通知单的条件
			QFilter noticeClaimFilter = new QFilter("billno", "=", claimBillObj.getString("claimno"));

			// The query also selects entry fields, and the rows are used one per receipt entry.
			// Header values are read from the first row, and the entry rows are searched further
			// down.
			DynamicObjectCollection noticeClaims = QueryServiceHelper.query("cas_claimcenterbill",
					"id,partconfirmflag,org,businesstype,entryentity.e_claimbill,entryentity.id",
					new QFilter[]{noticeClaimFilter});
			// 是否收款可部分确认
			boolean partConfirmParam = EmptyUtil.isNoEmpty(noticeClaims)
					&& SystemParameterHelper.getParameterBoolean(noticeClaims.get(0).getLong("org"), "claimpartconfirm");
			// 部分确认标志
			boolean partConfirmFlag = EmptyUtil.isNoEmpty(noticeClaims)
					&& noticeClaims.get(0).getBoolean("partconfirmflag");
			// 业务类型
			String businessType = EmptyUtil.isNoEmpty(noticeClaims) ? noticeClaims.get(0)
					.getString("businesstype") : "";
			String claimStatus = claimBillObj.getString("claimstatus");
			String billStatus = claimBillObj.getString("billstatus");
			String handleStatus = claimBillObj.getString("handlestatus");
			String billNo = claimBillObj.getString("billno");
			// With part confirmation on for a receipt notice, the bill must be audited and
			// CLAIMED-handled, with status SURE or CHANGE, plus CLAIMED or PART when the flag is
			// set. Otherwise the bill needs bill status "C" and claim status SURE or CHANGE.
			if ((partConfirmParam || partConfirmFlag) && StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())) {
				boolean canChange = false;
				// 部分确认支持更新
				if (partConfirmFlag) {
					canChange = StringUtils.equals(BillStatusEnum.AUDIT.getValue(), billStatus)
							&& StringUtils.equals(handleStatus, ClaimHandleStatusEnum.CLAIMED.getValue())
							&& (StringUtils.equals(ClaimStatusEnum.SURE.getValue(), claimStatus)
							|| StringUtils.equals(ClaimStatusEnum.CHANGE.getValue(), claimStatus)
							|| StringUtils.equals(ClaimStatusEnum.CLAIMED.getValue(), claimStatus)
							|| StringUtils.equals(ClaimStatusEnum.PART.getValue(), claimStatus));
				} else {
					canChange = StringUtils.equals(BillStatusEnum.AUDIT.getValue(), billStatus)
							&& StringUtils.equals(handleStatus, ClaimHandleStatusEnum.CLAIMED.getValue())
							&& (StringUtils.equals(ClaimStatusEnum.SURE.getValue(),claimStatus)
							|| StringUtils.equals(ClaimStatusEnum.CHANGE.getValue(), claimStatus));
				}
				if (!canChange) {
					ret.setTipsMsg(ResManager.loadKDString("\u53ea\u6709\u5f53\u8be5\u8ba4\u9886\u5355\u5df2\u5ba1\u6838\u5e76\u786e\u8ba4\u8ba4\u9886\u7ed3\u679c\uff0c\u4e14\u6240\u5c5e\u8ba4\u9886\u901a\u77e5\u5355\u7684\u72b6\u6001\u4e3a\u5df2\u786e\u8ba4\u3001"
									+ "\u53d8\u66f4\u4e2d\u6216\u90e8\u5206\u786e\u8ba4\u624d\u53ef\u4ee5\u8fdb\u884c\u53d8\u66f4\u64cd\u4f5c\u3002", "CommonOperationHandler2_9",
							"fi-cas-business", new Object[0]));
					return ret;
				}
			} else if (!(StringUtils.equals("C", claimBillObj.getString("billstatus"))
					&& (StringUtils.equals(ClaimStatusEnum.SURE.getValue(), claimBillObj.getString("claimstatus"))
					|| StringUtils.equals(ClaimStatusEnum.CHANGE.getValue(), claimBillObj.getString("claimstatus"))))) {
				ret.setTipsMsg(ResManager.loadKDString("\u53d8\u66f4\u7684\u5355\u5fc5\u987b\u6ee1\u8db3\uff1a\u5355\u636e\u72b6\u6001\u4e3a\u5df2\u5ba1\u6838\u3001\u8ba4\u9886\u901a\u77e5\u5355\u72b6\u6001\u4e3a\u5df2\u786e\u8ba4\u6216\u53d8\u66f4\u4e2d\u3002",
						"ClaimHandleListPlugin_1", "fi-cas-formplugin", new Object[0]));
				return ret;
			}

			// 处理状态为待认领的认领单不能变更
			if (StringUtils.equals(ClaimHandleStatusEnum.NOTCLAIM.getValue(), claimBillObj.getString("handlestatus"))) {
				ret.setTipsMsg(ResManager.loadKDString("\u672c\u6b21\u53d8\u66f4\u4e2d\u7684\u5355\u4e0d\u80fd\u53d8\u66f4\uff0c\u5982\u9700\u53d8\u66f4\uff0c\u8bf7\u53cd\u5ba1\u6838\u540e\u4fee\u6539\u6b64\u5355\u4fe1\u606f\u5373\u53ef\u3002",
						"ClaimHandleListPlugin_7", "fi-cas-formplugin", new Object[0]));
				return ret;
			}

			// 存在已提交的变更单，请撤销提交后修改，无需新增新变更单。
			QFilter qFilter = new QFilter("sourceclaimid", "=", claimBillObj.getLong("id"));
			QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
			QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()))
					.and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
			QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CHANGE.getValue());
			DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill", "id",
					new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
			if (claimblls.length > 0) {
				ret.setTipsMsg(ResManager.loadKDString("\u5b58\u5728\u5df2\u63d0\u4ea4\u7684\u53d8\u66f4\u5355\uff0c\u8bf7\u64a4\u9500\u63d0\u4ea4\u540e\u4fee\u6539\uff0c\u65e0\u9700\u65b0\u589e\u65b0\u53d8\u66f4\u5355\u3002",
						"ClaimHandleListPlugin_3", "fi-cas-formplugin", new Object[0]));
				return ret;
			}

			// 打开存在暂存的变更单，无需新增变更单
			QFilter saveStatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
			DynamicObject[] claimbllsSave = BusinessDataServiceHelper.load("cas_claimbill", "id,createtime",
					new QFilter[]{qFilter, saveStatusQf, creatorQf, claimtypeQf});
			if (claimbllsSave.length >= 1) {
				Object recentDateId = null;
				Date recentDate = null;
				for (DynamicObject claimbill : claimbllsSave) {
					Date createtime = claimbill.getDate("createtime");
					if (recentDate == null) {
						recentDate = createtime;
						recentDateId = claimbill.getPkValue();
					}
					recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() : recentDateId;
				}
				ret.setTipsMsg(ResManager.loadKDString("\u5df2\u6253\u5f00\u6682\u5b58\u7684\u53d8\u66f4\u5355\uff0c\u65e0\u9700\u65b0\u589e\u65b0\u53d8\u66f4\u5355\u3002",
						"ClaimHandleListPlugin_4", "fi-cas-formplugin", new Object[0]));
				ret.put("recentDateId", recentDateId);
				return ret;
			}

			// 认领单对应认领通知单的部分确认操作特殊处理
			if (partConfirmFlag && StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())
					&& EmptyUtil.isNoEmpty(noticeClaims) && noticeClaims.size() > 1) {
				// 根据认领单编号找到对应的认领通知单分录，再查找该分录下推的收款单
				DynamicObject findNoticeClaimEntry = noticeClaims.stream().filter(noticeClaim ->
						StringUtils.equals(noticeClaim.getString("entryentity.e_claimbill"), billNo)).findFirst().orElse(null);
				if (EmptyUtil.isNoEmpty(findNoticeClaimEntry)) {
					long entryId = findNoticeClaimEntry.getLong("entryentity.id");
					QFilter recFilter = new QFilter("sourcebilltype", "=", "cas_claimcenterbill").and(new QFilter("entry.e_sourcebillentryid", "=", entryId));
					DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "id", new QFilter[]{recFilter});
					if (EmptyUtil.isNoEmpty(recBills)) {
						recFilter = new QFilter("id", "=", recBills.get(0).getLong("id"));
						recBills = QueryServiceHelper.query("cas_recbill", "entry.id", new QFilter[]{recFilter});
						if (EmptyUtil.isNoEmpty(recBills) && recBills.size() > 1) {
							// 认领单（单据编号：%1$s）已与其它的认领单合并生成收款单，不允许发起变更。如需修改认领信息请取消确认认领结果或发起申诉流程。
							ret.setTipsMsg(ResManager.loadKDString("\u8ba4\u9886\u5355\uff08\u5355\u636e\u7f16\u53f7\uff1a%1$s\uff09\u5df2\u4e0e\u5176\u5b83\u7684\u8ba4\u9886\u5355\u5408\u5e76\u751f\u6210\u6536\u6b3e\u5355\uff0c"
									+ "\u4e0d\u5141\u8bb8\u53d1\u8d77\u53d8\u66f4\u3002\u5982\u9700\u4fee\u6539\u8ba4\u9886\u4fe1\u606f\u8bf7\u53d6\u6d88\u786e\u8ba4\u8ba4\u9886\u7ed3\u679c\u6216\u53d1\u8d77\u7533\u8bc9\u6d41\u7a0b\u3002", "CommonOperationHandler2_12", "fi-cas-business", new Object[]{billNo}));
							return ret;
						}
					}
				}
			}
		}

		ret.setSuccess(true);
		return ret;
	}

	/**
	 * 认领单动作[转派]转派后处理
	 *
	 * @param userIdNames 转派的用户及名称
	 * @param selectids 选择的数据
	 */
	public static InvokeResult transpond(Map<Object, String> userIdNames, Object[] selectids) {
		// Adds the given users as user-type assignees (claimtype 1) to each selected notice and
		// appends their names to claimusers. It saves all notices in one call, then sends messages
		// listing, per notice id, only the users actually added. A user already present is skipped
		// only when its key is a Long, matching the stored ids.
		InvokeResult ret = new InvokeResult();
		DynamicObject[] notices = new DynamicObject[selectids.length];
		Object noticeid = null;
		DynamicObject notice = null;
		EntryProp prop = null;
		DynamicObjectType dt = null;
		Set<Long> haveUserId = null;
		StringBuilder claimusers = new StringBuilder();
		Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>(1);
		Map<String, List<Object>> typeValue = null;
		List<Object> userList = null;
		for (int i = 0; i < selectids.length; i++) {
			userList = new ArrayList<>();
			typeValue = new HashMap<>();
			// The builder and lists are reset for each notice. claimusers starts from the stored
			// text, takes the new names with commas between them, and is cut to 1024 characters.
			claimusers.setLength(0);
			noticeid = selectids[i];
			notice = BusinessDataServiceHelper.loadSingle(noticeid, "cas_claimcenterbill");
			claimusers.append(notice.getString("claimusers"));
			haveUserId = notice.getDynamicObjectCollection("entryentity1").stream()
					.filter(dy -> StringUtils.equals("1", dy.getString("claimtype")))
					.map(dy -> dy.getLong("claimtypeid"))
					.collect(Collectors.toCollection(HashSet::new));
			// The row type of entryentity1 is read from metadata so that new rows can be created
			// and added straight to the notice's collection.
			prop = (EntryProp) EntityMetadataCache.getDataEntityType(notice.getDataEntityType().getName())
					.findProperty("entryentity1");
			dt = prop.getDynamicCollectionItemPropertyType();
			for (Map.Entry<Object, String> userIdName : userIdNames.entrySet()) {
				if (!haveUserId.contains(userIdName.getKey())) {
					//追加记录
					DynamicObject entryObject = new DynamicObject(dt);
					entryObject.set("claimtype", 1);// 类型转派
					entryObject.set("claimtypeid", userIdName.getKey());
					userList.add(userIdName.getKey());
					notice.getDynamicObjectCollection("entryentity1").add(entryObject);
					if (claimusers.length() != 0) {//拼接用户名称
						claimusers.append(',');
					}
					claimusers.append(userIdName.getValue());
				}
			}
			typeValue.put("userids", userList);
			claimTypeMap.put(noticeid, typeValue);
			notice.set("claimusers", claimusers.toString().length() > 1024 ? claimusers.toString().substring(0, 1024)
					: claimusers.toString());
			notices[i] = notice;
		}
		SaveServiceHelper.save(notices);
		// 发送消息
		RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
		ret.setSuccess(true);
		return ret;
	}

	/**
	 * 关联内部账户是否变化
	 *
	 * @param recBill
	 *   收款单
	 * @param innerAccount
	 *   内部账户
	 * @return 变化true
	 */
	private static boolean innerAccountBool(DynamicObject[] recBill, DynamicObject innerAccount) {
		// True when the first receipt's inner account and innerAccount differ: one null and the
		// other set, or both set with different ids. Null or empty receipts, or both accounts
		// null, give false.
		if (null != recBill && recBill.length > 0) {
			DynamicObject recInnerAccount = recBill[0].getDynamicObject("inneraccount");
			if (null == innerAccount && null != recInnerAccount) {
				return true;
			} else if (null != innerAccount && null == recInnerAccount) {
				return true;
			} else if (null != innerAccount && null != recInnerAccount) {
				Long innerAccountId = innerAccount.getLong("id");
				Long recInnerAccountId = recInnerAccount.getLong("id");
				if (innerAccountId.compareTo(recInnerAccountId) != 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 认领单动作[确认]前校验
	 *
	 * @return
	 */
	public static InvokeResult beforeAccount(Object primaryKeyValue) {
		// Pre-check for confirming a notice. It runs the ClaimValidateHelper checks in order, then
		// the inner-account and downstream-receipt checks. For APPEAL or CHANGE it compares the
		// notice with the latest pending audited bill, and for receipt notices it syncs amounts
		// with bank details. Each stop sets showMessge or showConfirm.
		InvokeResult ret = new InvokeResult();
		DynamicObject claimNoticeBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_claimcenterbill");
		// 查询通知单下的认领单
		DynamicObject[] claimDts = BusinessDataServiceHelper.load("cas_claimbill", "inneraccount,handlestatus,"
				+ "billstatus,claimtype,paymenttype,recpayer,billno", new QFilter[]{new QFilter("sourceid", "=",
				primaryKeyValue.toString())}, " auditdate asc ");

		// Receipts in status "D" generated from this notice; only the first of them is compared in
		// innerAccountBool.
		DynamicObject[] recBill = BusinessDataServiceHelper.load("cas_recbill", "id,inneraccount,billstatus",
				new QFilter[]{new QFilter("billstatus", "=", "D")
						.and(new QFilter("sourcebillid", "=", primaryKeyValue))});

		boolean partConfirmParam = SystemParameterHelper
				.getParameterBoolean(claimNoticeBill.getDynamicObject("org").getLong("id"), "claimpartconfirm");

		// 校验是否支持部分确认收款认领单
		String supportPartConfirmValidator = ClaimValidateHelper.supportPartConfirmValidator(claimNoticeBill,
				partConfirmParam);
		if (EmptyUtil.isNoEmpty(supportPartConfirmValidator)) {
			ret.setTipsMsg(supportPartConfirmValidator);
			ret.put("showMessge", true);
			return ret;
		}
		// 校验认领收款人与资金组织是否一致
		String isRecDiffOrg = ClaimValidateHelper.isRecDiffOrg(claimNoticeBill, partConfirmParam);
		if (EmptyUtil.isNoEmpty(isRecDiffOrg)) {
			ret.setTipsMsg(isRecDiffOrg);
			ret.put("showMessge", true);
			return ret;
		}
		// 校验业务类型是否支持部分确认
		String validateMsg = ClaimValidateHelper.canPartConfirmBusinessType(claimNoticeBill);
		if (EmptyUtil.isNoEmpty(validateMsg)) {
			ret.setTipsMsg(validateMsg);
			ret.put("showMessge", true);
			return ret;
		}
		// 校验是否是合并认领通知单
		String haveClaimNoticeBillMergeMsg = ClaimValidateHelper.haveClaimNoticeBillMerge(claimNoticeBill);
		if (EmptyUtil.isNoEmpty(haveClaimNoticeBillMergeMsg)) {
			ret.setTipsMsg(haveClaimNoticeBillMergeMsg);
			ret.put("showMessge", true);
			return ret;
		}
		// 校验是否有手续费
		String haveAddFeeForPartConfirmMsg = ClaimValidateHelper.haveAddFeeForPartConfirm(claimNoticeBill,
				partConfirmParam);
		if (EmptyUtil.isNoEmpty(haveAddFeeForPartConfirmMsg)) {
			ret.setTipsMsg(haveAddFeeForPartConfirmMsg);
			ret.put("showMessge", true);
			return ret;
		}
		// 校验认领单付款人是否一致
		String isPayerDiffMsg = ClaimValidateHelper.isPayerDiff(claimNoticeBill, claimDts);
		if (EmptyUtil.isNoEmpty(isPayerDiffMsg)) {
			ret.setErrorMsg(isPayerDiffMsg);
			ret.put("showMessge", true);
			return ret;
		}

		DynamicObject innerAccount = null;// 内部账户
		// 修改认领单处理状态为已认领
		for (DynamicObject claim: claimDts) {
			// Audited NOTCLAIM claim bills are marked CLAIMED in memory, in audit order. The first
			// appeal or change bill among them supplies the inner account and ends the loop.
			if (StringUtils.equals(ClaimHandleStatusEnum.NOTCLAIM.getValue(), claim.getString("handlestatus"))
					&& StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
				// 处理状态为已认领
				claim.set("handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
				if (StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.APPEAL.getValue())
						|| StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.CHANGE.getValue())) {
					innerAccount = claim.getDynamicObject("inneraccount");
					break;
				}
			}
		}

		// 对比收款单是否生成成员单位交易明细
		if (innerAccountBool(recBill, innerAccount) && !claimNoticeBill.getBoolean("isunclaim")) {
			// A changed inner account blocks confirmation unless the notice is isunclaim.
			// innerAccount stays null when no pending appeal or change bill was found, and then
			// any receipt with an inner account counts as changed.
			ret.setTipsMsg(ResManager.loadKDString("\u7ed3\u7b97\u4e2d\u5fc3\u6536\u6b3e\u5df2\u751f\u6210\u6210\u5458\u5355\u4f4d\u4ea4\u6613\u660e\u7ec6\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u201c\u5173\u8054\u5185\u90e8\u8d26\u6237\u201d\u5b57\u6bb5\u3002",
					"ClaimNoticeEditPlugin_46", "fi-cas-formplugin", new Object[0]));
			ret.put("showMessge", true);
			return ret;
		}
		// 对比原收款单是否已经结算或者是已匹配业务单据
		if (recValidate((Long) primaryKeyValue, ret, Boolean.TRUE)) {
			ret.setTipsMsg(ResManager
					.loadKDString("\u786e\u8ba4\u5931\u8d25\uff0c\u539f\u6536\u6b3e\u5355\u5df2\u7ed3\u7b97/\u5df2\u5339\u914d\u4e1a\u52a1\u5355\u636e\u3002\u8bf7\u5148\u524d\u5f80\u5e94\u6536\u6a21\u5757\u53cd\u7ed3\u7b97\uff0c\u6216\u524d\u5f80\u5408\u540c\u7ba1\u7406/\u9500\u552e\u7ba1\u7406\u53d6\u6d88\u5339\u914d\u540e\u518d\u8fdb\u884c\u786e\u8ba4\u3002",
							"ClaimNoticeEditPlugin_40", "fi-cas-formplugin", new Object[0]));
			ret.put("showMessge", true);
			return ret;
		}

		String claimstatus = claimNoticeBill.getString("claimstatus");
		if (StringUtils.equals(ClaimStatusEnum.APPEAL.getValue(), claimstatus) || StringUtils.equals(
				ClaimStatusEnum.CHANGE.getValue(), claimstatus)) {

			String claimtype = "";
			String typestr = "";
			// The claim type matching the notice's status is chosen. Pending audited bills of that
			// type are read in audit order, the last one's type, payer type, payer and bizdate are
			// compared with the notice, and any difference asks for confirmation.
			if (StringUtils.equals(ClaimStatusEnum.APPEAL.getValue(), claimstatus)) {
				claimtype = ClaimTypeEnum.APPEAL.getValue();
				typestr = ResManager.loadKDString("\u7533\u8bc9", "ClaimNoticeEditPlugin_13", "fi-cas-formplugin", new Object[0]);
			} else if (StringUtils.equals(ClaimStatusEnum.CHANGE.getValue(), claimstatus)) {
				claimtype = ClaimTypeEnum.CHANGE.getValue();
				typestr = ResManager.loadKDString("\u53d8\u66f4", "ClaimNoticeEditPlugin_14", "fi-cas-formplugin", new Object[0]);
			}

			QFilter filter = new QFilter("sourceid", "=", claimNoticeBill.getPkValue().toString())
					.and(new QFilter("sourcetype", "=", claimNoticeBill.getDataEntityType().getName()))
					.and(new QFilter("claimtype", "=", claimtype))
					.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
					.and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));

			// 根据认领通知单的主键Id、认领类型、单据状态、处理状态 过滤出已审核待处理的认领单
			DynamicObject[] claims = BusinessDataServiceHelper.load("cas_claimbill",
					"id,billno,recpaytype,paymenttype,recpayer,bizdate",
					new QFilter[]{filter}, " auditdate asc ");
			// 最后一条认领单的收款类型、付款人类型、付款人、业务日期
			Long newrecpaytype = null;
			String newpaymenttype = "";
			String newrecpayer = "";
			Date newbizdate = null;

			if (EmptyUtil.isNoEmpty(claims)) {
				for (DynamicObject claim: claims) {
					newrecpaytype = claim.getDynamicObject("recpaytype").getLong("id");
					newpaymenttype = claim.getString("paymenttype");
					newrecpayer = claim.getString("recpayer");
					newbizdate = claim.getDate("bizdate");
				}
			}
			// 认领通知单的收款类型、付款人类型、付款人、业务日期
			Long recPayType = claimNoticeBill.getDynamicObject("recpaytype").getLong("id");
			String paymenttype = claimNoticeBill.getString("paymenttype");
			String recpayer = claimNoticeBill.getString("recpayer");
			Date bizdate = claimNoticeBill.getDate("bizdate");
			//判断页面的收款类型与单据中是否一致
			if (newrecpaytype != null && newbizdate != null && (recPayType.compareTo(newrecpaytype) != 0
					|| !StringUtils.equals(paymenttype, newpaymenttype) || !StringUtils.equals(recpayer, newrecpayer)
					|| (bizdate.compareTo(newbizdate) != 0))) {
				ret.setTipsMsg(String.format(
						ResManager.loadKDString("%1$s\u4e0e\u539f\u8ba4\u9886\u5355\u7684\u516c\u5171\u4fe1\u606f\uff08\u6536\u6b3e\u7c7b\u578b\u3001\u4ed8\u6b3e\u4eba\u7c7b\u578b\u3001\u4ed8\u6b3e\u4eba\u3001\u4e1a\u52a1\u65e5\u671f\uff09\u4e0d\u4e00\u81f4\uff0c\u5c06\u4ee5\u6700\u540e\u4e00\u6b21\u5df2\u5ba1\u6838%2$s\u7684"
								+ "\u4e3a\u51c6\u786e\u8ba4\u7ed3\u679c\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "ClaimNoticeEditPlugin_24", "fi-cas-formplugin", new Object[0]), typestr,
						typestr));
				ret.put("showConfirm", true);
				return ret;
			}
		}
		String businesstype = claimNoticeBill.getString("businesstype");
		// businesstype 不为rec时 不需要同步
		if (StringUtils.equals(businesstype, "rec")) {
			// Receipt notices only: each child notice is compared with the creditamount of its
			// source bank transaction detail, and the differences are summed. A child with
			// reamount 100 whose detail shows 120 adds 20, so the notice's reamount and unclaimed
			// amount grow by 20 and its status becomes PART.
			List<DynamicObject> allChildNoticeBill = RecClaimHelper.getAllChildNoticeBill(primaryKeyValue);
			// 获取是否需要同步
			boolean isNeedUpdate = false;
			BigDecimal totalAmount = BigDecimal.ZERO;

			boolean isMarge = StringUtils.equals(MergeStatusEnum.ALMARGE.getValue(),
					claimNoticeBill.getString("mergestatus"));

			for (DynamicObject dy: allChildNoticeBill) {
				// 查询原银行交易明细收款金额 上游交易明细
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(dy.getString("sourceid"),
						"bei_transdetail");
				if (dy.getBigDecimal("reamount").compareTo(loadSingle.getBigDecimal("creditamount")) != 0) {
					totalAmount = totalAmount
							.add((loadSingle.getBigDecimal("creditamount").subtract(dy.getBigDecimal("reamount"))));
					isNeedUpdate = true;
					// Child amounts are corrected, and later saved, only when the notice is a
					// merge result.
					if (isMarge) {
						dy.set("reamount", loadSingle.getBigDecimal("creditamount"));
					}
				}
			}
			if (isNeedUpdate) {// 交易金额不一致
				// 更新主表;-------------------------
				claimNoticeBill.set("reamount", claimNoticeBill.getBigDecimal("reamount").add(totalAmount));
				claimNoticeBill.set("unclaimamount", claimNoticeBill.getBigDecimal("unclaimamount").add(totalAmount));
				try (TXHandle tx = TX.requiresNew()) {
					// Amounts, status and the notice's claim bills, plus the children of a merge
					// result, are saved in one transaction. The method then stops with a tip
					// instead of success.
					try {
						if (totalAmount.compareTo(BigDecimal.ZERO) > 0) {// 已认领状态变为部分认领
							claimNoticeBill.set("claimstatus", ClaimStatusEnum.PART.getValue());
						}
						QFilter qFilter = new QFilter("claimno", "=", claimNoticeBill.getString("billno"));
						DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill",
								"id,claimstatus,reamount", new QFilter[]{qFilter});
						for (DynamicObject dynamicObject: colls) {
							dynamicObject.set("claimstatus", claimNoticeBill.getString("claimstatus"));
							dynamicObject.set("reamount", claimNoticeBill.getString("reamount"));
							SaveServiceHelper.save(colls);
						}
						if (isMarge) {
							SaveServiceHelper.save(allChildNoticeBill.toArray(new DynamicObject[0]));
						}
						SaveServiceHelper.save(new DynamicObject[]{claimNoticeBill});
					} catch (Exception e) {
						tx.markRollback();
						throw e;
					}
				}
				// 更新主表 end-------------------------
				ret.setTipsMsg(ResManager
						.loadKDString("\u94f6\u884c\u4ea4\u6613\u660e\u7ec6\u4fe1\u606f\u5df2\u66f4\u65b0\uff0c\u8ba4\u9886\u901a\u77e5\u5355\u7684\u6536\u6b3e\u91d1\u989d\u5df2\u540c\u6b65\u66f4\u65b0\u3002", "ClaimNoticeEditPlugin_37",
								"fi-cas-formplugin", new Object[0]));
				ret.put("showMessge", true);
				return ret;
			}
		}
		ret.setSuccess(true);
		return ret;
	}

	/**
	 * 获取认领单退回数据
	 *
	 * @param billNo
	 *   -
	 * @return
	 */
	public static InvokeResult beforeRejectClaim(String billNo) {
		// Collects rejectable claim bills of notice billNo as pairs of claim bill number and
		// claimant name. Receipt notices (payamount zero) use entries not flagged e_billstatus:
		// during CHANGE only change-type entries, for part-confirmed receipts not under appeal
		// only unconfirmed ones. Pay notices use pay entries not flagged e_paybillstatus. The tip
		// appears only when no notice is found.
		InvokeResult ret = new InvokeResult();
		List<Object[]> rejectData = new ArrayList<>();
		QFilter claimno = new QFilter("billno", "=", billNo);
		DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
				"claimstatus,payamount,payentity.e_payclaimbill,payentity.e_payclaimperson,payentity.e_paybillstatus,"
						+ "entryentity.e_claimtype,entryentity.e_billstatus,entryentity"
						+ ".e_claimbill,entryentity.e_claimperson,businesstype,partconfirmflag,entryentity.e_confirmed",
				new QFilter[]{claimno});
		Boolean flag = true;
		if (EmptyUtil.isNoEmpty(claimBills)) {
			DynamicObject dynamicObject = claimBills[0];
			BigDecimal payAmount = dynamicObject.getBigDecimal("payamount");
			if (payAmount.compareTo(BigDecimal.ZERO) == 0) {
				// 收款明细
				DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
				if (EmptyUtil.isNoEmpty(entrys)) {
					for (DynamicObject entry : entrys) {
						if (!entry.getBoolean("e_billstatus")) {
							if (StringUtils.equals(dynamicObject.getString("claimstatus"),
									ClaimStatusEnum.CHANGE.getValue())) {
								if (StringUtils.equals(entry.getString("e_claimtype"), ClaimTypeEnum.CHANGE.getValue())) {
									String e_claimbill = entry.getString("e_claimbill");
									String e_claimperson = entry.getDynamicObject("e_claimperson")
											.getString("name");
									rejectData.add(new Object[]{e_claimbill, e_claimperson});
								}
							} else {
								// 校验是否支持部分确认
								boolean partConfirmFlag = dynamicObject.getBoolean("partconfirmflag");
								String businessType = dynamicObject.getString("businesstype");
								boolean isAppeal = StringUtils.equals(dynamicObject.getString("claimstatus"),
										ClaimStatusEnum.APPEAL.getValue());
								// 收款部分确认且非申诉中
								if (StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue()) && !isAppeal &&
										partConfirmFlag) {
									// 只有未确认的分录可驳回
									if (!entry.getBoolean("e_confirmed")) {
										String e_claimbill = entry.getString("e_claimbill");
										String e_claimperson = entry.getDynamicObject("e_claimperson")
												.getString("name");
										rejectData.add(new Object[]{e_claimbill, e_claimperson});
									}
								} else {
									String e_claimbill = entry.getString("e_claimbill");
									String e_claimperson = entry.getDynamicObject("e_claimperson")
											.getString("name");
									rejectData.add(new Object[]{e_claimbill, e_claimperson});
								}
							}
						}
					}
					flag = false;
				}
			} else {
				DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("payentity");
				for (DynamicObject entry: entrys) {
					if (!entry.getBoolean("e_paybillstatus")) {
						String e_claimbill = entry.getString("e_payclaimbill");
						String e_claimperson = entry.getDynamicObject("e_payclaimperson").getString("name");
						rejectData.add(new Object[]{e_claimbill, e_claimperson});
					}
				}
			}
			flag = false;
		}
		if (flag) {
			ret.setTipsMsg(ResManager.loadKDString("\u65e0\u53ef\u9a73\u56de\u6570\u636e\uff0c\u8bf7\u68c0\u67e5\u3002", "ClaimNoticeEditPlugin_23",
					"fi-cas-formplugin", new Object[0]));
			return ret;
		}
		ret.put("rejectData", rejectData);
		ret.setSuccess(true);
		return ret;
	}

	/**
	 * 执行驳回操作(认领通知单和对应认领单)
	 *
	 * @return
	 */
	public static InvokeResult rejectClaim(Map returnDataMap, Object pkValue) {
		// Rejects the claim bills listed in rejectbill, comma-separated numbers, on notice
		// pkValue. Their rows leave the notice; already handled bills become DEAD and release
		// amounts; the others return to SAVE. The notice's amounts, status and type fields are
		// then recomputed.
		InvokeResult ret = new InvokeResult();
		// Default, enabled payment and receiving bill types with biztype 110 are loaded up front.
		// The first of them becomes the notice's type when the remaining entries mix several
		// types.
		QFilter qFilter = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1"))
				.and(new QFilter("enable", "=", "1"));
		DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype",
				"id,biztype,ispartpayment", new QFilter[]{qFilter});
		DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype",
				"id,biztype,ispartreceivable", new QFilter[]{qFilter});
		String rejectbill = (String) returnDataMap.get("rejectbill");
		Set<String> rejestBillNos = Stream.of(rejectbill.split(",")).collect(Collectors.toSet());
		// 获取认领通知单，修改其状态，退回其所选单据
		DynamicObject claimcenterbill = BusinessDataServiceHelper.loadSingle(pkValue, "cas_claimcenterbill");
		String oldclaimstatus = claimcenterbill.getString("claimstatus");
		DynamicObjectCollection entryentity = claimcenterbill.getDynamicObjectCollection("entryentity");
		Iterator<DynamicObject> iterator = entryentity.iterator();
		ArrayList<DynamicObject> dataList = new ArrayList<>();
		boolean isaddfee = claimcenterbill.getBoolean("isaddfee");
		boolean updatefeezero = false;
		// Entries of rejected bills are removed. Already handled ones are flagged e_billstatus,
		// kept in dataList, appended again later, and signal that fees must be folded back. Pay
		// entries of rejected bills are removed and not appended again.
		while (iterator.hasNext()) {
			DynamicObject entry = iterator.next();
			if (rejestBillNos.contains(entry.getString("e_claimbill"))) {
				if (entry.getBoolean("e_handlestatus")) {
					// 修改单据状态
					entry.set("e_billstatus", true);
					dataList.add(entry);
					updatefeezero = true;
				}
				iterator.remove();
			}

		}
		DynamicObjectCollection payentity = claimcenterbill.getDynamicObjectCollection("payentity");
		Iterator<DynamicObject> iteratorPay = payentity.iterator();
		while (iteratorPay.hasNext()) {
			DynamicObject entry = iteratorPay.next();
			if (rejestBillNos.contains(entry.getString("e_payclaimbill"))) {
				if (entry.getBoolean("e_payhandlestatus")) {
					//修改单据状态
					entry.set("e_paybillstatus", true);
				}
				iteratorPay.remove();
			}
		}
		String claimstatus = oldclaimstatus;
		ClaimNoticeMesParam param = new ClaimNoticeMesParam();
		param.setTag(ResManager.loadKDString("\u6536\u4ed8\u8ba4\u9886", "ClaimRecWorkbenchPlugin_11", "fi-cas-formplugin", new Object[0]));
		param.setTitle(ResManager
				.loadKDString("\u6536\u6b3e\u8ba4\u9886\u7ed3\u679c\u88ab\u9a73\u56de\uff0c\u8bf7\u5c3d\u5feb\u67e5\u770b\u548c\u5904\u7406\u3002", "ClaimNoticeEditPlugin_5", "fi-cas-formplugin", new Object[0]));
		param.setContent(String.format(
				ResManager.loadKDString("\u8ba4\u9886\u5355\uff08\u7f16\u53f7\uff1a%1$s\uff09\u88ab\u9a73\u56de\uff0c\u9a73\u56de\u539f\u56e0\uff1a%2$s\uff0c\u8bf7\u5c3d\u5feb\u67e5\u770b\u548c\u5904\u7406\u3002",
						"ClaimNoticeEditPlugin_6", "fi-cas-formplugin", new Object[0]),
				claimcenterbill.getString("billno"), returnDataMap.get("rejectreason")));
		param.setNoticeType("reject");
		// 获取认领通知单下的认领单
		QFilter billnoQf = new QFilter("claimno", "=", claimcenterbill.getString("billno"));
		DynamicObject[] claimbills = BusinessDataServiceHelper.load("cas_claimbill",
				"id,sourceclaimid,billstatus,claimtype,handlestatus,claimstatus,rejectreason,billno,creator,entryentity"
						+ ".claimdimension,entryentity.claimcomtrol,entryentity.e_corebilltype,"
						+ "entryentity.e_corebillid,entryentity.e_corebillentryid,entryentity"
						+ ".e_receivableamt,entryentity,entryentity.e_actamt,entryentity.e_fee",
				new QFilter[]{billnoQf});
		List<Object> relClaimbillIds = new ArrayList<>(claimbills.length);
		for (DynamicObject claimbill: claimbills) {
			// For each rejected bill, a CLAIMED-handled bill becomes DEAD. Any other returns to
			// SAVE, and a change bill also puts its source claim bill back to AUDIT and clears
			// e_billstatus on that source's notice entries. Every rejected bill gets the reason,
			// and its creator gets a message.
			if (rejestBillNos.contains(claimbill.getString("billno"))) {
				if (StringUtils.equals(ClaimHandleStatusEnum.CLAIMED.getValue(),
						claimbill.getString("handlestatus"))) {
					claimbill.set("billstatus", BillStatusEnum.DEAD.getValue());
				} else {
					relClaimbillIds.add(claimbill.getPkValue());
					claimbill.set("billstatus", BillStatusEnum.SAVE.getValue());// 单据状态修改为暂存
					if (StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimbill.getString("claimtype"))) {
						for (DynamicObject sourcebill: claimbills) {
							if (claimbill.getLong("sourceclaimid") == sourcebill.getLong("id")) {
								sourcebill.set("billstatus", BillStatusEnum.AUDIT.getValue());  // 单据状态修改为已审核
								//为被驳回的数据添加标志
								entryentity.forEach(dy -> {
									if (StringUtils.equals(dy.getString("e_claimbill"),
											sourcebill.getString("billno"))) {
										dy.set("e_billstatus", false);
									}
								});
							}
						}
					}
				}
				claimbill.set("rejectreason", returnDataMap.get("rejectreason"));
				// 驳回消息提醒认领单创建人
				param.setUserIds(Collections.singleton(claimbill.getDynamicObject("creator").getLong("id")));
				param.setPkId(claimbill.getLong("id"));
				// 发送消息提醒
				RecClaimHelper.sendNoticeMessage(param);
			}
			// 如果包含手续费的那条 直接将手续费还原默认为零
			if (isaddfee && updatefeezero) {
				// When the notice adds a fee and a handled entry was rejected, every claim bill of
				// the notice, rejected or not, moves its entry fee into the actual amount:
				// e_actamt 95 with e_fee 5 becomes 100 and 0.
				claimbill.getDynamicObjectCollection("entryentity").forEach(dy -> {
					dy.set("e_actamt", dy.getBigDecimal("e_actamt").add(dy.getBigDecimal("e_fee")));
					dy.set("e_fee", BigDecimal.ZERO);
				});
			}
		}

		// 为被驳回的数据排序，顺序往后加
		int size = entryentity.size();
		for (DynamicObject dynamicObject: dataList) {
			dynamicObject.set("seq", size++);
			entryentity.add(dynamicObject);
		}
		// 分录重新排序
		RecClaimBillHelper.claimEntryOrder(entryentity);
		// 如果包含手续费的那条 直接将手续费还原默认为零 重新计算快照
		if (isaddfee && updatefeezero) {
			entryentity.forEach(dy -> {
				dy.set("e_actamt", dy.getBigDecimal("e_actamt").add(dy.getBigDecimal("e_fee")));
				dy.set("e_fee", BigDecimal.ZERO);
			});
		}
		BigDecimal payAmount = claimcenterbill.getBigDecimal("payamount");
		// Pay notices take their totals from remaining, unflagged pay entries. Unclaimed is
		// payamount - fee - payactamt, plus the fee for single-stream, e.g. 1000 - 10 - 300 = 690.
		// Zero payable clears payee fields and gives WAIT; positive payable with nothing unclaimed
		// gives CLAIMED; else PART, copied to every claim bill.
		if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
			Boolean singleStream = claimcenterbill.getBoolean("singlestream");
			DynamicObjectCollection claimNoticeEntry = claimcenterbill.getDynamicObjectCollection("payentity");
			// 已认领金额
			BigDecimal payableamt = claimNoticeEntry.stream().filter(dy -> !dy.getBoolean("e_paybillstatus"))
					.map(dy -> dy.getBigDecimal("e_payableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			// 已到账金额
			BigDecimal payactamt = claimNoticeEntry.stream().filter(dy -> !dy.getBoolean("e_paybillstatus"))
					.map(dy -> dy.getBigDecimal("e_payactamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			BigDecimal unclaimamount = (payAmount.subtract(claimcenterbill.getBigDecimal("fee"))).add(payableamt)
					.subtract(payactamt).subtract(payableamt);
			if (singleStream) {
				unclaimamount = unclaimamount.add(claimcenterbill.getBigDecimal("fee"));
			}
			claimcenterbill.set("unclaimamount", unclaimamount);
			claimcenterbill.set("claimedamount", payableamt);
			if (payableamt.compareTo(BigDecimal.ZERO) == 0) {
				claimcenterbill.set("paytype", null);
				claimcenterbill.set("payeetype", null);
				claimcenterbill.set("recpayee", null);
				claimcenterbill.set("recbasepayee", null);
				claimcenterbill.set("recbasetype", null);
				claimcenterbill.set("recviewpayer", null);
				claimstatus = ClaimStatusEnum.WAIT.getValue();
			} else if (payableamt.compareTo(BigDecimal.ZERO) > 0 && unclaimamount.compareTo(BigDecimal.ZERO) <= 0) {
				claimstatus = ClaimStatusEnum.CLAIMED.getValue();
			} else {
				claimstatus = ClaimStatusEnum.PART.getValue();
			}
			claimcenterbill.set("claimstatus", claimstatus);
			for (DynamicObject claimbill: claimbills) {
				claimbill.set("claimstatus", claimstatus);
			}

			// 查询是付款类型一致，还是有可能多种就认多种
			long disTypeNum = claimNoticeEntry.stream().map(o -> o.getDynamicObject("e_paymenttype")).distinct()
					.count();
			if (disTypeNum == 1) {// 付款类型一样,取收款通知单的第一条
				claimcenterbill.set("multipaymenttype", false);
				DynamicObject ePaymentType = claimNoticeEntry.get(0).getDynamicObject("e_paymenttype");
				claimcenterbill.set("paytype", ePaymentType);
			} else if (disTypeNum > 1) {// 付款类型不一样
				claimcenterbill.set("multipaymenttype", true);
				if (paymentBillType != null && paymentBillType.length != 0) {
					claimcenterbill.set("paytype", paymentBillType[0]);
				}
			} else if (disTypeNum == 0) {// 没有明细时清空付款类型
				claimcenterbill.set("multipaymenttype", false);
				claimcenterbill.set("paytype", null);
			}
		} else {
			// Receipt notices take their sums over entries not flagged e_billstatus, and without
			// isaddfee the header fee becomes the summed entry fee. Unclaimed works out to
			// reamount + fee - entry fees - actual amounts, e.g. 1000 + 10 - 10 - 600 = 400.
			BigDecimal oldrec = entryentity.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
					.map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			BigDecimal olddis = entryentity.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
					.map(dy -> dy.getBigDecimal("e_discountamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			BigDecimal actAmt = entryentity.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
					.map(dy -> dy.getBigDecimal("e_actamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			BigDecimal oldfee = entryentity.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
					.map(dy -> dy.getBigDecimal("e_fee")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			BigDecimal reamount = claimcenterbill.getBigDecimal("reamount");
			if (!isaddfee) {// 如果不是修改手续费的，手续费是汇总的
				claimcenterbill.set("fee", oldfee);
			}
			BigDecimal unclaimamount = BigDecimal.ZERO;
			unclaimamount = unclaimamount.add(reamount).add(claimcenterbill.getBigDecimal("fee")).subtract(oldfee)
					.add((oldrec))
					.subtract(actAmt).subtract(oldrec);
			// reamount becomes the full-claim threshold reamount + fee + discount: claimed at or
			// above it gives CLAIMED, zero gives WAIT and clears type and payer fields, anything
			// else gives PART. This is recomputed only when the old status was WAIT, CLAIMED or
			// PART; otherwise the old status is written back.
			reamount = reamount.add(claimcenterbill.getBigDecimal("fee"));
			reamount = reamount.add(olddis);
			BigDecimal claimedamount = oldrec;// 此处是所有认领单分录的汇总
			claimcenterbill.set("claimedamount", claimedamount);
			claimcenterbill.set("unclaimamount", unclaimamount);
			// 待认领/已认领/部分认领的状态才修改
			if (StringUtils.equals(ClaimStatusEnum.WAIT.getValue(), oldclaimstatus)
					|| StringUtils.equals(ClaimStatusEnum.CLAIMED.getValue(), oldclaimstatus)
					|| StringUtils.equals(ClaimStatusEnum.PART.getValue(), oldclaimstatus)) {
				if (claimedamount.compareTo(BigDecimal.ZERO) == 0) {
					claimstatus = ClaimStatusEnum.WAIT.getValue();
					// 删除主表的收款类型，业务类型，收款人
					claimcenterbill.set("recpaytype", null);
					claimcenterbill.set("paymenttype", null);
					claimcenterbill.set("recpayer", null);
				} else if (claimedamount.compareTo(reamount) >= 0) {
					claimstatus = ClaimStatusEnum.CLAIMED.getValue();
				} else {
					claimstatus = ClaimStatusEnum.PART.getValue();
				}
			}
			claimcenterbill.set("claimstatus", claimstatus);
			for (DynamicObject claimbill: claimbills) {
				claimbill.set("claimstatus", claimstatus);
			}
			DynamicObjectCollection claimNoticeEntry = claimcenterbill.getDynamicObjectCollection("entryentity");
			//查询是收款类型一致，还是有可能多种就认多种
			long disTypeNum = claimNoticeEntry.stream().map(o -> o.getDynamicObject("e_receivingtype")).distinct()
					.count();
			if (disTypeNum == 1) {//收款类型一样,取收款通知单的第一条
				claimcenterbill.set("multireceivingtype", false);
				DynamicObject eReceivingType = claimNoticeEntry.get(0).getDynamicObject("e_receivingtype");
				claimcenterbill.set("recpaytype", eReceivingType);
			} else if (disTypeNum > 1) {//收款类型不一样
				claimcenterbill.set("multireceivingtype", true);
				if (receivingBillType != null && receivingBillType.length != 0) {
					claimcenterbill.set("recpaytype", receivingBillType[0]);
				}
			} else if (disTypeNum == 0) {//没有明细时清空收款类型
				claimcenterbill.set("multireceivingtype", false);
				claimcenterbill.set("recpaytype", null);
			}
		}

		// 重新计算部分确认认领通知单的信息
		RecClaimHelper.calPartConfirmClaimNoticeInfo(claimcenterbill);
		// 作废的驳回认领单回写释放金额
		List<ClaimCoreInfo> claimCoreInfoList = new ArrayList<>(10);
		// Only rejected bills that became DEAD contribute core-bill info to writeBackAmt, which
		// runs before the saves below.
		for (DynamicObject claimbill: claimbills) {
			if (rejestBillNos.contains(claimbill.getString("billno"))) {
				if (BillStatusEnum.DEAD.getValue().equals(claimbill.get("billstatus"))) {
					RecClaimHelper.getDelClaimCoreInfo(claimbill, claimCoreInfoList);
				}
			}
		}
		RecClaimHelper.writeBackAmt(claimCoreInfoList);
		// Claim bills and the notice are saved directly. Bills returned to SAVE are then reloaded
		// in a new transaction, and those tied to a core bill type accepted by isNeedValidate get
		// an UNSUBMIT write-back check.
		SaveServiceHelper.save(claimbills);
		SaveServiceHelper.save(new DynamicObject[]{claimcenterbill});
		if (relClaimbillIds.size() > 0) {
			try (TXHandle tx = TX.requiresNew()) {
				DynamicObject[] relClaimbills = BusinessDataServiceHelper
						.load(relClaimbillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_claimbill"));
				for (DynamicObject relClaimbill: relClaimbills) {
					if (isNeedValidate(relClaimbill)) {
						// 修改单据后，识别是否需要释放计划收款/销售台账/付款计划单
						RecBillOverAmountHelper.getWriteBackVad(relClaimbill, WriteBackOperateEnum.UNSUBMIT, false);
					}
				}
			}
		}
		ret.setSuccess(true);
		return ret;
	}

	/**
	 * 识别是否需要校验
	 *
	 * @param info
	 *   认领单实体
	 * @return 是否
	 */
	private static boolean isNeedValidate(DynamicObject info) {
		// True as soon as any entry's e_corebilltype is fr_glreim_paybill, fr_glreim_recbill or
		// ar_finarbill; a bill with no entries gives false.
		DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entrys) {
			if ("fr_glreim_paybill".equals(entry.getString("e_corebilltype"))
					|| "fr_glreim_recbill".equals(entry.getString("e_corebilltype"))) {
				return true;
			} else if ("ar_finarbill".equals(entry.getString("e_corebilltype"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 认领通知单校验下游收款单是否已结算或匹配业务单据
	 *
	 * @param id 认领单id
	 * @return 是否结算
	 */
	private static boolean recValidateByClaimNotice(Long id, InvokeResult ret) {
		// 对比原收款单是否已经结算或者是已匹配业务单据
		// claimBill->cas_claimcenterbill
		QFilter idQf = new QFilter("id", "=", id);
		// Maps a claim bill id to its notice through claimno and runs recValidate with isStop
		// false, so only a matched receipt entry returns true while settlement data is just
		// recorded in ret. An unknown id gives false.
		DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill", "id,claimno",
				new QFilter[]{idQf});
		if (EmptyUtil.isNoEmpty(claimBills)) {
			QFilter qFilter = new QFilter("billno", "=", claimBills[0].getString("claimno"));
			DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimcenterbill", "id",
					new QFilter[]{qFilter});
			if (EmptyUtil.isNoEmpty(ids) && recValidate(ids[0].getLong("id"), ret, Boolean.FALSE)) {
				return true;
			}
		}
		return false;
	}

	private static Boolean getResultByParameter(InvokeResult ret, boolean parameter, boolean isNotMerge,
			boolean oppUnitNotSame) {
		// Returns true after setting the NoticeListPlugin_18 error when the mismatch is not
		// allowed. With the parameter on only an extractor mismatch blocks; with it off either
		// mismatch blocks. E.g. parameter on, isNotMerge false and oppUnitNotSame true give false,
		// and the merge continues.
		Boolean stopMerge = false;
		if (parameter) {
			if (isNotMerge) {
				// 如果原单据中类别和收款业务类型不一样，则就不可合并
				stopMerge = true;
				ret.setErrorMsg(ResManager.loadKDString(
						"\u53ea\u6709\u76f8\u540c\u4e1a\u52a1\u7c7b\u578b\uff08\u7968\u636e\u7684\u8bdd\u8fd8\u8981\u6c42\u662f\u76f8\u540c\u7c7b\u522b\uff09\u3001\u8d44\u91d1\u7ec4\u7ec7\u3001\u94f6\u884c\u8d26\u53f7\u3001\u5bf9\u65b9\u6237\u540d\u3001\u5e01\u79cd\u7684\u901a\u77e5\u5355\u624d\u80fd\u5408\u5e76\u3002", "NoticeListPlugin_18",
						"fi-cas-formplugin", new Object[0]));
			}
		} else if (isNotMerge || oppUnitNotSame) {
			stopMerge = true;
			ret.setErrorMsg(ResManager.loadKDString(
					"\u53ea\u6709\u76f8\u540c\u4e1a\u52a1\u7c7b\u578b\uff08\u7968\u636e\u7684\u8bdd\u8fd8\u8981\u6c42\u662f\u76f8\u540c\u7c7b\u522b\uff09\u3001\u8d44\u91d1\u7ec4\u7ec7\u3001\u94f6\u884c\u8d26\u53f7\u3001\u5bf9\u65b9\u6237\u540d\u3001\u5e01\u79cd\u7684\u901a\u77e5\u5355\u624d\u80fd\u5408\u5e76\u3002", "NoticeListPlugin_18",
					"fi-cas-formplugin", new Object[0]));
		}
		return stopMerge;
	}

	/**
	 * 校验认领通知单下游收款单是否已结算或匹配业务单据
	 *
	 * @param id 认领通知单id
	 * @return 是否结算
	 */
	public static boolean recValidate(Long id, InvokeResult ret, boolean isStop) {
		// claimcenterbill
		Map<String, HashSet<Long>> targetRecBills = BFTrackerServiceHelper
				.findTargetBills("cas_claimcenterbill", new Long[]{id});
		// Finds receipts generated from the notice through the conversion tracker. With none,
		// false is returned and ret is left untouched.
		HashSet<Long> targetEntityRecIds = targetRecBills.get("cas_recbill");
		if (!CollectionUtils.isEmpty(targetEntityRecIds)) {
			DynamicObject[] recBills = BusinessDataServiceHelper.load(targetEntityRecIds.toArray(),
					MetadataServiceHelper.getDataEntityType("cas_recbill"));
			Set<Long> unSetBillId = new HashSet<>(10);
			List<Long> ids = new ArrayList<>(recBills.length);
			for (DynamicObject recBill: recBills) {
				// Receipts with hotaccount 1 or 2 are skipped. For the others, any entry with
				// e_matchselltag returns true at once, whatever isStop is, without storing the
				// unsettled set in ret.
				if (!"1".equals(recBill.getString("hotaccount")) && !"2".equals(recBill.getString("hotaccount"))) {
					ids.add((Long) recBill.getPkValue());
					DynamicObjectCollection entryCol = recBill.getDynamicObjectCollection("entry");
					for (DynamicObject entry: entryCol) {
						Boolean matchSellTag = entry.getBoolean("e_matchselltag");
						if (matchSellTag) {
							// 已匹配业务单据
							return true;
						}
						BigDecimal SettledAmt = entry.getBigDecimal("e_settledamt");
						// A nonzero settled amount is recorded only while ret still reports
						// settleAmtIsZero. The flag is cleared at the first such entry, so later
						// receipts with settled amounts are not added at this point.
						if (BigDecimal.ZERO.compareTo(SettledAmt) != 0 && ret.isSettleAmtIsZero()) {
							ret.setSettleAmtIsZero(Boolean.FALSE);
							unSetBillId.add((Long) recBill.getPkValue());
						}
					}
				}
			}

			// 查询结算记录
			if (ids.size() > 0) {
				// Settle records are looked up for the receipts not skipped, and null or empty ids
				// are dropped. Any hit joins the unsettled set and, with isStop, returns true;
				// otherwise the set is stored in ret and false is returned.
				Set<Long> settleRecordIds = ArApSettleRecordCheck.getViewSettle(ids, "cas_recbill", "mainbillid",
						"entry.billid");
				settleRecordIds.removeIf(o -> EmptyUtil.isEmpty(o));
				logger.info("CommonOperationHandler2 ids:{},viewSettles:{}", ids, settleRecordIds);
				if (settleRecordIds.size() > 0) {
					unSetBillId.addAll(settleRecordIds);
					if (isStop) {
						// 已结算
						return true;
					}
				}

			}
			ret.setUnSetBillSet(unSetBillId);
		}
		return false;
	}

	/**
	 * 认领单调整操作校验
	 *
	 * @param claimBillId
	 *   认领单id
	 * @return 校验结果
	 */
	public static InvokeResult beforeAdjust(Object claimBillId) {
		// Pre-check for adjusting claim bill claimBillId. A submitted adjust bill of the current
		// user that is still NOTCLAIM blocks with a tip; a saved one is returned under
		// recentDateId, chosen as in beforeClaim; otherwise success is returned.
		InvokeResult ret = new InvokeResult();
		// 存在已提交的调整单，请撤销提交后修改，无需新增新调整单。
		QFilter qFilter = new QFilter("sourceclaimid", "=", claimBillId);
		QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
		QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()))
				.and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
		QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.ADJUST.getValue());
		DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill", "id",
				new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
		if (claimblls.length > 0) {
			ret.setTipsMsg(ResManager.loadKDString("\u5b58\u5728\u5df2\u63d0\u4ea4\u7684\u8c03\u6574\u5355\uff0c\u8bf7\u64a4\u9500\u63d0\u4ea4\u540e\u4fee\u6539\uff0c\u65e0\u9700\u65b0\u589e\u65b0\u8c03\u6574\u5355\u3002",
					"ClaimHandleListPlugin_5", "fi-cas-formplugin", new Object[0]));
			return ret;
		}

		// 打开存在暂存的调整单，无需新增调整单
		QFilter saveStatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
		// Saved bills are read through a DataSet that is closed after the loop; a non-null
		// recentDate is what signals that one was found.
		DataSet ds = QueryServiceHelper.queryDataSet("", "cas_claimbill", "id,createtime",
				new QFilter[]{qFilter, saveStatusQf, creatorQf, claimtypeQf}, "");
		Object recentDateId = null;
		Date recentDate = null;
		while (ds.hasNext()) {
			Row claimbill = ds.next();
			Date createtime = claimbill.getDate("createtime");

			if (recentDate == null) {
				recentDate = createtime;
				recentDateId = claimbill.getLong("id");
			}
			recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getLong("id") : recentDateId;
		}
		ds.close();
		if (recentDate != null) {
			ret.setTipsMsg(ResManager.loadKDString("\u5df2\u6253\u5f00\u6682\u5b58\u7684\u8c03\u6574\u5355\uff0c\u65e0\u9700\u65b0\u589e\u8c03\u6574\u5355\u3002",
					"ClaimHandleListPlugin_6", "fi-cas-formplugin", new Object[0]));
			ret.put("recentDateId", recentDateId);
			return ret;
		}
		ret.setSuccess(true);
		return ret;
	}
}
