/*
 * Prepares a receipt bill for saving by deriving its amounts, settlement status, exchange rate,
 * accounts and organizations on the bill header and its "entry" rows. prepare must run before
 * process, because it stores the ParamMap whose keys (thisRecOptype, returnDataByOpHand,
 * returnDataByOpHandMerge) decide which steps process runs. When the bill has a source bill type,
 * setValueIfPushAndSave fills the base currency, exchange rate, quotation and local amounts that
 * process later uses to convert unsettled amounts. For new bills pushed from transaction detail,
 * intelrec or the claim center, JSON data returned by the caller is applied through
 * setRecValueByRule. That method ends by calling fillExtFieldValues, which copies configured
 * extension fields onto the header and entry rows.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.helper.FilledRegisterHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.helper.StringHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.DataTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.IntelRecPayHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 描述: 收款单保存。
 * 从收款单页面进行新增或者其它单据下推生成，然后保存。
 */
@SdkDeprecated
public class RecBillSaveImpl extends AbstractOpService {

	private static final Log logger = LogFactory.getLog(RecBillSaveImpl.class);

	/**
	 * Starts as an empty ParamMap so process can read it before prepare has run; prepare replaces
	 * it with the caller's parameters, and every bill processed by this instance then shares them.
	 */
	private ParamMap param = new ParamMap();

	@Override
	public List<String> getSelector() {
		return FilledRegisterHelper.recSavePropertys();
	}

	@Override
	public void validate(DynamicObject info) throws KDException {
		super.validate(info);
	}

	/**
	 * 传递参数
	 */
	@Override
	public void prepare(DynamicObject[] dataEntities, ParamMap param) {
		super.prepare(dataEntities, param);
		// process reads its flags and returned data from this field, so prepare has to run before
		// process.
		this.param = param;
	}

