/*
 * Fills derived amount fields on receipt bills and fills in payer bank data from bank master
 * records. fillProp reads an organisation parameter and picks one of two directions. In one, paid
 * amounts per entry row come from receivable amounts. In the other, receivable amounts come from
 * paid amounts. Both directions spread a header fee across rows, or sum row fees when any row
 * already has one, then write totals back to the header. fillPayerBankData works on a batch of
 * bills. It resolves a bank object from a bank name, and a bank name from a bank object.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecFillPropHelper {
	
	private static Log logger = LogFactory.getLog(RecFillPropHelper.class);

	/**
	 * 字段为空时填充值
	 * @param targetBill 要填充的单据
	 * @param key 字段key
	 * @param value 要填充的值
	 */
	public static void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
		// Any value CasHelper.isEmpty accepts as empty is replaced, so a value already entered is
		// never overwritten.
		Object origin = targetBill.get(key);
		if (CasHelper.isEmpty(origin)) {
			targetBill.set(key, value);
		}
	}
	
	/**
	 * 填充字段计算相关属性
	 *
	 * @param recBill 收款单单据
	 */
	public static void fillProp(DynamicObject recBill) {
		// A null bill is ignored; an org that is null also skips all calculation in calculateAmt.
		if (recBill==null) {
			return;
		}
		calculateAmt(recBill);
	}
	
	/**
	 * 计算收款单收款金额字段
	 * @param recBill
	 * 逻辑
	 * 1、确定应收 / 实收
	 * 2、如果是应收，记录实付，如果币别不一致，则记录本币；如果是实收，记录应付
	 * 3、逐笔填充系统锁定金额、实报金额、未结算金额
	 */
	private static void calculateAmt(DynamicObject recBill){
		// 当前组织是否启用应收金额
		DynamicObject org = recBill.getDynamicObject("org");
		if(org!=null) {
			// 获取组织是否启用应收金额参数
			int cs117 = SystemParameterHelper.getParameterInteger(org.getLong("id"), "cs117");
			// The integer parameter is compared as a string with the enum value; any other value,
			// including an unset one, takes the paid-amount-driven path.
			if(RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs117))) {
			// 若启用应收，则实收根据应收计算
				calculateAmtByRecamt(recBill);
			}else {
			// 若启用实收，则应收根据实收计算
				calculateAmtByActamt(recBill);
			}
		}
	}
	
	/**
	 * 启用应收逻辑，实收根据应收计算
	 * @param recBill
	 */
	public static void calculateAmtByRecamt(DynamicObject recBill) {
		// 汇率类型
		String quotation = recBill.getString("quotation");
		// 汇率
		BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
		// 手续费
		BigDecimal fee = recBill.getBigDecimal("fee");
		// 收款币别
		DynamicObject currency = recBill.getDynamicObject("currency");
		if (currency == null) {
			return;
		}
		// 获取本位币
		DynamicObject basecurrency = recBill.getDynamicObject("basecurrency");
		if (basecurrency == null) {
			return;
		}
		// Both returns above mean basecurrency is non-null here, so round always ends up as the
		// base currency amount precision used for local-currency conversions.
		int round = 10;
		if (basecurrency != null) {
			round = basecurrency.getInt("amtprecision");
		}
		
		DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
		BigDecimal sumAmt = BigDecimal.ZERO;// 实际金额
		BigDecimal amount = BigDecimal.ZERO;// 应收减折扣
		for(DynamicObject row:entry) {
			// Sum of (receivable - discount) over all rows; it is the denominator for prorating
			// the header fee, so it must be complete before the main loop.
			BigDecimal subtract = row.getBigDecimal("e_receivableamt").subtract(row.getBigDecimal("e_discountamt"));
			amount = amount.add(subtract);
		}
		BigDecimal countFee = BigDecimal.ZERO;
		// If any row already carries a non-empty e_fee, row fees are kept and summed into the
		// header instead of spreading the header fee.
		boolean feeTemp = false;
		for(DynamicObject rowInfo :entry){
			BigDecimal e_fee =rowInfo.getBigDecimal("e_fee");
			if(CasHelper.isNotEmpty(e_fee)){
				feeTemp =true;
				break;
			}
		}
		BigDecimal sumFee =BigDecimal.ZERO;
		BigDecimal sumLocalAmt = BigDecimal.ZERO;//录入本位币
		for (int i = 0; i < entry.size(); i++) {
			BigDecimal recAmount = entry.get(i).getBigDecimal("e_receivableamt");
			BigDecimal recAmountLocamt= entry.get(i).getBigDecimal("e_receivablelocamt");
			// Local receivable and discount amounts are only filled when empty, so manually
			// entered local values survive recalculation.
			if (recAmount != null && CasHelper.isEmpty(recAmountLocamt)) {
				entry.get(i).set("e_receivablelocamt",
						QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation,
								basecurrency.getInt("amtprecision")));
			}
			//重新设置折扣的本位币
			BigDecimal discountAmt = entry.get(i).getBigDecimal("e_discountamt");
			BigDecimal discountAmtLocamt = entry.get(i).getBigDecimal("e_discountlocamt");
			if (discountAmt != null && CasHelper.isEmpty(discountAmtLocamt)) {
				entry.get(i).set("e_discountlocamt",
						QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation,
								basecurrency.getInt("amtprecision")));
			}
			
			BigDecimal elocalAmt =entry.get(i).getBigDecimal("e_localamt");
			// Header fee proration: each row gets fee * (receivable - discount) / amount,
			// truncated to the receipt currency precision, and the fee is subtracted to give the
			// paid amount.
			if(recAmount!=null&&!feeTemp) {
				BigDecimal actAmt = recAmount.subtract(discountAmt);
				// 设置手续费
				entry.get(i).set("e_fee", BigDecimal.ZERO);
				// When amount is zero no division happens and each row keeps e_fee = 0.
				if (amount.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal efee = actAmt.multiply(fee).divide(amount, currency.getInt("amtprecision"), RoundingMode.DOWN);
					// The last row takes fee minus the fees already assigned, so row fees add up
					// to the header fee exactly. Example: fee 1.00, three rows of 1 each,
					// precision 2. The first two rows get 0.33 (rounded down), and the last gets
					// 1.00 - 0.66 = 0.34.
					if (getLastRow(i, entry.getRowCount())) {
						efee = fee.subtract(countFee);
					}
					countFee = countFee.add(efee);
					// 设置手续费
					entry.get(i).set("e_fee", efee);
					
					actAmt = actAmt.subtract(efee);
				}
				sumAmt = sumAmt.add(actAmt);
				BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
				sumLocalAmt = sumLocalAmt.add(actLocalAmt);
				// 实际金额
				entry.get(i).set("e_actamt", actAmt);
				// sumLocalAmt always adds the computed local amount, even when the row keeps a
				// different user-entered e_localamt.
				if (CasHelper.isEmpty(elocalAmt)) {
					entry.get(i).set("e_localamt", actLocalAmt);
				}
			}
			
			// Row-fee mode: paid amount = receivable - discount - row fee, and the row fees are
			// totalled into sumFee for the header.
			if(recAmount!=null&&feeTemp){
				BigDecimal	actAmt=	recAmount.subtract(discountAmt);
				BigDecimal e_fee = entry.get(i).getBigDecimal("e_fee");
				if(e_fee!=null) {
					sumFee = e_fee.add(sumFee);
					actAmt = actAmt.subtract(e_fee);
				}
				sumAmt = sumAmt.add(actAmt);
				entry.get(i).set("e_actamt", actAmt);
				BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
				if (CasHelper.isEmpty(elocalAmt)) {
					entry.get(i).set("e_localamt", localAmt);
					
				}
				sumLocalAmt = sumLocalAmt.add(localAmt);
				
				
				
			}
			// 未结算金额
			entry.get(i).set("e_unsettledamt", recAmount);
			// 未结算本位币
			if (recAmount != null) {
				// Unsettled and system-locked amounts are set from the gross receivable amount,
				// before discount and fee; when that is null they are set to null and no unsettled
				// local amount is written.
				entry.get(i).set("e_unsettledlocalamt",
						QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round));
			}
			// 系统锁定金额
			entry.get(i).set("e_unlockamt", recAmount);
		}
		// The header paid total is net of fees; the header local amount is only filled when empty,
		// and the header fee is replaced by the row total only in row-fee mode.
		recBill.set("actrecamt", sumAmt);
		BigDecimal localAmt = recBill.getBigDecimal("localamt");
		if (CasHelper.isEmpty(localAmt)) {
			recBill.set("localamt", sumLocalAmt);
		}
		if (feeTemp) {
			recBill.set("fee",sumFee );
		}
		
	}
	
	/**
	 * 启用实收逻辑，应收根据实收计算
	 * @param recBill
	 */
	public static void calculateAmtByActamt(DynamicObject recBill) {
		String quotation = recBill.getString("quotation");
		// 汇率
		BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
		// 手续费
		BigDecimal fee = recBill.getBigDecimal("fee");
		// Missing rate or fee default to 1 and 0, so the conversion and proration below always
		// have operands.
		if (exchangeRate == null) {
			exchangeRate = BigDecimal.ONE;
		}
		if (fee == null) {
			fee = BigDecimal.ZERO;
		}
		// 收款币别
		DynamicObject currency = recBill.getDynamicObject("currency");
		if (currency == null) {
			return;
		}
		// 获取本位币币别
		DynamicObject basecurrency = recBill.getDynamicObject("basecurrency");
		if (basecurrency == null) {
			return;
		}
		int round = 10;
		if (basecurrency != null) {
			round = basecurrency.getInt("amtprecision");
		}
		BigDecimal sumFee = BigDecimal.ZERO;
		BigDecimal sumLocalAmt = BigDecimal.ZERO;
		BigDecimal sumAmt = BigDecimal.ZERO;// 实际金额
		BigDecimal amount = BigDecimal.ZERO;// 实报+折扣
		
		DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
		boolean feeTemp = false;
		for(DynamicObject rowInfo:entry){
			BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
			if(CasHelper.isNotEmpty(e_fee)){
				feeTemp =true;
				break;
			}
		}
		//计算实报+折扣
		for (DynamicObject row : entry) {
			// Sum of (paid + discount) over all rows, the proration base for the header fee in
			// this direction.
			BigDecimal actAndDisc = row.getBigDecimal("e_actamt").add(row.getBigDecimal("e_discountamt"));
			amount = amount.add(actAndDisc);
		}
		BigDecimal countFee = BigDecimal.ZERO;
		 //实报本位币录入回写更新
		for (int i = 0; i < entry.size(); i++) {
			BigDecimal actAmount = entry.get(i).getBigDecimal("e_actamt");
			BigDecimal actAmountLocamt = entry.get(i).getBigDecimal("e_localamt");
			// The local paid amount is recomputed every time; it is stored only if the row has
			// none, but it always feeds sumLocalAmt.
			if (actAmount != null) {
				BigDecimal localAmt = QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
				if (CasHelper.isEmpty(actAmountLocamt)) {
					entry.get(i).set("e_localamt",
							localAmt);
				}
				sumLocalAmt = sumLocalAmt.add(localAmt);
			}
			BigDecimal discountAmt = entry.get(i).getBigDecimal("e_discountamt");
			BigDecimal discountAmtLocamt = entry.get(i).getBigDecimal("e_discountlocamt");
			BigDecimal recAmountLocamt=entry.get(i).getBigDecimal("e_receivablelocamt");
			//重新设置折扣的本位币
			if (discountAmt != null && CasHelper.isEmpty(discountAmtLocamt)) {
				entry.get(i).set("e_discountlocamt",
						QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation,
								basecurrency.getInt("amtprecision")));
			}
			// 未结算金额
			entry.get(i).set("e_unsettledamt", actAmount);
			// 系统锁定金额
			entry.get(i).set("e_unlockamt", actAmount);
			// Unsettled and locked amounts were just preset to the paid amount; the two branches
			// below overwrite them with the derived receivable amount whenever the paid amount is
			// present.
			if(actAmount!=null&&!feeTemp) {
				BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
				// 设置手续费
				entry.get(i).set("e_fee", BigDecimal.ZERO);
				if (amount.compareTo(BigDecimal.ZERO) != 0) {
				    // Same truncate-and-remainder split as the receivable direction. Example: fee
				    // 10, rows with paid + discount of 30 and 70, precision 2. Row one gets 3.00,
				    // the last row gets 10 - 3 = 7. Receivable amounts become 33 and 77.
				    BigDecimal efee = actAmtAndDisc.multiply(fee).divide(amount, currency.getInt("amtprecision"), RoundingMode.DOWN);
					if (getLastRow(i,entry.getRowCount())) {
						efee = fee.subtract(countFee);
					}
					countFee = countFee.add(efee);
					// 设置手续费
					entry.get(i).set("e_fee", efee);
					actAmtAndDisc = actAmtAndDisc.add(efee);
				}
				// The local receivable amount is converted at base currency precision and written
				// only if the row has none.
				BigDecimal localAmt = QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, basecurrency.getInt("amtprecision"));
				// 应收金额=实收金额+折扣+手续费
				entry.get(i).set("e_receivableamt", actAmtAndDisc);
				// 应收本位币=应收金额折本币
				if (CasHelper.isEmpty(recAmountLocamt)) {
					entry.get(i).set("e_receivablelocamt", localAmt);
				}
				// 未结算金额=应收金额
				entry.get(i).set("e_unsettledamt", actAmtAndDisc);
				// 未结算本位币
				entry.get(i).set("e_unsettledlocalamt",
						QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round));
				// 系统锁定金额
				entry.get(i).set("e_unlockamt", actAmtAndDisc);
			}
			
			// Row-fee mode: receivable = paid + discount + existing row fee, and the row fees are
			// summed into the header fee.
			if(actAmount!=null&&feeTemp) {
				BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
				BigDecimal e_fee = entry.get(i).getBigDecimal("e_fee");
				if(e_fee!=null) {
					sumFee = e_fee.add(sumFee);
					actAmtAndDisc = actAmtAndDisc.add(e_fee);
				}
				// 应收金额=实收金额+折扣+手续费
				entry.get(i).set("e_receivableamt", actAmtAndDisc);
				// 应收本位币=应收金额折本币
				if (CasHelper.isEmpty(recAmountLocamt)) {
					entry.get(i).set("e_receivablelocamt",
							QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation,
									round));
				}
				// 未结算金额=应收金额
				entry.get(i).set("e_unsettledamt", actAmtAndDisc);
				// 未结算本位币
				entry.get(i).set("e_unsettledlocalamt",
						QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round));
				// 系统锁定金额
				entry.get(i).set("e_unlockamt", actAmtAndDisc);
			}
			// The header paid total here is the plain sum of row paid amounts; fees are added to
			// receivables, not taken from paid amounts.
			if (actAmount != null) {
				sumAmt = sumAmt.add(actAmount);
			}
		}
		recBill.set("actrecamt", sumAmt);
		BigDecimal localAmt = recBill.getBigDecimal("localamt");
		if (CasHelper.isEmpty(localAmt)) {
			recBill.set("localamt", sumLocalAmt);
		}
		if (feeTemp) {
			recBill.set("fee", sumFee);
		}
	}

	/**
	 * 判断当前行是否最后一行
	 *
	 * @param row           当前所在行
	 * @param entryRowCount 行总数
	 */
	public static Boolean getLastRow(int row, int entryRowCount) {
		// Any index at or past entryRowCount - 1 counts as the last row.
		if (row < (entryRowCount - 1)) {
			return false;
		}
		return true;
	}
	
	/**
	 * 根据付款银行名称带出数据
	 * @param recBills
	 */
	public static void fillPayerBankData(DynamicObject[] recBills) {
		// 收集没有银行但是银行名称存在的数据
		Set<String> payerBankNameSet = Arrays.stream(recBills)
				.filter(d -> EmptyUtil.isEmpty(d.getDynamicObject("f7_payerbank")))
				.filter(d -> EmptyUtil.isNoEmpty(d.getString("payerbankname")))
				.map(d -> d.getString("payerbankname")).collect(Collectors.toSet());
		// First pass: bills with no bank object but a bank name. Only enabled, audited banks whose
		// name is in the collected set are loaded.
		if (EmptyUtil.isNoEmpty(payerBankNameSet)) {
			QFilter qFilter = new QFilter("name", "in", payerBankNameSet);
			qFilter = qFilter.and(new QFilter("enable", "=", "1"));
			qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
			QFilter[] qFilters = new QFilter[] { qFilter };
			DynamicObject[] bankList = BusinessDataServiceHelper.load("bd_bebank",
					"id,name,number,union_number,country,provincetxt,citytxt", qFilters);
			// 不同银行名称的银行数据集合
			Map<String, List<DynamicObject>> bankNameGroupMap = Arrays.stream(bankList)
					.collect(Collectors.groupingBy(bank -> bank.getString("name")));
			// 数据注入银行
			Arrays.stream(recBills).filter(d -> EmptyUtil.isEmpty(d.getDynamicObject("f7_payerbank")))
					.filter(d -> EmptyUtil.isNoEmpty(d.getString("payerbankname"))).forEach(d -> {
						// The group map comes from groupingBy and is never null; a name with no
						// loaded bank yields null here.
						List<DynamicObject> bankDyList = bankNameGroupMap == null ? null : bankNameGroupMap.get(d.getString("payerbankname"));
						// A bank object is assigned only when exactly one bank has that name;
						// ambiguous or unmatched names leave the bill unchanged.
						if (bankDyList != null && bankDyList.size() == 1) {
							d.set("f7_payerbank", bankDyList.get(0));
						}
					});
		}

		
		// 收集有银行但是没有银行名称的数据
		Set<Object> payerBankIdSet = Arrays.stream(recBills)
				.filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("f7_payerbank")))
				.filter(d -> EmptyUtil.isEmpty(d.getString("payerbankname")))
				.map(d -> d.getDynamicObject("f7_payerbank").getPkValue()).collect(Collectors.toSet());
		// Second pass: bills that have a bank object but no name. Bills filled in the first pass
		// already have a name, so they are not revisited.
		if (EmptyUtil.isNoEmpty(payerBankIdSet)) {
			QFilter qFilter = new QFilter("id", "in", payerBankIdSet);
			qFilter = qFilter.and(new QFilter("enable", "=", "1"));
			qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
			QFilter[] qFilters = new QFilter[] { qFilter };
			// Only id and name are queried, again limited to enabled, audited banks, so a disabled
			// or unaudited bank yields no match.
			DynamicObjectCollection bankList = QueryServiceHelper.query("bd_bebank", "id,name", qFilters);
			// Id和银行对象的集合
			Map<Long, DynamicObject> idAndBankMap = bankList.stream().collect(Collectors.toMap(b -> b.getLong("id"), Function.identity()));
			// 数据注入银行名称
			Arrays.stream(recBills).filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("f7_payerbank")))
					.filter(d -> EmptyUtil.isEmpty(d.getString("payerbankname"))).forEach(d -> {
						// The lookup key is the bank's long id; if the bank was filtered out the
						// name stays empty.
						DynamicObject bank = idAndBankMap.get(d.getDynamicObject("f7_payerbank").getLong("id"));
						if (EmptyUtil.isNoEmpty(bank)) {
							d.set("payerbankname", bank.getString("name"));
						}
					});
		}


	}
	
}
