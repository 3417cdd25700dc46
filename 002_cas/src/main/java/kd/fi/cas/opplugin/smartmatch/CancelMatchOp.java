/*
 * Cancels automatic matches stored as cas_autocalresult rows that the user selected.
 * beginOperationTransaction reads the comma-separated "selectedRowsData" ids, and doCancelMatchOp
 * loads those rows and marks each one unmatched. For each row it builds AutoMatchInfoParam items
 * that pair transaction details with business bills, following the match relation of the row's
 * rule entry. It then collects the upstream source bills of those business bills to find other
 * hand-linked transaction details and their latest bizdate for each received bill. Finally it
 * fills currency, bank-check flag and bizdate on every item, sends the list to the bei service,
 * writes a match log and saves the rows.
 */
package kd.fi.cas.opplugin.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.IOperationService;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.enums.AutoMatchBillTypeEnum;
import kd.fi.cas.enums.MatchRelEnum;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.smartmatch.CancelMatchOpValidator;

/**
 * 撤销匹配操作插件
 **/
public class CancelMatchOp extends AbstractOperationServicePlugIn implements IOperationService {
	private static final Log LOGGER = LogFactory.getLog(CancelMatchOp.class);

	/**
	 * Registers CancelMatchOpValidator so the platform runs it on the selected data as part of
	 * this operation.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		final CancelMatchOpValidator validator = new CancelMatchOpValidator();
		e.addValidator(validator);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// When the option is missing, no result row is loaded or changed.
		if(getOption().containsVariable("selectedRowsData")) {
			String selectedRowsDatas = getOption().getVariableValue("selectedRowsData");
			// For example, "101,102" gives two ids. Each piece is parsed with Long.valueOf later,
			// so an empty or non-numeric piece throws NumberFormatException.
			String[] selectedPkDatas = selectedRowsDatas.split(",");
			doCancelMatchOp(selectedPkDatas);
		}
	}

	/**
	 * Cancels every selected result in one pass. The caller must pass ids of cas_autocalresult
	 * rows.
	 */
	private void doCancelMatchOp(String[] selectedPkDatas) {
		List<Object> pkList = new ArrayList<Object>(selectedPkDatas.length);
		for (int i = 0; i < selectedPkDatas.length; i++) {
			pkList.add(Long.valueOf(selectedPkDatas[i]));
		}
		DynamicObject[] resultObjArr = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("cas_autocalresult"));
		if(!EmptyUtil.isEmpty(resultObjArr) && resultObjArr.length > 0) {
			List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<AutoMatchInfoParam>(resultObjArr.length);
			List<Long> detailIds = new ArrayList<Long>(resultObjArr.length);
			Map<String, HashSet<Long>> recedbillMap = new HashMap<String, HashSet<Long>>();
			Map<String, HashSet<Long>> srcBills = new HashMap<String, HashSet<Long>>(0);
			// These are only starting values. Each row resets sourceEntityKey from its direction,
			// and each business entry resets billFlag before any item is built.
			String sourceEntityKey = "bei_intelrec";
			String billFlag = "cas_recbill";
			for (DynamicObject resultObj : resultObjArr) {
				Long ruleEntryId = resultObj.getLong("ruleentry");
				DynamicObject smartmatchDO = resultObj.getDynamicObject("smartmatch");
				String direction = smartmatchDO.getString("direction");
				// A "rec" direction maps to bei_intelrec. Any other direction maps to
				// bei_intelpay.
				sourceEntityKey = direction.equals("rec") ? "bei_intelrec" : "bei_intelpay" ;
				DynamicObjectCollection smartMatchEntrys = smartmatchDO.getDynamicObjectCollection("entryentity");
				// Stays one-to-one unless a rule entry whose id equals the row's ruleentry
				// supplies its e_matchrel.
				String matchRel = MatchRelEnum.ONE_TO_ONE.getValue();
				for (DynamicObject smartEntry : smartMatchEntrys) {
					if(smartEntry.getLong("id") == ruleEntryId) {
						matchRel = smartEntry.getString("e_matchrel");
					}
				}
				// This change is only in memory. It is persisted by the save at the end of the
				// method.
				resultObj.set("matchstatus", ResultSaveAutoMatchStatus.UNMATCH.getValue());
				DynamicObjectCollection entryentity = resultObj.getDynamicObjectCollection("entryentity");
				MatchRelEnum matchRelEnum = MatchRelEnum.getByValue(matchRel);
				switch (matchRelEnum) {
					case ONE_TO_ONE:
					case ONE_TO_MANY:
						// In these relations, entry 0 is the transaction detail and entries 1..n
						// are the business bills paired with it.
						DynamicObject detailEntry = entryentity.get(0);
						Long detailId = detailEntry.getLong("billid");
						detailIds.add(detailId);
						for(int i = 1; i < entryentity.size(); i++) {
							DynamicObject bizEntry = entryentity.get(i);
							AutoMatchBillTypeEnum billTypeEnum = AutoMatchBillTypeEnum.getByValue(bizEntry.getString("record"));
							billFlag = billTypeEnum.getBillEntity();
							// An exchange bill is traced as "buy" on the rec direction and as
							// "sell" otherwise. Other bill types get an empty trace type.
							String traceType = billTypeEnum == AutoMatchBillTypeEnum.EXCHANGEBILL ? "rec".equals(direction) ? "buy" : "sell" : "";
							Long bizBillid = bizEntry.getLong("billid");
							// Gathers bill ids per bill entity. For example, entries of the same
							// entity with ids 5 and 7 end up as {5, 7} under that entity key.
							HashSet<Long> recedbillIdSet = new HashSet<Long>();
							if(recedbillMap.containsKey(billFlag)){
								recedbillIdSet.addAll(recedbillMap.get(billFlag));
							}
							recedbillIdSet.add(bizBillid);
							recedbillMap.put(billFlag,recedbillIdSet);
							// Uses payamount unless it is empty, and falls back to amount.
							BigDecimal amt = EmptyUtil.isEmpty(bizEntry.getBigDecimal("payamount")) ? bizEntry.getBigDecimal("amount") : bizEntry.getBigDecimal("payamount");
							// Items are tagged ONE_TO_MANY here even when the relation is
							// one-to-one. The currency passed from the result row is replaced
							// later by the transaction detail's currency.
							tAutoMatchInfoList.add(new AutoMatchInfoParam(sourceEntityKey,
									detailEntry.getString("num"),
									detailEntry.getLong("billid"),
									billFlag,
									bizEntry.getString("num"),
									bizEntry.getLong("billid"),
									bizEntry.getLong("billentryid"),
									resultObj.getLong("currency.id"),
									traceType,amt, null,null,
									resultObj.getString("number"),direction,"", MatchRelEnum.ONE_TO_MANY.getValue()));
						}
						break;
						case MANY_TO_ONE:
							// The first entry whose record is not "0" is the business bill, and
							// entries with record "0" are transaction details. If there is no such
							// entry, get() throws NoSuchElementException.
							DynamicObject bizEntry = entryentity.stream().filter(o -> !"0".equals(o.getString("record"))).findFirst().get();
							AutoMatchBillTypeEnum billTypeEnum = AutoMatchBillTypeEnum.getByValue(bizEntry.getString("record"));
							billFlag = billTypeEnum.getBillEntity();
							String traceType = billTypeEnum == AutoMatchBillTypeEnum.EXCHANGEBILL ? "rec".equals(direction) ? "buy" : "sell" : "";
							Long bizBillid = bizEntry.getLong("billid");
							HashSet<Long> recedbillIdSet = new HashSet<Long>();
							if(recedbillMap.containsKey(billFlag)){
								recedbillIdSet.addAll(recedbillMap.get(billFlag));
							}
							recedbillIdSet.add(bizBillid);
							recedbillMap.put(billFlag,recedbillIdSet);
							// Every entry's billid, including the business bill's, is added to
							// detailIds. Only entries with record "0" produce an item.
							for(int i = 0; i < entryentity.size(); i++) {
								DynamicObject entryentry = entryentity.get(i);
								detailId = entryentry.getLong("billid");
								detailIds.add(detailId);
								String record = entryentry.getString("record");
								String amountProp;
								// The rec direction reads the amount field, and the pay direction
								// reads payamount.
								if("rec".equals(direction)){
									amountProp = "amount";
								}else{
									amountProp = "payamount";
								}
								if("0".equals(record)){
									tAutoMatchInfoList.add(new AutoMatchInfoParam(sourceEntityKey,
											entryentry.getString("num"),
											entryentry.getLong("billid"),
											billFlag,
											bizEntry.getString("num"),
											bizEntry.getLong("billid"),
											bizEntry.getLong("billentryid"),
											resultObj.getLong("currency.id"),
											traceType,entryentry.getBigDecimal(amountProp), null,null,
											resultObj.getString("number"),direction,"", MatchRelEnum.MANY_TO_ONE.getValue()));
								}
							}
							break;
				}
			}
			// For each bill entity, asks the BOTP tracker for the source bills of the gathered
			// ids. The results are merged into srcBills, keyed by source entity.
			recedbillMap.entrySet().forEach(entry -> {
				Map<String, HashSet<Long>> result = BFTrackerServiceHelper.findSourceBills(entry.getKey(), entry.getValue().toArray(new Long[0]));
				HandLinkBillHelper.mergerMap(srcBills, result, null);
			});
			// Keeps only source ids from the transaction-detail and intel entities, then removes
			// the details being cancelled here. What remains are other details linked to the same
			// bills.
			Set<String> entitySet = Stream.of("bei_transdetail_cas","bei_intelpay","bei_intelrec").collect(Collectors.toSet());
			Set<Long> srcBillIds = srcBills.entrySet().stream().filter(o -> entitySet.contains(o.getKey())).map(o -> o.getValue()).flatMap(o -> o.stream()).collect(Collectors.toSet());
			srcBillIds.removeAll(detailIds);
			Map<Long, Date> recedbillidMap = new HashMap<>();
			if(srcBillIds.size() > 0){
				String collect = AutoMatchHelper.getMatchFieldKeys().stream().collect(Collectors.joining(","));
				// Only hand-linked details (ishandlink = "1") are read. The match field keys are
				// queried together with bizdate.
				DynamicObjectCollection query = QueryServiceHelper.query("bei_transdetail_cas","id,bizdate,"+collect,new QFilter("id", "in", srcBillIds).and("ishandlink","=","1").toArray());
				// In the reducer, a null date never replaces a non-null one, and of two dates the
				// later one wins. Received bills with no hand-linked detail get no map entry.
				if(query.size() > 0){
					// latest bizdate per received bill
					recedbillidMap.putAll(query.stream().collect(Collectors.groupingBy(k -> k.getLong("recedbillentry.e_recedbillid"),
							Collectors.mapping(o -> o.getDate("bizdate"), Collectors.reducing(null, (a, b) -> a == null || (b != null && a.compareTo(b) <= 0) ? b : a)))));
				}
			}
			// Reads currency and bank-check flag for every id in detailIds, indexed by id for the
			// loop below.
			DynamicObjectCollection transactionDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,currency,bankcheckflag,bizdate", new QFilter("id", "in",detailIds).toArray());
			Map<Long, DynamicObject> transactionDetailsMap = transactionDetails.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
			tAutoMatchInfoList.forEach(item ->{
				DynamicObject tradeObj = transactionDetailsMap.get(item.getTransDetailId());
				item.setCurrency(tradeObj.getLong("currency"));
				item.setBankCheckFlag(tradeObj.getString("bankcheckflag"));
				// The lookup is keyed by the item's received bill id. The value is null when no
				// hand-linked detail was found for that bill.
				item.setBizDate(recedbillidMap.get(item.getRecedBillId()));
			});
			// The service call and the log both run before the save. The unmatched status is
			// persisted only if neither of them throws.
			DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute", new Object[]{tAutoMatchInfoList,null,null,false,null});
			CasFlowConfirmLogHelper.saveMatchLog(tAutoMatchInfoList, "cancelmatch");
			SaveServiceHelper.save(resultObjArr);
		}
	}
}