	@Override
	public void process(DynamicObject recBill) throws KDException {
		// An empty source bill type marks a manually entered bill, so setValueIfPushAndSave is
		// skipped for it.
		String sourceBillType = recBill.getString("sourcebilltype");
		
		DynamicObject basecurrency = recBill.getDynamicObject("basecurrency");
		// Scale 10 is used only when the bill has no base currency; otherwise the base currency's
		// amount precision rounds every local-amount conversion in process.
		int round = 10;
		if (basecurrency != null) {
			round = basecurrency.getInt("amtprecision");// 本位币精度
		}
		DynamicObjectCollection entryColl = recBill.getDynamicObjectCollection("entry");
		logger.info("参数中是否没有thisRecOptype：{}", !"thisRecOptype".equals(param.get("thisRecOptype")));
		// Unless the caller passes thisRecOptype with the value "thisRecOptype", blank unlock and
		// unsettled amounts are filled from the receivable, e.g. receivable 100, lock 30, settled
		// 40 gives unlock 70 and unsettled 60; setValueIfAbsent decides whether an existing value
		// is kept.
		if (!"thisRecOptype".equals(param.get("thisRecOptype"))) {
			// 分录未锁定金额、未结算金额为空时按应收金额计算带出
			for (DynamicObject entry : entryColl) {
				BigDecimal e_receivableamt = entry.getBigDecimal("e_receivableamt");
				BigDecimal e_lockamt = entry.getBigDecimal("e_lockamt");
				BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");
				DynamicObjectHelper.setValueIfAbsent(entry, "e_unlockAmt", e_receivableamt.subtract(e_lockamt));
				DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledamt", e_receivableamt.subtract(e_settledamt));
			}
		}

		BigDecimal settledamt = BigDecimal.ZERO;
		BigDecimal settledlocalamt = BigDecimal.ZERO;
		BigDecimal unsettledamt = BigDecimal.ZERO;
		// 本次结算原币金额
		DynamicObjectCollection entryRecColl = recBill.getDynamicObjectCollection("entry");

		// The header totals are plain sums over entry rows, e.g. settled 40 and 0 with unsettled
		// 60 and 100 give settleamount 40 and unsettleamount 160.
		for (DynamicObject entryRec : entryRecColl) {
			settledamt = settledamt.add(entryRec.getBigDecimal("e_settledamt"));
			settledlocalamt = settledlocalamt.add(entryRec.getBigDecimal("e_settledlocalamt"));
			unsettledamt = unsettledamt.add(entryRec.getBigDecimal("e_unsettledamt"));
		}
		recBill.set("settleamount", settledamt);
		recBill.set("settleamountbase", settledlocalamt);// 本次结算本位币金额
		recBill.set("unsettleamount", unsettledamt);

		// 保存的时候，手工录入情况下需要单据头的结算状态
		if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) == 0) {
			recBill.set("settlestatus", "settled");
		}
		if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
			recBill.set("settlestatus", "partsettle");
		}
		if (settledamt.compareTo(BigDecimal.ZERO) == 0 && unsettledamt.compareTo(BigDecimal.ZERO) != 0) {
			recBill.set("settlestatus", "unsettle");
		}

		// 源单号码截取
		String sourcebillnumber = recBill.getString("sourcebillnumber");
		// The first 252 characters plus "..." add up to exactly 255, so a 300-character source
		// number is stored as 255 characters.
		if (StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255) {
			sourcebillnumber = sourcebillnumber.substring(0, 252) + "...";
			recBill.set("sourcebillnumber", sourcebillnumber);
		}
		String settleNumber = recBill.getString("settletnumber");
		// 结算流水号超长时截取
		recBill.set("settletnumber", StringHelper.subString(settleNumber, 2000));

		// 如果有源单单据类型则是从其它业务单据进入，直接保存单据。
		if (!CasHelper.isEmpty(sourceBillType)) {
			setValueIfPushAndSave(recBill);
		}
		
		//本位币未结算金额赋值
     	DynamicObjectCollection recEntrys = recBill.getDynamicObjectCollection("entry");//获取明细
     	// Each row with an unsettled amount is converted at the base-currency precision, and the
     	// header total is the sum of the rounded row values; rows with a null unsettled amount are
     	// skipped and add nothing.
     	BigDecimal sumUnSettledLocAmt = BigDecimal.ZERO;
     	BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");	
     	String quotation = recBill.getString("quotation");
     	for (DynamicObject entry : recEntrys) {
     		BigDecimal unSettledAmt = entry.getBigDecimal("e_unsettledamt");
     		if (unSettledAmt != null) {
     			entry.set("e_unsettledlocalamt", QuotationHelper.callToCurrency(unSettledAmt, exchangeRate, quotation, round));
     			sumUnSettledLocAmt = sumUnSettledLocAmt.add(QuotationHelper.callToCurrency(unSettledAmt, exchangeRate, quotation, round));//本位币未结算金额赋明细值
     		}
         }
     	recBill.set("unsettleamountbase", sumUnSettledLocAmt);		
	     	
	    DynamicObject settleType = recBill.getDynamicObject("settletype");
		// Clearing the bank account for a cash settle type makes the openorg step below fall back
		// to the cash account.
		if (BaseDataHelper.isSettleTypeCash(settleType)) {
			recBill.set("accountbank", null);
		}
		DynamicObject accountBank = recBill.getDynamicObject("accountbank");
		DynamicObject accountCash = recBill.getDynamicObject("accountcash");
		
		//处理开户组织
		if(accountBank != null ){
			DynamicObjectHelper.setValueIfAbsent(recBill, "openorg", accountBank.get("openorg"));
		}else if(accountCash != null){
			DynamicObjectHelper.setValueIfAbsent(recBill, "openorg", accountCash.get("openorg"));
		}
		//处理结算组织
		for (DynamicObject entry : entryColl) {
			if (CasHelper.isEmpty(entry.get("e_settleorg"))) {
				entry.set("e_settleorg", recBill.get("openorg"));
			}
		}
		// Runs only for bills not yet loaded from the database that come from transaction detail
		// or intelrec, or from the claim center when returnDataByOpHand is given; get(0) requires
		// at least one entry row.
		if (("bei_transdetail_cas".equals(sourceBillType) 
				|| "bei_transdetail".equals(sourceBillType) 
				|| "bei_intelrec".equals(sourceBillType) 
				|| ("cas_claimcenterbill".equals(sourceBillType) && param.getParams().get("returnDataByOpHand") != null)) 
				// 已保存的单据不做处理
				&& !recBill.getDataEntityState().getFromDatabase()) {
			// 取第一行分录
			DynamicObject entry = recBill.getDynamicObjectCollection("entry").get(0);
			
			Map<String, Object> handReturnData = null;
			Map<String, Object> handMergeReturnData = null;
			// The data arrives as JSON strings, one under returnDataByOpHand for a single push and
			// one under returnDataByOpHandMerge for a merged push; if both are non-empty, the
			// single-push branch wins.
			if (!CasHelper.isEmpty(param) && param.getParams().size() > 0) {
				Map<String, Object> params = param.getParams();
				Object returnDataByOpHand = params.get("returnDataByOpHand");
				Object returnDataByOpHandMerge = params.get("returnDataByOpHandMerge");
				// 单笔
				if (returnDataByOpHand != null ) {
					String returnDataStr = String.valueOf(returnDataByOpHand);
					handReturnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
				}
				// 合并下推
				if (returnDataByOpHandMerge != null) {
					String returnDataStr = String.valueOf(returnDataByOpHandMerge);
					handMergeReturnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
				}
			}
			// The org, receiving type and fund flow item have to be turned back into
			// DynamicObjects first, because setRecValueByRule casts them to DynamicObject.
			if (handReturnData != null && !handReturnData.isEmpty()) { // 单笔下推，根据规则设值到单据
				// 将返回数据中的基础资料还原为DynamicObject
				IntelRecPayHelper.resetObjToReturnData(handReturnData, "org", "bos_org");
				IntelRecPayHelper.resetObjToReturnData(handReturnData, "e_receivingtype", "cas_receivingbilltype");
				IntelRecPayHelper.resetObjToReturnData(handReturnData, "e_fundflowitem", "cas_fundflowitem");
				logger.info("交易明细下推并保存收款单,手工入账,不走规则,返回信息" + handReturnData);
				setRecValueByRule(handReturnData, recBill, entry, sourceBillType);
				// For claim center sources, the bill's sourcebillid is passed to unClaimAccount
				// once the returned values have been applied.
				if ("cas_claimcenterbill".equals(sourceBillType)) {// 认领中心与源单解绑
					RecClaimBillHelper.unClaimAccount(new Object[] { recBill.get("sourcebillid") });
				}
			} else if (handMergeReturnData != null && !handMergeReturnData.isEmpty()) {// 合并下推
				// 将返回数据中的基础资料还原为DynamicObject
				IntelRecPayHelper.resetObjToReturnData(handMergeReturnData, "org", "bos_org");
				IntelRecPayHelper.resetObjToReturnData(handMergeReturnData, "e_receivingtype",
						"cas_receivingbilltype");
				IntelRecPayHelper.resetObjToReturnData(handMergeReturnData, "e_fundflowitem",
						"cas_fundflowitem");
				logger.info("交易明细下推并保存收款单,手工入账,不走规则,返回信息" + handMergeReturnData);
				// 直接给所有分录赋值
				DynamicObject receivingtype = (DynamicObject) handMergeReturnData.get("e_receivingtype");
				DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
				if (!CasHelper.isEmpty(receivingtype)) {
					recBill.set("receivingtype", receivingtype);
					QFilter qf = new QFilter("number", "=", receivingtype.get("number"));
					DynamicObject recType = BusinessDataServiceHelper.loadSingle("cas_receivingbilltype",
							"id,ispartreceivable,number", new QFilter[] { qf });
					logger.info("recType是否有ispartreceivable：{}", recType != null && recType.getBoolean("ispartreceivable"));
					// With partial receipt allowed, each row gets unsettled = actamt − settled and
					// unlock = actamt − lock, e.g. act 500, settled 0, lock 100 gives 500 and 400;
					// setRecValueByRule then repeats the lookup and resets row 0 from
					// e_receivableamt.
					if (recType != null && recType.getBoolean("ispartreceivable")) {// 允许部分认领
						for (int i = 0; i < entrys.size(); i++) {
							entrys.get(i).set("e_unsettledamt",
									((BigDecimal) entrys.get(i).get("e_actamt")).subtract((BigDecimal) entrys.get(i).get("e_settledamt")));
							entrys.get(i).set("e_unlockamt",
									((BigDecimal) entrys.get(i).get("e_actamt")).subtract((BigDecimal) entrys.get(i).get("e_lockamt")));
						}
					}
				}
				DynamicObject ee_fundflowitem = null;
				Object o_fundflowitem = handMergeReturnData.get("e_fundflowitem");
				if (o_fundflowitem != null) {
					ee_fundflowitem = (DynamicObject) o_fundflowitem;
				}
				if (!CasHelper.isEmpty(ee_fundflowitem)) {
					for (int i = 0; i < entrys.size(); i++) {
						entrys.get(i).set("e_fundflowitem", ee_fundflowitem);
					}
				}
				setRecValueByRule(handMergeReturnData, recBill, entry, sourceBillType);
			}
		}
		
		DynamicObjectHelper.setValue(recBill, "payeracctbanknum", CheckUtils.bankNumberCheck(recBill.getString("payeracctbanknum")));
		new BillPropertyValueHandle(recBill);
		//处理匹配信息(客户/非客户信息)
		RecBillHepler.dealMatchInfo(recBill);
		//处理摘要字段过长情况下,截取长度
        DynamicObjectHelper.subStringPropMaxLenth(recBill, "txt_description");
	}

	/**
	 * 根据规则为单据分录设值
	 * 
	 * @param returnRec
	 * @param recBill
	 * @param entry
	 * @param sourceBillType
	 */
	private void setRecValueByRule(Map<String, Object> returnRec, DynamicObject recBill, DynamicObject entry,
			String sourceBillType) {
		// The org is applied from the returned data first, and its id is later passed to the
		// match-info validation.
		IntelRecPayHelper.setBizBillOrg(returnRec, recBill, "org");
		Long returnOrgId = IntelRecPayHelper.getReturnOrgId(returnRec, "org");

		DynamicObject receivingtype = (DynamicObject) returnRec.get("e_receivingtype");
		// A missing payer type becomes "", so the payer block below is skipped.
		String payertype = returnRec.get("e_payertype") == null ? "" : String.valueOf(returnRec.get("e_payertype"));
		Object e_payer = returnRec.get("e_payer");
		// 交易明细下推且未返回付款人时，校验并设置匹配信息
		if (("bei_transdetail_cas".equals(sourceBillType) 
				|| "bei_transdetail".equals(sourceBillType) 
				|| "bei_intelrec".equals(sourceBillType)) 
				&& EmptyUtil.isEmpty(e_payer)) {
			logger.info("RecBillSaveImpl.setRecValueByRule");
			ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, payertype, "rec", false,
					returnOrgId);
		}
		DynamicObject e_fundflowitem = null;
		Object o_fundflowitem = returnRec.get("e_fundflowitem");
		if (o_fundflowitem != null) {
			e_fundflowitem = (DynamicObject) o_fundflowitem;
		}

		String e_remark = "";
		Object o_remark = returnRec.get("e_remark");
		if (o_remark != null) {
			e_remark = String.valueOf(o_remark);
		}

		if (!CasHelper.isEmpty(receivingtype)) {
			recBill.set("receivingtype", receivingtype);
			QFilter qf = new QFilter("number", "=", receivingtype.get("number"));
			DynamicObject recType = BusinessDataServiceHelper.loadSingle("cas_receivingbilltype",
					"id,ispartreceivable,number", new QFilter[] { qf });
			// Unlike the merged branch in process, only the row passed in is reset, and both its
			// unsettled and unlock amounts are set to its receivable amount.
			if (recType != null && recType.getBoolean("ispartreceivable")) {// 允许部分认领
				entry.set("e_unsettledamt", entry.get("e_receivableamt"));
				entry.set("e_unlockamt", entry.get("e_receivableamt"));
			}
		}
		// The payer type fills both payertype and payerformid. For any type other than OTHER,
		// e_payer is loaded as a key from the entity named by payertype, and its pk, name and
		// number are copied. For OTHER, e_payer itself becomes the payer name and the references
		// are cleared.
		if (!CasHelper.isEmpty(payertype)) {
			recBill.set("payertype", payertype);
			recBill.set("payerformid", payertype);
			if (!CasHelper.isEmpty(e_payer)) {
				if (!AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
					// 按往来类型加载付款人
					DynamicObject e_payerObj = BusinessDataServiceHelper.loadSingle(e_payer, payertype);
					recBill.set("itempayer", e_payerObj.getPkValue());
					recBill.set("payer", e_payerObj.getPkValue());
					recBill.set("payername", e_payerObj.getString("name"));// 付款人名称
					recBill.set("payernumber", e_payerObj.getString("number"));// 付款人编号
				} else {
					recBill.set("itempayer", null);
					recBill.set("payer", null); // 设为空
					recBill.set("payername", e_payer);// 付款人名称
					recBill.set("payernumber", "");
				}
			}
		}
		
		if (!CasHelper.isEmpty(e_fundflowitem)) {
			entry.set("e_fundflowitem", e_fundflowitem);
		}
		// The description is replaced only when the returned remark is non-empty.
		if (!CasHelper.isEmpty(e_remark)) {
			recBill.set("txt_description", e_remark);
		}

		// 资金账户
		Long innerAcct = (Long) returnRec.get("inneracct");
		if (!CasHelper.isEmpty(innerAcct)) {
			QFilter qFilter = new QFilter("id", "=", innerAcct);
			DynamicObject[] iaccount = BusinessDataServiceHelper.load("ifm_inneracct", "id,number", new QFilter[] { qFilter });
			if (iaccount != null && iaccount.length > 0) {
				QFilter accountQFilter = new QFilter("bankaccountnumber", "=", iaccount[0].getString("number"));
				DynamicObject[] account = BusinessDataServiceHelper.load("am_accountbank", "id",new QFilter[]{accountQFilter});
				if(account != null && account.length != 0) {
					recBill.set("inneraccount", account[0]);
				}	
			}
		}
		// 扩展字段转换到收款单
		fillExtFieldValues(returnRec, recBill);
	}

	/**
	 * 新增以及其它单据下推统一走此方法，校验以及初始化信息和赋值
	 * 
	 * @param recBill
	 */
	private void setValueIfPushAndSave(DynamicObject recBill) {
		// The base currency falls back to the org's base currency, and the save fails with a
		// KDBizException when the org has none.
		Long orgId = DynamicObjectHelper.getPk(recBill, "org");
		Long baseCurrencyId = DynamicObjectHelper.getPk(recBill, "basecurrency");//本位币
		if (CasHelper.isEmpty(baseCurrencyId)) {
			DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
			if (baseCurrency == null) {
				throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据。", "RecBillSaveImpl_1", "fi-cas-business", new Object[0]));
			}
			recBill.set("basecurrency", baseCurrency);
			baseCurrencyId = baseCurrency.getLong("id");
		}
		//原币id
		Long currencyId = DynamicObjectHelper.getPk(recBill, "currency");
		
		// Without a rate date, the current time is used for the rate lookup.
		Date exrateDate = recBill.getDate("exratedate");// 汇率日期
		if (exrateDate == null) {
			exrateDate = Calendar.getInstance().getTime();
		}

		// 认领中心下推需要特殊处理汇率信息，本位币和原币不相同的情况，必定需要设置汇率信息
		String srcBillType = recBill.getString("sourcebilltype");
		Date bizDate = recBill.getDate("bizdate");
		// From the claim center with differing currencies and a biz date, the rate date is forced
		// to the biz date. Any existing rate is then ignored and looked up again in the else
		// branch below.
		boolean isFromClaim = "cas_claimcenterbill".equals(srcBillType) && !baseCurrencyId.equals(currencyId) && bizDate != null;
		if (isFromClaim) {
			exrateDate = bizDate;
			recBill.set("exratedate", bizDate);
		}
		
		DynamicObject exrateTable = recBill.getDynamicObject("exratetable");// 汇率表
		if (exrateTable == null) {
			exrateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
			recBill.set("exratetable", exrateTable);
		}
		// 汇率
		BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
		// 汇价方式
		String quotation = recBill.getString("quotation");
		// An existing rate is kept and only a blank quotation defaults to "0". Otherwise the rate
		// starts at 1 (scale 10) with quotation "0", which stays when the currencies match. For
		// differing currencies the rate map is queried, and a true quoteType switches the
		// quotation to "1".
		if (!CasHelper.isEmpty(exchangeRate) && !isFromClaim) {// 已有汇率
			if (CasHelper.isEmpty(quotation)) {
				quotation = "0";
				recBill.set("quotation", quotation);
			}
		} else {// 根据汇率表、本位币和原币获取汇率与汇价方式信息
			exchangeRate = BigDecimal.ONE.setScale(10);
			quotation = "0";
			if (!baseCurrencyId.equals(currencyId)) {
				// 取汇率
				long exrateTableId = exrateTable == null ? 0L : exrateTable.getLong("id"); //取汇率表id
				Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currencyId, baseCurrencyId, exrateTableId, exrateDate);
				// If the lookup returns no rate, the bill keeps the rate 1 set above.
				if (exchangeRateByRules.get("exchangeRate") != null) {
					exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
				}
				if(exchangeRateByRules.get("quoteType") !=null && (boolean) exchangeRateByRules.get("quoteType")) {
					quotation = "1";
				}
			}
			DynamicObjectHelper.setValue(recBill, "exchangerate", exchangeRate);
			DynamicObjectHelper.setValue(recBill, "quotation", quotation);
		}

		DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
		DynamicObject currency = recBill.getDynamicObject("currency");
		// The precision is read again here because the base currency may have been filled in just
		// above.
		int round = 10;
		DynamicObject basecurrency = recBill.getDynamicObject("basecurrency");
		if (basecurrency != null) { 
			round = basecurrency.getInt("amtprecision");
		}
		BigDecimal sumAmt = BigDecimal.ZERO;
		BigDecimal sumLocalAmt = BigDecimal.ZERO;
		// 分录明细赋值
		for (DynamicObject entry : entrys) {
			// 本位币金额赋值
			BigDecimal receivableAmt = entry.getBigDecimal("e_receivableamt");
			BigDecimal receivableLocAmt = entry.getBigDecimal("e_receivablelocamt");
			// Local amounts are derived only when blank, so values that were pushed in or entered
			// by hand are kept.
			if (receivableAmt != null && CasHelper.isEmpty(receivableLocAmt)) {
				BigDecimal recLocAmt = QuotationHelper.callToCurrency(receivableAmt, exchangeRate,
						quotation, round);
				entry.set("e_receivablelocamt", recLocAmt);
			}
			BigDecimal discountAmt = entry.getBigDecimal("e_discountamt");
			BigDecimal discountLocAmt = entry.getBigDecimal("e_discountlocamt");
			if (discountAmt != null && CasHelper.isEmpty(discountLocAmt)) {
				BigDecimal disLocAmt = QuotationHelper.callToCurrency(discountAmt, exchangeRate,
						quotation, round);
				entry.set("e_discountlocamt", disLocAmt);
			}
			BigDecimal actAmt = entry.getBigDecimal("e_actamt");
			// The actual amount is receivable − discount − fee, rounded HALF_UP to the currency
			// precision, e.g. 1000 − 20 − 5.555 at precision 2 gives 974.445, which becomes
			// 974.45.
			if (receivableAmt != null && discountAmt != null && CasHelper.isEmpty(actAmt)) {
				if (currency != null) {
					actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee"))
							.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
				} else {
					actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee"));
				}
				entry.set("e_actamt", actAmt);
			}
			// The amount is read again so the header sum includes values that were already present
			// as well as ones derived just above.
			actAmt = entry.getBigDecimal("e_actamt");
			sumAmt = sumAmt.add(actAmt);
			BigDecimal actLocalAmt = entry.getBigDecimal("e_localamt");
			if (CasHelper.isNotEmpty(actAmt) && CasHelper.isEmpty(actLocalAmt)) {
				BigDecimal actLocAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
				entry.set("e_localamt", actLocAmt);
			}
			actLocalAmt = entry.getBigDecimal("e_localamt");
			// Blank local amounts count as zero in the header sum.
			actLocalAmt = CasHelper.isEmpty(actLocalAmt) ? BigDecimal.ZERO : actLocalAmt;
			sumLocalAmt = sumLocalAmt.add(actLocalAmt);
		}

		// 实际收款金额赋值
		BigDecimal actrecamt = recBill.getBigDecimal("actrecamt");
		// The header totals are filled only when blank, so totals that were pushed in are not
		// overwritten by the row sums.
		if (CasHelper.isEmpty(actrecamt)) {
			recBill.set("actrecamt", sumAmt);
		}

		// 实际收款本位币金额赋值
		BigDecimal localamt = recBill.getBigDecimal("localamt");
		if (CasHelper.isEmpty(localamt)) {
			recBill.set("localamt", sumLocalAmt);
		}

	}
	/**
	 * 	映射字段预验证通过后，将数据填充到单据
	 * @param returnRec
	 * @param recBill
	 */
	private void fillExtFieldValues(Map<String, Object> returnRec, DynamicObject recBill) {
		// 处理类型
		String handleBillType = (String) returnRec.get("handleBill");
		// Each enabled field-conversion config is considered. Its bill type "recvbill" is reduced
		// to "recbill" and must appear inside the handleBill string, e.g. a handleBill containing
		// "recbill" matches. Configs without an entry name target header fields, and those with
		// one target entry rows.
		DynamicObjectCollection billConFieldConfigs = QueryServiceHelper.query("cas_billconvertfieldcfg",
				"billtype, datatype, extendname, tarfieldname, entryname",
				new QFilter("enable", "=", "1").toArray());
		// 表头字段赋值
		billConFieldConfigs.stream().filter(billConFieldConfig -> {
			String billtype = billConFieldConfig.getString("billtype");
			if ("recvbill".equals(billtype)) {
				billtype = billtype.replace("v", "");
			}
			return EmptyUtil.isNoEmpty(handleBillType)
					&& handleBillType.contains(billtype)
					&& EmptyUtil.isEmpty(billConFieldConfig.getString("entryname"));
		}).forEach(billConFieldConfig -> {
			String extendName = billConFieldConfig.getString("extendname");
			String tarfieldname = billConFieldConfig.getString("tarfieldname");
			int dataType = billConFieldConfig.getInt("datatype");
			// A header field is written only when it exists on the bill, the returned value is
			// non-empty and the data type is known; the value passes through
			// DataTypeEnum.convertValue first.
			if (recBill.containsProperty(tarfieldname) && EmptyUtil.isNoEmpty(returnRec.get(extendName)) && DataTypeEnum.getDataTypeByOrdinal(dataType) != null) {
				Object value = returnRec.get(extendName);
				recBill.set(tarfieldname, DataTypeEnum.convertValue(tarfieldname, dataType, value));
			} 
		});
		
		// 分录字段按分录名分组赋值
		Map<String, List<DynamicObject>> groupByEntryName = billConFieldConfigs.stream().filter(billConFieldConfig -> {
			String billtype = billConFieldConfig.getString("billtype");
			if ("recvbill".equals(billtype)) {
				billtype = billtype.replace("v", "");
			}
			return EmptyUtil.isNoEmpty(handleBillType)
					&& handleBillType.contains(billtype)
					&& EmptyUtil.isNoEmpty(billConFieldConfig.getString("entryname"));
		}).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("entryname")));
		// Every row of each named entry collection receives every config in its group. Unlike the
		// header, the value is written even when it is empty, as long as the row has the target
		// property.
		groupByEntryName.forEach((entryName, configs) -> {
			DynamicObjectCollection entryEntity = recBill.getDynamicObjectCollection(entryName);
			entryEntity.stream().forEach(entryRow -> {
				configs.stream().forEach(config -> {
					String tarfieldname = config.getString("tarfieldname");
					String extendName = config.getString("extendname");
					int dataType = config.getInt("datatype");
					if (entryRow.containsProperty(tarfieldname)) {
						Object value = returnRec.get(extendName);
						entryRow.set(tarfieldname, DataTypeEnum.convertValue(tarfieldname, dataType, value));
					}
				});
			});
		});

	}
}
