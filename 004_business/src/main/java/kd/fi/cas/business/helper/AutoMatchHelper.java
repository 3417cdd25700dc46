/*
 * Runs automatic matching between transaction details and business bills, and maintains the
 * matched amounts, match flags and link rows that result. autoMatch groups the selected rows by
 * main organization and passes them to AutoMatchCalHelper. dealMatchResult then stores each
 * pairing as a cas_autocalresult record, and a purge of older records is scheduled by the static
 * doOpDate. getMatchAmount computes new matched and unmatched amounts plus a flag, and
 * initMatchAmount writes such a result onto a bill using per-entity rules;
 * initMatchAmountInCancelMatch uses both to reset bills. dealMatchBillInfo hands the amounts to
 * MatchAmountDealHelper. The recedbillentry helpers add, find and remove link rows on a detail,
 * and releaseOrLockBills takes or frees mutex locks on ids grouped by entity name.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.enums.AutoMatchBillEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 自动匹配帮助类<br>
 */
public class AutoMatchHelper {

    /**
     * Date from which autoMatch may request the next purge of cas_autocalresult. It is set when
     * the class loads, and the purge task moves it to the day after the date on which that task
     * ran.
     */
    private static Date doOpDate = DateUtils.getCurrentDate();

    private static final Log logger = LogFactory.getLog(AutoMatchHelper.class);

    /**
     * Keys of the map built by getMatchAmount and read by initMatchAmount. getFieldMap uses the
     * same keys to map each value to a bill's property name, so both maps must keep these keys in
     * step.
     */
    private static final String MATCH_AMT = "matchAmount";
    private static final String UN_MATCH_AMT = "unMatchAmount";
    private static final String MATCH_FLAG = "matchFlag";
    private static final String MATCH_FLAG_MSG = "matchFlagMsg";

    /**
     * 自动匹配<br>
     * 
     * 1.清除历史数据：清除之前匹配结算结果<br>
     * 2.计算匹配结果并保存自动匹配结果表<br>
     * 
     * @param selectRows 配置信息行
     */
	public static boolean autoMatch(ListSelectedRowCollection selectRows, MatchBizTypeEnum biztype,
			String thisOpnumber) {

		// The purge is handed to ThreadPools. It deletes result records created before the current
		// date and then moves doOpDate forward one day, so it is requested again only once the
		// date reaches that value.
		if (DateUtils.getCurrentDate().compareTo(doOpDate) >= 0) {
			ThreadPools.executeOnceIncludeRequestContext("deleteHistoryData", () -> {
				QFilter datefilter = new QFilter("createtime", "<", DateUtils.getCurrentDate());
				DeleteServiceHelper.delete("cas_autocalresult", new QFilter[] { datefilter });
				doOpDate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
			});

		}

		// With no selection there is nothing to match, so the method returns false before any
		// grouping or calculation.
		if (selectRows == null || selectRows.size() <= 0) {
			return false;
		}

		// Selections above 10000 rows are rejected with a business exception; exactly 10000 rows
		// is still accepted.
		if (selectRows.size() > 10000) {

			throw new KDBizException(
					(ResManager.loadKDString("选择匹配的数据量不能超过一万条。", "AutoMatchHelper_01", "fi-cas-business", new Object[0])));
		}
		// companyPKs holds each distinct main organization, and tdIdMap lists the selected primary
		// keys per organization in selection order. Example: rows (A,1), (B,2), (A,3) give {A,B}
		// and {A:[1,3], B:[2]}.
		Set<Object> companyPKs = new HashSet<>();
		Map<Object, List<Object>> tdIdMap = new HashMap<>();

		for (ListSelectedRow row : selectRows) {
			Object companyId = row.getMainOrgId();
			companyPKs.add(companyId);

			List<Object> tdIdList = tdIdMap.get(companyId);
			if (tdIdList == null) {
				tdIdList = new ArrayList<>();
			}
			tdIdList.add(row.getPrimaryKeyValue());
			tdIdMap.put(companyId, tdIdList);
		}

		// 自动匹配算法计算结果
		List<Pair<Object, List<CompareResult>>> results = AutoMatchCalHelper
				.autoMatchCal(companyPKs, tdIdMap, biztype);
		// 处理自动匹配结果
		return dealMatchResult(results, biztype, thisOpnumber);

	}

    /**
     * 自动匹配结果 1.数据组装 2.数据保存
     * 
     * @param results 组织及其匹配结果
     */
	private static boolean dealMatchResult(List<Pair<Object, List<CompareResult>>> results, MatchBizTypeEnum biztype,
			String thisOpnumber) {

		// Null or empty results return false. Results whose lists are all empty also end with
		// false below, because nothing gets saved.
		if (results == null || results.size() <= 0) {
			return false;
		}

		String resultEntityName = "cas_autocalresult";

		List<DynamicObject> autoSaveList = new ArrayList<>();
		// Builds one cas_autocalresult record per CompareResult. The left value of each pair is
		// stored in smartmatch on every record built from that pair.
		for (Pair<Object, List<CompareResult>> result : results) {
			List<CompareResult> rs = result.getRight();
			if (rs == null || rs.size() <= 0) {
				continue;
			}
			for (CompareResult cs : rs) {
				DynamicObject autoSaveObj = BusinessDataServiceHelper.newDynamicObject(resultEntityName);

				// The id is generated from the entity's table alias before saving, and the same
				// value is reused as the record name.
				Object pk = DB.genLongId(EntityMetadataCache.getDataEntityType(resultEntityName).getAlias());

				autoSaveObj.set("id", pk);
				// Every record from one call carries the caller's thisOpnumber as its number, and
				// starts with matchstatus "0".
				autoSaveObj.set("number", thisOpnumber);
				autoSaveObj.set("name", String.valueOf(pk));
				autoSaveObj.set("matchstatus", "0");

				autoSaveObj.set("smartmatch", result.getLeft());
				autoSaveObj.set("createtime", new Date());

				DynamicObjectCollection entry = autoSaveObj.getDynamicObjectCollection("entryentity");

				// Entry row 1 (record "0") holds the source side and row 2 holds the target side.
				// Only the first id of each id set is stored, so each set must be non-empty, or
				// next() throws NoSuchElementException.
				DynamicObject sourceRow = entry.addNew();
				sourceRow.set("seq", 1);
				sourceRow.set("record", "0");
				sourceRow.set("billid", cs.getSrcIdSet().iterator().next());

				DynamicObject targetRow = entry.addNew();
				targetRow.set("seq", 2);
				// The target record code depends on the business type: "2" for
				// MatchBizTypeEnum.PAY and "1" for any other type.
				targetRow.set("record", MatchBizTypeEnum.PAY == biztype ? "2" : "1");
				targetRow.set("billid", cs.getTarIdSet().iterator().next());

				autoSaveList.add(autoSaveObj);
			}
		}

		if (autoSaveList.size() > 0) {
			// All records go to SaveServiceHelper in one batch call. Returning true tells the
			// caller that at least one result was stored.
			SaveServiceHelper.save(autoSaveList.toArray(new DynamicObject[autoSaveList.size()]));
			return true;
		}

		return false;

	}

    /**
     * 计算本次匹配后的已匹配金额、未匹配金额及匹配状态<br>
     * 
     * @param amount 本次匹配金额
     * @param matchAmount 单据已匹配金额
     * @param unMatchAmount 单据未匹配金额
     * @return
     */
	@SuppressWarnings("unused")
	public static Map<String, Object> getMatchAmount(BigDecimal amount, BigDecimal matchAmount,
			BigDecimal unMatchAmount) {

		// MATCH_AMT and UN_MATCH_AMT hold the resulting matched and unmatched amounts, and
		// MATCH_FLAG holds the AutoMatchFlagEnum value. MATCH_FLAG_MSG is set to an empty text on
		// every path of this method.
		Map<String, Object> tMatchResult = new HashMap<String, Object>(4);

		for (BigDecimal initAmount : Arrays.asList(amount, matchAmount, unMatchAmount)) {
			if (initAmount == null) {
				initAmount = BigDecimal.ZERO;
			}
		}

		// allAmount is the bill total (matched plus unmatched), and tAmount is the matched total
		// after adding this match amount.
		BigDecimal allAmount = matchAmount.add(unMatchAmount);

		BigDecimal tAmount = matchAmount.add(amount);

		tMatchResult.put(MATCH_AMT, tAmount);

		tMatchResult.put(MATCH_FLAG_MSG, "");

		String matchFlag = null;

		// A full match is one where the new matched total equals a non-zero bill total. Example:
		// matched 30, unmatched 70, amount 70 gives total 100 and new matched 100, so the flag is
		// ALL and unmatched ends at 0.
		if (allAmount.compareTo(tAmount) != 0 || BigDecimal.ZERO.compareTo(allAmount) == 0) {
			// A non-zero new matched total that differs from the bill total is logged as an
			// anomaly, and the caller's own amounts are returned. Example: matched 0, unmatched
			// 100, amount 30 keeps 0 and 100 with flag NONE. Matched 80, unmatched 20, amount 50
			// (new total 130) is logged as over-matching and keeps 80 and 20 with flag SOME.
			if (BigDecimal.ZERO.compareTo(tAmount) != 0) {
				logger.error("匹配异常的场景－－amount：{},matchAmount:{},unMatchAmount:{}", amount, matchAmount, unMatchAmount);
				// Over-matching means the new matched total is larger in absolute value than the
				// bill total while both have the same sign. This only changes the log text, not
				// the returned values.
				if (allAmount.abs().compareTo(tAmount.abs()) < 0 && ((BigDecimal.ZERO.compareTo(allAmount) > 0
						&& BigDecimal.ZERO.compareTo(tAmount) > 0)
						|| (BigDecimal.ZERO.compareTo(allAmount) < 0 && BigDecimal.ZERO.compareTo(tAmount) < 0))) {
					logger.error("总金额和已匹配金额同号，同为正或同为负，超额匹配");
				} else {
					logger.error("匹配异常");
				}
				// The flag here comes from the caller's stored amounts: ALL when unmatched is
				// zero, NONE when matched is zero, otherwise SOME.
				tMatchResult.put(UN_MATCH_AMT, unMatchAmount);
				tMatchResult.put(MATCH_AMT, matchAmount);
				tMatchResult.put(MATCH_FLAG_MSG, "");

				if (BigDecimal.ZERO.compareTo(unMatchAmount) == 0) {
					// 全部匹配
					tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.ALL.getValue());
				} else if (BigDecimal.ZERO.compareTo(matchAmount) == 0) {
					// 未匹配
					tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.NONE.getValue());

				} else {
					// 部分匹配
					tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());
				}
				return tMatchResult;
			} else {
				// 未匹配
				matchFlag = AutoMatchFlagEnum.NONE.getValue();
			}
		} else {
			// 全部匹配
			matchFlag = AutoMatchFlagEnum.ALL.getValue();
		}
		// This point is reached for a full match and for a new matched total of zero. Example:
		// amount 0, matched 0, unmatched 100 gives matched 0, unmatched 100 and flag NONE; a bill
		// total of 0 also ends as NONE.
		tMatchResult.put(UN_MATCH_AMT, unMatchAmount.subtract(amount));
		tMatchResult.put(MATCH_FLAG, matchFlag);

		return tMatchResult;

	}

    /**
     * Adjusts the base result against the opposite transaction's matched amount (oMatchAmount) and
     * unmatched amount (oUnMatchAmount). isRelateOtherFlow is unboxed, so it must not be null.
     */
    public static Map<String, Object> getMatchAmount(BigDecimal amount, BigDecimal matchAmount,
            BigDecimal unMatchAmount, Boolean isRelateOtherFlow, BigDecimal oMatchAmount, BigDecimal oUnMatchAmount) {
        Map<String, Object> tMatchResult = getMatchAmount(amount, matchAmount, unMatchAmount);
        if (tMatchResult != null) {
            if (isRelateOtherFlow) {// 是否关联对方流水
                // A full match stays ALL only if the opposite side matched exactly this bill's
                // total and has nothing left unmatched. Example: total 100 against opposite 100/0
                // stays ALL, while opposite 60/40 becomes SOME.
                if (AutoMatchFlagEnum.ALL.getValue().equals(tMatchResult.get(MATCH_FLAG))) {
                	//已关联流水，原匹配状态：全部匹配时，比较原有的金额，如果不等，则匹配状态变为部分匹配
                    if (matchAmount.add(unMatchAmount).compareTo(oMatchAmount) != 0
                            || BigDecimal.ZERO.compareTo(oUnMatchAmount) != 0) {
                        tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());// 匹配状态：部分匹配
                    }

                } else if (AutoMatchFlagEnum.NONE.getValue().equals(tMatchResult.get(MATCH_FLAG))) {
                    // && binds tighter than ||, so NONE becomes SOME when either side has a
                    // non-zero matched amount that differs from its unmatched amount. Example:
                    // opposite matched 60, unmatched 40 gives SOME. A SOME flag from the base
                    // result is left as it is.
                    if ((BigDecimal.ZERO.compareTo(oMatchAmount) != 0) && (oUnMatchAmount.compareTo(oMatchAmount) != 0)
                            || (BigDecimal.ZERO.compareTo(matchAmount) != 0)
                                    && (unMatchAmount.compareTo(matchAmount) != 0)) {

                        //匹配状态：部分匹配
                        tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());

                    }
                }

            } else {

                // Without a link to the opposite transaction, any existing opposite match makes
                // the flag ERROR. The message then tells over-matching apart from an unexpected
                // link.
                if (BigDecimal.ZERO.compareTo(oMatchAmount) != 0) {
                	//不关联对方流水,已有匹配记录时
                    tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.ERROR.getValue());
                    // It counts as over-matching when the bill total is smaller in absolute value
                    // than the opposite matched amount and their product is positive, meaning both
                    // have the same sign. Example: total 100 against opposite 150 gives the
                    // over-match message; against opposite 50 it gives the unexpected-link
                    // message.
                    if (matchAmount.add(unMatchAmount).abs().compareTo(oMatchAmount.abs()) < 0
                            && (BigDecimal.ZERO.compareTo(matchAmount.add(unMatchAmount).multiply(oMatchAmount)) < 0)) {
                        tMatchResult.put(MATCH_FLAG_MSG,
                                ResManager.loadKDString("超额匹配", "AutoMatchHelper_02", "fi-cas-business", new Object[0]));
                    } else {
                        tMatchResult.put(MATCH_FLAG_MSG, ResManager.loadKDString("本单无需关联对方流水，但已存在对方流水关联记录。",
                                "AutoMatchHelper_04", "fi-cas-business", new Object[0]));
                    }
                }

            }
        }

        return tMatchResult;
    }

    /**
     * 
     * 设置流水中关联业务单据分录<br>
     * 
     * @param transdetail 交易流水
     * @param recedbilltype 关联单据类型
     * @param recedbillnumber 关联单据编码
     * @param recedbillid 关联单据ID
     * @param recedbillentryid 关联单据分录ID
     * @param amttype 金额类型
     * @param amount 匹配金额
     * @param direction 匹配方向
     * @param opNumber 操作编码
     */
	public static void setRecedBillEntry(DynamicObject transdetail, String recedbilltype, String recedbillnumber,
			Long recedbillid, Long recedbillentryid, String amttype, BigDecimal amount, String direction,
			String opNumber) {
		// When the detail's type has no recedbillentry property, a collection named recedbillentry
		// is built on the detail's type and assigned before any row is added.
		if (!transdetail.getDataEntityType().getProperties().stream()
				.anyMatch(o -> "recedbillentry".equals(o.getName()))) {
			DynamicObjectCollection entry = new DynamicObjectCollection(transdetail.getDynamicObjectType(),
					"recedbillentry");
			transdetail.set("recedbillentry", entry);
		}
		DynamicObjectCollection tRecedBillEntry = transdetail.getDynamicObjectCollection("recedbillentry");
		// Each call appends a new link row and never merges with existing rows, so linking the
		// same bill twice gives two rows.
		DynamicObject entry = tRecedBillEntry.addNew();
		entry.set("e_opnumber", opNumber);
		entry.set("e_recedbilltype", recedbilltype);
		entry.set("e_recedbillnumber", recedbillnumber);
		entry.set("e_recedbillid", recedbillid);
		entry.set("e_amount", amount);
		entry.set("e_direction", direction);
		// The bill entry id is written only when it is non-null and non-zero, and the amount type
		// only when it is non-blank; otherwise those fields are left unset.
		if (recedbillentryid != null && Long.compare(recedbillentryid, 0L) != 0) {
			entry.set("e_recedbillentryid", recedbillentryid);
		}
		if (amttype != null && amttype.trim().length() > 0) {
			entry.set("e_amttype", amttype);
		}

	}

    /**
     * 
     * 从交易流水中清除所有关联业务单据分录<br>
     * 
     * @param transdetail
     */
    public static void deleteRecedBillEntry(DynamicObject transdetail) {
        // Removes every link row of the detail, whatever bill each row points to.
        transdetail.getDynamicObjectCollection("recedbillentry").clear();
    }

    /**
     * 
     * 从交易流水中清除所有匹配该关联业务单据或者下推单据的分录<br>
     * 
     * @param transdetail
     * @param recedbillid
     */
    public static void deleteRecedBillEntry(DynamicObject transdetail, Long recedbillid) {
        // Matches on e_recedbillid alone. Long.compare unboxes recedbillid, so it must not be
        // null.
        transdetail.getDynamicObjectCollection("recedbillentry")
                .removeIf(o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0);
    }

    /**
     * 
     * 从交易流水中清除所有匹配该关联业务单据或者下推单据的分录<br>
     * 
     * @param transdetail
     * @param recedbillnumber
     */
    public static void deleteRecedBillEntry(DynamicObject transdetail, String recedbillnumber) {
        // A null bill number removes nothing.
        transdetail.getDynamicObjectCollection("recedbillentry").removeIf(
                o -> recedbillnumber != null && recedbillnumber.equals(o.getString("e_recedbillnumber")));
    }

    /**
     * 
     * 从交易流水中清除所有 匹配该关联分录或者下推分录 的分录<br>
     * 
     * @param transdetail
     * @param recedbillid
     * @param recedbillentryid
     */
    public static void deleteRecedBillEntry(DynamicObject transdetail, Long recedbillid, Long recedbillentryid) {
        // Both ids must match. A null recedbillentryid removes nothing, because the check stops
        // before that value is unboxed.
        transdetail.getDynamicObjectCollection("recedbillentry")
                .removeIf(o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0
                        && recedbillentryid != null
                        && Long.compare(o.getLong("e_recedbillentryid"), recedbillentryid) == 0);
    }

    /**
     * 
     * 从交易流水关联单据中清除所有匹配该关联单据 、金额类型的分录<br>
     * 
     * @param transdetail
     * @param recedbillid
     * @param amttype
     */
    public static void deleteRecedBillEntry(DynamicObject transdetail, Long recedbillid, String amttype) {
        // Both the bill id and the amount type must match; a null amttype removes nothing.
        transdetail.getDynamicObjectCollection("recedbillentry")
                .removeIf(o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0 && amttype != null
                        && amttype.equals(o.getString("e_amttype")));
    }

    /**
     * 
     * 获取交易流水中赋值于该关联业务单据或者下推单据的记录<br>
     * 
     * @param transdetail
     * @param recedbillid
     */
    public static List<DynamicObject> getRecedBillEntry(DynamicObject transdetail, Long recedbillid) {
        // Returns every row linked to the bill id, or an empty list when there is none.
        return transdetail.getDynamicObjectCollection("recedbillentry").stream()
                .filter(o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0).collect(Collectors.toList());
    }

    /**
     * 
     * 获取交易流水中赋值于该关联业务单据或者下推单据的记录<br>
     * 
     * @param transdetail
     * @param recedbillnumber
     */
    public static List<DynamicObject> getRecedBillEntry(DynamicObject transdetail, String recedbillnumber) {
        // Filters on the bill number; a null number yields an empty list.
        return transdetail.getDynamicObjectCollection("recedbillentry").stream().filter(
                o -> recedbillnumber != null && recedbillnumber.equals(o.getString("e_recedbillnumber")))
                .collect(Collectors.toList());
    }

    /**
     * 
     * 获取交易流水中单个业务对象关联到的记录<br>
     * 
     * @param transdetail
     * @param recedbillid
     * @param recedbillentryid
     */
    public static DynamicObject getRecedBillEntry(DynamicObject transdetail, Long recedbillid, Long recedbillentryid) {
        // Returns the first row that matches both ids. findFirst().get() throws
        // NoSuchElementException when no row matches, and that includes the case where
        // recedbillentryid is null.
        return transdetail.getDynamicObjectCollection("recedbillentry").stream()
                .filter(o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0
                        && recedbillentryid != null
                        && Long.compare(o.getLong("e_recedbillentryid"), recedbillentryid) == 0)
                .findFirst().get();
    }

    /**
     * 
     * 获取交易流水关联单据中赋值于该关联单据 、金额类型的记录<br>
     * 
     * @param transdetail
     * @param recedbillid
     * @param amttype
     */
    public static DynamicObject getRecedBillEntry(DynamicObject transdetail, Long recedbillid, String amttype) {
        // Returns the first row with this bill id and amount type. get() throws
        // NoSuchElementException when none matches, and that includes the case where amttype is
        // null.
        return transdetail.getDynamicObjectCollection("recedbillentry").stream()
                .filter(o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0 && amttype != null
                        && amttype.equals(o.getString("e_amttype")))
                .findFirst().get();
    }

    /**
     * 
     * 初始化已匹配金额、未匹配金额、匹配状态<br>
     * 
     * @param amount
     * @param matchAmountProp
     * @param unMatchAmountProp
     * @param matchFlagProp
     * @param matchFlagMsgProp
     */
    public static void initMatchAmount(DynamicObject businessBill, BigDecimal amount, String matchAmountProp,
            String unMatchAmountProp, String matchFlagProp, String matchFlagMsgProp) {
        // Does nothing when either the bill or the amount is null.
        if (businessBill != null && amount != null) {
            // The bill's current matched amount is passed as the match amount, zero as already
            // matched and the total as unmatched. Examples: 100 matched of 100 gives ALL, 100, 0;
            // 0 of 100 gives NONE, 0, 100; 40 of 100 is an anomaly and gives NONE, 0, 100.
            Map<String, Object> tMatchResult = getMatchAmount(businessBill.getBigDecimal(matchAmountProp),
                    BigDecimal.ZERO, amount);
            initMatchAmount(businessBill, tMatchResult, matchAmountProp, unMatchAmountProp, matchFlagProp,
                    matchFlagMsgProp);
        }
    }

    /**
     * Writes a match result onto a bill or an entry row. The amounts are always written, the flag
     * follows the rules for the row's entity, and the message is written when a property for it is
     * given. A null result changes nothing.
     */
    public static void initMatchAmount(DynamicObject businessBill, Map<String, Object> tMatchResult,
            String matchAmountProp, String unMatchAmountProp, String matchFlagProp, String matchFlagMsgProp) {
        if (tMatchResult != null) {
            // The amounts are written first because the cash deposit and cash withdrawal rules
            // below read the bill's matched and unmatched fields back.
            businessBill.set(matchAmountProp, tMatchResult.get(MATCH_AMT));
            businessBill.set(unMatchAmountProp, tMatchResult.get(UN_MATCH_AMT));
            String entityName = businessBill.getDataEntityType().getName();
            if ("cas_paybill".equals(entityName)) { // 付款单

                // Payment bills take the computed flag only when entrustorg is empty and
                // isSettleTypeMatch returns false for the settlement type; otherwise they get
                // NONEED.
                if (businessBill.getDynamicObject("entrustorg") == null
                        && !BaseDataHelper.isSettleTypeMatch(businessBill.getDynamicObject("settletype"))) {// 无委托组织且结算方式需匹配确认时取计算结果
                    businessBill.set(matchFlagProp, tMatchResult.get(MATCH_FLAG));

                } else {
                    businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONEED.getValue());

                }
                DynamicObject billType = businessBill.getDynamicObject("billtype");
                String businessType = businessBill.getString("businesstype");
                boolean relateOtherFlow = businessBill.getBoolean("relateotherflow");// 是否关联对方流水
				// Cash bills of type cas_paybill_cash_BT_S override the flag set above. For CASHIN
				// with relateotherflow, the flag is ALL when EmptyUtil finds unmatchamountrec
				// empty and matchamountrec non-empty, and NONE otherwise; without relateotherflow
				// it is NONEED.
				boolean isCashIn = EmptyUtil.isNoEmpty(billType)
						&& "cas_paybill_cash_BT_S".equals(billType.getString("number"))
						&& PayBusinessTypeEnum.CASHIN.getValue().equals(businessType);// 现金存入
                if (isCashIn) {
                	//现金存入时，匹配状态
					if (relateOtherFlow) {// 关联对方流水

						// 未匹配金额为零且已匹配金额不为零,将匹配状态更新为全部匹配
						if (EmptyUtil.isEmpty(businessBill.getBigDecimal("unmatchamountrec"))
								&& EmptyUtil.isNoEmpty(businessBill.getBigDecimal("matchamountrec"))) {
							businessBill.set(matchFlagProp, AutoMatchFlagEnum.ALL.getValue());
						} else {
							businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONE.getValue());
						}

					} else {// 本单不和对方流水关联

						businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONEED.getValue());
					}

                }

				// For CASHOUT the same rule uses the pay-side fields unmatchamountpay and
				// matchamountpay, and there is no NONEED case.
				boolean isCashOut = EmptyUtil.isNoEmpty(billType)
						&& "cas_paybill_cash_BT_S".equals(billType.getString("number"))
						&& PayBusinessTypeEnum.CASHOUT.getValue().equals(businessType);// 现金提取
				if (isCashOut) {//现金提取时匹配状态

					// 未匹配金额为零且已匹配金额不为零,将匹配状态更新为全部匹配
					if (EmptyUtil.isEmpty(businessBill.getBigDecimal("unmatchamountpay"))
							&& EmptyUtil.isNoEmpty(businessBill.getBigDecimal("matchamountpay"))) {
						businessBill.set(matchFlagProp, AutoMatchFlagEnum.ALL.getValue());
					} else {
						businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONE.getValue());
					}

				}
            } else if ("cas_recbill".equals(entityName)
                    && BaseDataHelper.isSettleTypeMatch(businessBill.getDynamicObject("settletype"))) {// 收款单 该结算方式不进行匹配确认
                // Receipt bills whose settlement type passes isSettleTypeMatch get NONEED. Other
                // receipt bills fall through to the last branch and take the computed flag.
                businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONEED.getValue());
            } else if ("cas_exchangebill".equals(entityName)) {// 外汇单匹配状态取默认
            	String accountType = businessBill.getString("accounttype");
            	// Exchange bills get flags here only for cash accounts, where the given flag and
            	// all three fixed flags become NONEED. For other accounts only the amounts are
            	// written.
            	if("cas_accountcash".equals(accountType)) {
            		//如果账户类型为现金则不需要匹配确认
            		businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONEED.getValue());
            		businessBill.set("matchflag", AutoMatchFlagEnum.NONEED.getValue());
            		businessBill.set("buymatchflag", AutoMatchFlagEnum.NONEED.getValue());
            		businessBill.set("sellmatchflag", AutoMatchFlagEnum.NONEED.getValue());
            	}
            } else {
                // Any other entity, including entry rows passed in directly, takes the computed
                // flag.
                businessBill.set(matchFlagProp, tMatchResult.get(MATCH_FLAG));

            }


            // Results from getMatchAmount always carry the message key, so the message field is
            // written (often with empty text) whenever matchFlagMsgProp is non-blank.
            if (tMatchResult.containsKey(MATCH_FLAG_MSG) && matchFlagMsgProp != null && matchFlagMsgProp.trim().length() > 0) {

                businessBill.set(matchFlagMsgProp, tMatchResult.get(MATCH_FLAG_MSG));
            }
        }
    }

    /**
     * The collection form and the array form both feed the stream form below.
     */
    public static List<String> getRecedBillNumber(DynamicObjectCollection infos) {
        return getRecedBillNumber(infos.stream());
    }

    public static List<String> getRecedBillNumber(DynamicObject[] infos) {
        return getRecedBillNumber(Arrays.stream(infos));
    }

    /**
     * 
     * 获取单据编码集合<br>
     * 
     * @param infos
     * @return
     */
    private static List<String> getRecedBillNumber(Stream<DynamicObject> infos) {
        // Flattens the link rows of all details, keeps the numbers that CasHelper.isNotEmpty
        // accepts, and drops duplicates in first-seen order. Example: rows numbered A, B, A across
        // two details give [A, B].
        return infos.map(o -> o.getDynamicObjectCollection("recedbillentry"))
                .flatMap(o -> o.stream().map(p -> p.getString("e_recedbillnumber"))).filter(o -> CasHelper.isNotEmpty(o))
                .distinct().collect(Collectors.toList());
    }

    /**
     * 
     * 匹配记录分录的字段标识集合<br>
     * 
     * @return
     */
    public static List<String> getMatchFieldKeys() {
        // Names the recedbillentry entry and the eight sub-fields that setRecedBillEntry can
        // write.
        return Arrays.asList("recedbillentry", "recedbillentry.e_opnumber",
                "recedbillentry.e_recedbilltype",
                "recedbillentry.e_recedbillnumber",
                "recedbillentry.e_recedbillid", "recedbillentry.e_recedbillentryid",
                "recedbillentry.e_amttype", "recedbillentry.e_amount", "recedbillentry.e_direction");
    }

    /**
     * 
     * 流水与业务对象匹配时处理业务对象匹配金额、匹配状态<br>
     * 
     * @param businessBill
     * @param autoSaveEntryMap 自动匹配结果明细ID、自动匹配结果明细
     * @param map 自动匹配结果明细ID、匹配金额
     */
	public static void dealMatchBillInfo(DynamicObject[] businessBill, Map<Long, DynamicObject> autoSaveEntryMap,
			HashMap<Long, BigDecimal> map, String kind) {
		// dataMap groups bill ids under the bill entity name derived from each result line's
		// record code. The outer loop below visits each entity name once.
		Map<String, List<Long>> dataMap = new HashMap<String, List<Long>>(10);
		// Holds every result line for the per-bill filter below.
		List<DynamicObject> autoSaveEntrys = new ArrayList<>(10);
		Map<DynamicObject, BigDecimal> mapA = new IdentityHashMap<DynamicObject, BigDecimal>(4);
		for (Map.Entry<Long, DynamicObject> autoSaveEntry : autoSaveEntryMap.entrySet()) {
			DynamicObject entry = autoSaveEntry.getValue();
			String billType = entry.getString("record");
			Long billId = entry.getLong("billid");
			Long billEntryId = entry.getLong("billentryid");
			// AutoMatchBillEnum maps the record code stored on the result line to a bill entity
			// name.
			String bizType = AutoMatchBillEnum.getByValue(billType).getName();
			List<Long> bizBillIds = dataMap.get(bizType);
			if (bizBillIds == null) {
				bizBillIds = new ArrayList<>();
			}
			bizBillIds.add(billId);
			dataMap.put(bizType, bizBillIds);
			autoSaveEntrys.add(entry);
			// The amount is looked up by the result line itself, so each line keeps its own amount.
			mapA.put(entry, map.get(autoSaveEntry.getKey()));
		}
		for (Map.Entry<String, List<Long>> bizBill : dataMap.entrySet()) {
			String entryName = "entrys";
			// Agent payment bills keep their rows in entry; all other types keep them in entrys.
			if ("cas_agentpaybill".equals(bizBill.getKey())) {
				entryName = "entry";
			}
			for (DynamicObject bill : businessBill) {
				Long id = Long.parseLong(bill.getPkValue().toString());
				// Picks this bill's result lines by matching both the bill id and the entity name,
				// so a bill of another type with an equal id is not mixed in.
				List<DynamicObject> results = autoSaveEntrys.stream().filter(y -> y.getLong("billid") == (id)
						&& AutoMatchBillEnum.getByValue(y.getString("record")).getName().equals(bizBill.getKey()))
						.collect(Collectors.toList());
				for (DynamicObject result : results) {
					Long entryId = result.getLong("billentryid");// 业务单据分录ID
					BigDecimal amount = mapA.get(result);
					// A positive bill entry id means the match is on one entry row. That row is
					// updated through dealWithMatchProperty with the bill as parent, and the loop
					// moves to the next line. The row must exist, or get() throws.
					if (entryId > 0) {
						DynamicObjectCollection billEntries = bill.getDynamicObjectCollection(entryName);
						DynamicObject first = billEntries.stream().filter(y -> y.getPkValue().equals(entryId)).findFirst().get();
						MatchAmountDealHelper.dealWithMatchProperty(first, bill, amount, "entry");
						continue;
					} 
					// Header-level matches update the bill itself only for entity names in
					// A_BUSINESS_TYPE. Every header-level match then goes through matchManyToOne
					// with kind and that line's amount.
					if (MatchAmountDealHelper.A_BUSINESS_TYPE.contains(bizBill.getKey())) {
						MatchAmountDealHelper.dealWithMatchProperty(bill, bill,amount, "");
					} 
					MatchAmountDealHelper.matchManyToOne(bill, kind, amount, bizBill.getKey());
				}
			}
		}
		
	}

    /**
     * 
     * 锁定或者解锁业务单据<br>
     * 
     * @param isLock
     * @param billType
     * @param idList
     * @return
     */
    private static boolean releaseOrLockBills(boolean isLock, String billType, List<String> idList) {
        // isLock selects batchRequest or batchRelease, and both calls use the same group name
        // releaseOrLockBills.
        Map<String, Boolean> request;
        if (isLock) {
            request = MutexServiceHelper.batchRequest(idList, billType, "releaseOrLockBills");
        } else {
            request = MutexServiceHelper.batchRelease(idList, billType, "releaseOrLockBills");
        }
        // Each id whose value is false is logged together with the bill type. The result is true
        // only when no id failed, so an empty reply counts as success.
        if (request.containsValue(false)) {
			logger.info("=================数据" + (isLock ? "锁定" : "解锁") + "异常");
			request.entrySet().stream().filter(o -> !o.getValue())
					.forEach(o -> logger.info("=================数据类型" + billType + "，ID：" + o.getKey()));
        }

        return !request.containsValue(false);
    }

    /**
     * 
     * 锁定或者解锁业务单据<br>
     * 
     * @param isLock
     * @param billMap
     * @return
     */
    public static boolean releaseOrLockBills(boolean isLock, Map<String, List<String>> billMap) {
        // Every type with a non-empty id list is processed even after an earlier type fails, and
        // locks already taken are not released here. The result is true only when all types
        // succeeded.
        Map<String, Boolean> result = new HashMap<>(billMap.size());
        for (Map.Entry<String, List<String>> billEntry : billMap.entrySet()) {
            if (billEntry.getValue() != null && billEntry.getValue().size() > 0) {
                result.put(billEntry.getKey(), releaseOrLockBills(isLock, billEntry.getKey(), billEntry.getValue()));
            }
        }
        return !result.values().contains(false);
    }

    /**
     * 
     * 锁定或者解锁流水、业务单据<br>
     * 
     * @param isLock
     * @param details
     * @param busnessBillArrays
     * @return
     */
    public static boolean releaseOrLockBills(boolean isLock, DynamicObject[] details,
            DynamicObject[]... busnessBillArrays) {
        // Ids are grouped by the entity name of the first element in each array, so each array is
        // expected to hold a single entity type. Arrays of the same type are merged into one list.
        Map<String, List<String>> billMap = new HashMap<>(2);
        if (details != null && details.length > 0) {
            billMap.put(details[0].getDataEntityType().getName(), Arrays.stream(details)
                    .map(detail -> detail.getString("id")).collect(Collectors.toList()));
        }
        if (busnessBillArrays != null && busnessBillArrays.length > 0) {
			for (DynamicObject[] busnessBills : busnessBillArrays) {
				if (busnessBills != null && busnessBills.length >= 1) {
					String tBillType = busnessBills[0].getDataEntityType().getName();
					if (billMap.containsKey(tBillType)) {
						List<String> tBillIdList = billMap.get(tBillType);
						tBillIdList.addAll(
								Arrays.stream(busnessBills).map(bill -> bill.getString("id")).collect(Collectors.toList()));
						billMap.put(tBillType, tBillIdList);
					} else {
						billMap.put(tBillType, Arrays.stream(busnessBills).map(bill -> bill.getString("id"))
								.collect(Collectors.toList()));
					}
				}
			}
        }
        if (billMap.size() > 0) {
            return releaseOrLockBills(isLock, billMap);
        }
        // With nothing to lock or release, the call succeeds.
        return true;
    }

    /**
     * 
     * 判断取消匹配是否需要重置业务单据值<br>
     * 
     * @param transDetailId
     * @return
     */
    private static boolean checkCancelMatchToInit(Long transDetailId, String recedBillType, Long recedBillId) {
    	//如果匹配记录中已存在已记账的流水则不用重置
    	QFilter tQFilter=new QFilter("recedbillentry.e_recedbillid", "=", recedBillId);
    	// The query looks for another detail in bei_transdetail_cas, with a different id, that
    	// links to the same bill id and bill type and has the accounted state.
    	tQFilter.and("recedbillentry.e_recedbilltype", "=", recedBillType);
    	tQFilter.and("id", "!=", transDetailId);
    	tQFilter.and("receredtype","=",ReceredtypeEnum.ACCOUNTED.getValue());//已记账
    	// Returns true only when no such detail exists, which lets the caller go ahead with the
    	// reset.
    	return !QueryServiceHelper.exists("bei_transdetail_cas", tQFilter.toArray());
    }

    /**
     * 
     * 当取消匹配操作时，若不存在其他已记账的关联流水，重置业务对象的已匹配金额及未匹配金额<br>
     * 
     * @param businessBill
     */
    @SuppressWarnings("rawtypes")
    public static void initMatchAmountInCancelMatch(Long transDetailId, DynamicObject businessBill) {
        // The bill's entity name is both the link type searched for and the key into
        // getBillFieldMap. An unsupported type gives an empty map, so nothing is reset.
        String recedBillType = businessBill.getDataEntityType().getName();
        Long recedBillId = businessBill.getLong("id");
        Map<String, Map<String, String>> tBillFieldMap = getBillFieldMap(recedBillType);
        if (checkCancelMatchToInit(transDetailId, recedBillType, recedBillId) && tBillFieldMap != null
                && !tBillFieldMap.isEmpty()) {
            // Payment and receipt bills reset both the pay and rec groups, but only when the
            // header matchflag is ALL.
            if (Arrays.asList("cas_paybill", "cas_recbill").contains(recedBillType)) {
                // 付款单、收款单
                if (AutoMatchFlagEnum.ALL.getValue().equals(businessBill.getString("matchflag"))) {
                    // 全部已匹配
                    tBillFieldMap.entrySet().forEach(o -> {
                        Map<String, String> tFieldMap = o.getValue();
                        // getMatchAmount(0, 0, total) yields matched 0, unmatched equal to the
                        // former total, and flag NONE; for example 100/0 becomes 0/100. Both
                        // groups write the same matchflag field, and the payment-bill rules in
                        // initMatchAmount can still turn that flag into NONEED or a cash-rule
                        // value.
                        Map<String, Object> tMatchResult = getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO,
                                businessBill.getBigDecimal(tFieldMap.get(MATCH_AMT))
                                        .add(businessBill.getBigDecimal(tFieldMap.get(UN_MATCH_AMT))));
                        initMatchAmount(businessBill, tMatchResult, tFieldMap.get(MATCH_AMT), tFieldMap.get(UN_MATCH_AMT),
                                tFieldMap.get(MATCH_FLAG), tFieldMap.get(MATCH_FLAG_MSG));
                    });
                }

            } else if ("cas_agentpaybill".equals(recedBillType)) {
                // 代付单
                Map<String, String> tFieldMap = tBillFieldMap.get("head");
                // Agent payment bills reset the header and then every entry row, but only when the
                // header flag is ALL; entry rows use the entry field names.
                if (AutoMatchFlagEnum.ALL.getValue().equals(businessBill.getString(tFieldMap.get(MATCH_FLAG)))) {

                    Map<String, Object> tMatchResult = getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO,
                            businessBill.getBigDecimal(tFieldMap.get(MATCH_AMT))
                                    .add(businessBill.getBigDecimal(tFieldMap.get(UN_MATCH_AMT))));
                    initMatchAmount(businessBill, tMatchResult, tFieldMap.get(MATCH_AMT), tFieldMap.get(UN_MATCH_AMT),
                            tFieldMap.get(MATCH_FLAG), tFieldMap.get(MATCH_FLAG_MSG));

                    Map<String, String> tentryFieldMap = tBillFieldMap.get("entry");

                    businessBill.getDynamicObjectCollection("entry").forEach(o -> {
                        Map<String, Object> tMatchEntryResult = getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO,
                                o.getBigDecimal(tentryFieldMap.get(MATCH_AMT))
                                        .add(o.getBigDecimal(tentryFieldMap.get(UN_MATCH_AMT))));
                        initMatchAmount(o, tMatchEntryResult, tentryFieldMap.get(MATCH_AMT),
                                tentryFieldMap.get(UN_MATCH_AMT), tentryFieldMap.get(MATCH_FLAG),
                                tentryFieldMap.get(MATCH_FLAG_MSG));
                    });
                }

            } else if ("cas_exchangebill".equals(recedBillType)) {
                // 汇兑单
                tBillFieldMap.entrySet().forEach(o -> {
                    Map<String, String> tFieldMap = o.getValue();
                    // Exchange bills reset buy, sell and fee separately, each only where that
                    // group's own flag is ALL. The group flag itself changes only under the
                    // cash-account rule in initMatchAmount.
                    if (AutoMatchFlagEnum.ALL.getValue().equals(businessBill.getString(tFieldMap.get(MATCH_FLAG)))) {

                        Map<String, Object> tMatchResult = getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO,
                                businessBill.getBigDecimal(tFieldMap.get(MATCH_AMT))
                                        .add(businessBill.getBigDecimal(tFieldMap.get(UN_MATCH_AMT))));
                        initMatchAmount(businessBill, tMatchResult, tFieldMap.get(MATCH_AMT),
                                tFieldMap.get(UN_MATCH_AMT), tFieldMap.get(MATCH_FLAG), tFieldMap.get(MATCH_FLAG_MSG));
                    }

                });
                // Called once, after every group has been handled.
                MatchAmountDealHelper.updataExchangeBill(businessBill); // 更新汇兑单表头匹配状态

            }
        }
    }

    /**
     * Maps each amount group of a bill type to its property names. Example: cas_agentpaybill gives
     * head with matchamount, unmatchamount, matchflag and matcherrmsg, and entry with the entry
     * fields. Unknown types give an empty map.
     */
    private static Map<String, Map<String, String>> getBillFieldMap(String billtype) {
        Map<String, Map<String, String>> result = new HashMap<>(1);
        switch (billtype) {
            case "cas_paybill":
                // 付款单
                result.putAll(
                        getFieldMap("pay", "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg"));
                result.putAll(
                        getFieldMap("rec", "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg"));
                break;
            case "cas_recbill":
                // 收款单
                result.putAll(
                        getFieldMap("rec", "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg"));
                result.putAll(
                        getFieldMap("pay", "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg"));
                break;
            case "cas_agentpaybill":
                // 代付单
                result.putAll(
                        getFieldMap("entry", "entrymatchamount", "entryunmatchamount", "entrymatchflag", "entrymatcherrmsg"));
                result.putAll(getFieldMap("head", "matchamount", "unmatchamount", "matchflag", "matcherrmsg"));
                break;
            case "cas_exchangebill":
                // 汇兑单
                result.putAll(
                        getFieldMap("buy", "buymatchamount", "buyunmatchamount", "buymatchflag", "buymatchflagmsg"));
                result.putAll(
                        getFieldMap("sell", "sellmatchamount", "sellunmatchamount", "sellmatchflag", "sellmatchflagmsg"));
                result.putAll(
                        getFieldMap("fee", "feematchamount", "feeunmatchamount", "feematchflag", "feematchflagmsg"));
                break;

        }
        return result;
    }

    /**
     * Builds a map with one group from logical keys to property names, leaving out any blank name,
     * so a lookup of a key whose property was not given returns null. The group name is trimmed.
     */
    private static Map<String, Map<String, String>> getFieldMap(String headProp, String matchAmountProp,
            String unMatchAmountProp, String matchFlagProp, String matchFlagMsgProp) {
        Map<String, String> fieldMap = new HashMap<>(4);
        if (matchAmountProp != null && matchAmountProp.trim().length() > 0) {
            fieldMap.put(MATCH_AMT, matchAmountProp);
        }
        if (unMatchAmountProp != null && unMatchAmountProp.trim().length() > 0) {
            fieldMap.put(UN_MATCH_AMT, unMatchAmountProp);
        }
        if (matchFlagProp != null && matchFlagProp.trim().length() > 0) {
            fieldMap.put(MATCH_FLAG, matchFlagProp);
        }
        if (matchFlagMsgProp != null && matchFlagMsgProp.trim().length() > 0) {
            fieldMap.put(MATCH_FLAG_MSG, matchFlagMsgProp);
        }
        Map<String, Map<String, String>> resultMap = new HashMap<>(1);
        resultMap.put(headProp != null ? headProp.trim() : "", fieldMap);
        return resultMap;
    }

	/**
	 * Same as the longer overload, but e_opnumber and e_direction are left unset.
	 */
	public static void setRecedBillEntry(DynamicObject transdetail, String recedbilltype, String recedbillnumber,
			Long recedbillid, Long recedbillentryid, String amttype, BigDecimal amount) {
		if (!transdetail.getDataEntityType().getProperties().stream()
				.anyMatch(o -> "recedbillentry".equals(o.getName()))) {
			DynamicObjectCollection entry = new DynamicObjectCollection(transdetail.getDynamicObjectType(),
					"recedbillentry");
			transdetail.set("recedbillentry", entry);
		}
		DynamicObjectCollection tRecedBillEntry = transdetail.getDynamicObjectCollection("recedbillentry");
		DynamicObject entry = tRecedBillEntry.addNew();
		entry.set("e_recedbilltype", recedbilltype);
		entry.set("e_recedbillnumber", recedbillnumber);
		entry.set("e_recedbillid", recedbillid);

		entry.set("e_amount", amount);

		if (recedbillentryid != null && Long.compare(recedbillentryid, 0L) != 0) {
			entry.set("e_recedbillentryid", recedbillentryid);
		}
		if (amttype != null && amttype.trim().length() > 0) {
			entry.set("e_amttype", amttype);
		}
	}

    
    
}
