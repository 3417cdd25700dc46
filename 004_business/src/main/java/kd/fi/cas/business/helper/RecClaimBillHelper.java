/*
 * Passes claim confirmation results between receipt or payment bills, claim notice bills
 * (cas_claimcenterbill), claim handle bills (cas_claimbill) and the transaction detail records
 * under a notice. The write-back methods keep only bills whose source is a claim notice and load
 * that notice. They turn the notice into detail ids through RecClaimHelper.getAllChildNoticeBill.
 * They then either register an asynchronous ClaimWriteDetailService task in a global EC session or
 * call the bei ClaimService directly. Other methods roll a notice and its handle bills back to
 * claimed, flag notices as unclaimed, renumber entries, and copy notice status and amounts onto
 * handle bills.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.task.ClaimWriteDetailParam;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 理赔单帮助类
 *
 */
public class RecClaimBillHelper {

	/**
	 * 按来源理赔通知单批量回写交易明细的收付款单信息
	 * 只处理收款、付款类型的理赔通知单
	 *
	 * @param recBills
	 * @param isRec
	 */
	@SdkDeprecated
	public static void writeBackByClaimBatch(DynamicObject[] recBills, Boolean isRec) {
		// Null or empty input returns before any load.
		if (CasHelper.isEmpty(recBills)) {
			return;
		}
		// Only bills generated from a claim notice have a sourcebillid that points at a
		// cas_claimcenterbill record; all other bills are dropped here.
		List<DynamicObject> bills = Arrays.stream(recBills).filter(e -> "cas_claimcenterbill".equals(e.getString("sourcebilltype"))).collect(Collectors.toList());
		if (bills==null || bills.size()==0){
			return;
		}
		// The filter above guarantees every remaining bill has the same source type, so the first
		// bill's type is enough to get the metadata for the load.
		String type = bills.get(0).getString("sourcebilltype");
		List<Object> sourceIds = bills.stream().map(e -> e.get("sourcebillid")).collect(Collectors.toList());
		DynamicObject[] claimBills = BusinessDataServiceHelper.load(sourceIds.toArray(), EntityMetadataCache.getDataEntityType(type));

		// Keyed by notice id, so if two bills come from the same notice the later put replaces the
		// earlier one, and only the last bill's info is written back.
		Map<Long, DynamicObject> longDynamicObjectMap = new HashMap<>(bills.size());
		//根据理赔单id与收款单相对应
		bills.forEach(e->longDynamicObjectMap.put(e.getLong("sourcebillid"),e));

		HashMap<Long, HashMap<String,Object>> map = new HashMap<>(claimBills.length);
		if (!CasHelper.isEmpty(claimBills)) {
			for (DynamicObject claimBill : claimBills) {
				// Notices of any business type other than rec or pay are skipped.
				if (StringUtils.equals(claimBill.getString("businesstype"), "rec") ||
						StringUtils.equals(claimBill.getString("businesstype"), "pay")) {
					DynamicObject businessBill = longDynamicObjectMap.get(claimBill.getLong("id"));
					HashMap<String,Object> transFerInfo = new HashMap<>(8);
					transFerInfo.put("recedbilltype", businessBill.getDataEntityType().getName());
					transFerInfo.put("recedbillnumber", businessBill.getString("billno"));
					transFerInfo.put("billId", businessBill.getLong("id"));
					// Each child notice's sourceid is a transaction detail id, and every detail
					// under this notice is mapped to the same transFerInfo instance.
					List<Long> allDetailIds = RecClaimHelper.getAllChildNoticeBill(claimBill.getPkValue()).stream().map(dy -> dy.getLong("sourceid")).collect(Collectors.toList());
					// If two notices lead to the same detail id, the notice processed later wins.
					allDetailIds.forEach((e)->map.put(e,transFerInfo));
					}


				}
			if (map==null || map.size()==0){
				return;
			}
			// Runs only when at least one rec or pay notice produced detail ids, so no empty task
			// is registered.
			writeBeiSyncBatch(map, isRec);
				}
	}

	/**
	 * 按来源理赔通知单回写交易明细的收款信息
	 * 只处理收款类型的理赔通知单
	 *
	 * @param recBills
	 * @param isRec
	 */
	public static void writeBackTransDetail(DynamicObject[] recBills, Boolean isRec) {
		if(CasHelper.isEmpty(recBills)){
			return ;
		}


		// Unlike the batch method, bills are grouped per notice below, so several bills from one
		// notice are all kept.
		List<DynamicObject> businessBills = Arrays.stream(recBills).filter(e -> "cas_claimcenterbill".equals(e.getString("sourcebilltype"))).collect(Collectors.toList());
		if(EmptyUtil.isEmpty(businessBills)){
			return ;
		}
		String type = businessBills.get(0).getString("sourcebilltype");
		Set<Object> sourceIds = businessBills.stream().map(e->e.get("sourcebillid")).collect(Collectors.toSet());
		QFilter filter = new QFilter("id", "in",sourceIds);
		// A light query of id and businesstype is enough here, because only the type test and the
		// id are used.
		DynamicObjectCollection claimBills = QueryServiceHelper.query(type, "id,businesstype", new QFilter[]{filter});

		Map<Long, List<DynamicObject>> claimNoticeIdAndBillMap = businessBills.stream().collect(Collectors.groupingBy(data -> data.getLong("sourcebillid")));
		Map<Long,List<Map<String,Object>>> paramMap = new HashMap<>(16);
		if (!CasHelper.isEmpty(claimBills)) {
			for (DynamicObject claimBill : claimBills) {
				// Only receipt-type notices are handled; pay notices are ignored by this method.
				if (StringUtils.equals(claimBill.getString("businesstype"), "rec")) {
					List<DynamicObject> businessBillList = claimNoticeIdAndBillMap.get(claimBill.getLong("id"));
					List<Map<String, Object>> list = new ArrayList<>(10);

					List<Long> allDetailIds = RecClaimHelper.getAllChildNoticeBill(claimBill.getLong("id")).stream().map(dy -> dy.getLong("sourceid")).collect(Collectors.toList());

					if (EmptyUtil.isNoEmpty(businessBillList)) {
						for (DynamicObject businessBill : businessBillList) {
							Map<String, Object> transFerInfo = new HashMap<>(8);
							transFerInfo.put("recedbilltype", businessBill.getDataEntityType().getName());
							transFerInfo.put("recedbillnumber", businessBill.getString("billno"));
							transFerInfo.put("billId", businessBill.getLong("id"));
							// The bill's actrecamt is passed as the amount written to the details.
							transFerInfo.put("amount", businessBill.getBigDecimal("actrecamt"));
							list.add(transFerInfo);
						}
					}

					// Every detail id of the notice shares one list instance. When the notice has
					// no matching bills, that list is empty but is still registered.
					allDetailIds.forEach((e)-> {
						paramMap.put(e, list);
					});

			}
			}
			if(paramMap.size()==0){
				return ;
			}
			//启动单据平台任务
			ClaimWriteDetailParam param = new ClaimWriteDetailParam();
			param.setWriteOrCancel(isRec);
			// Here the info goes in infoMap with rec set to true, while writeBeiSyncBatch fills
			// recInfo and sets rec to false, so the flag stays paired with the field that is
			// filled.
			param.setIds(paramMap.keySet().toArray());
			param.setRec(true);
			param.setInfoMap(paramMap);

			// The session must be begun before its business type, info and async flag are set and
			// the service is registered. The business info lists the detail ids as strings.
			ECGlobalSession.begin("CLAIM_WRITE_DETAIL", DBRoute.of("cas"), true);
			ECGlobalSession.setBusinessType("claimWrite");
			ECGlobalSession.setBusinessInfo(paramMap.keySet().stream().map(Object::toString).collect(Collectors.toList()));
			ECGlobalSession.setAsync(true);
			ECGlobalSession.register("fi", "cas", "ClaimWriteDetailService", param, null, "");
		}
	}

	/**
	 * 收付款单回写交易明细
	 *
	 * @param map           交易明细id对应的收付款单信息
	 * @param isRec
	 */
	public static void writeBeiSyncBatch(HashMap<Long,HashMap<String,Object>> map, Boolean isRec){
		//启动单据平台任务
		ClaimWriteDetailParam param = new ClaimWriteDetailParam();
		// isRec true means write back and false means cancel, and the value is passed straight to
		// the task.
		param.setWriteOrCancel(isRec);
		param.setIds(map.keySet().toArray());
		param.setRecInfo(map);
		param.setRec(false);

		ECGlobalSession.begin("CLAIM_WRITE_DETAIL", DBRoute.of("cas"), true);
		ECGlobalSession.setBusinessType("claimWrite");
		ECGlobalSession.setBusinessInfo(map.keySet().stream().map(e->e.toString()).collect(Collectors.toList()));
		ECGlobalSession.setAsync(true);
		ECGlobalSession.register("fi", "cas", "ClaimWriteDetailService", param, null, "");

	}

	/**
	 * 取消理赔确认，理赔通知单及对应理赔单回退为已认领
	 *
	 * @param sourceBillIds
	 * @param sourceBillType
	 */
	public static void claimCancelAccount(String[] sourceBillIds, String sourceBillType, String... reason) {
		// Null or empty ids and any source type other than a claim notice return without changes.
		if (sourceBillIds == null || sourceBillIds.length == 0) {
			return;
		}
		List<String> ids = Arrays.asList(sourceBillIds);
		if (!"cas_claimcenterbill".equals(sourceBillType)) {
			return;
		}
		DynamicObject[] claimBill = BusinessDataServiceHelper.load(ids.stream().map(Long::valueOf).toArray(),
				EntityMetadataCache.getDataEntityType(sourceBillType));
		if (!CasHelper.isEmpty(claimBill)) {
			// Only the first loaded notice is rolled back, even when several ids are passed.
			DynamicObject bill = claimBill[0];
			bill.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
			// 确认人 和 确认时间置空
			bill.set("confirmuser", null);
			bill.set("confirmdate", null);
			// 分录的状态也需要回滚
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				// Each entry goes back to not claimed and unconfirmed, to match the header status
				// set above.
				entry.set("e_handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
				entry.set("e_confirmed", false);
			}
			// With varargs, reason is an empty array rather than null when no reason is given, so
			// the reason text is stored only when one is passed.
			if (reason != null && reason.length > 0) {
				//保存取消理赔的理由
				bill.set("chargereason", reason[0]);
			}
			// The partial-confirm figures are recomputed from the reset entries before the save,
			// so the saved notice is consistent.
			RecClaimHelper.calPartConfirmClaimNoticeInfo(bill);
			SaveServiceHelper.save(new DynamicObject[]{bill});
			// Handle bills are linked to the notice by claimno equal to the notice's billno, and
			// each one is reset to claimed with handle status not claimed.
			QFilter qFilter = new QFilter("claimno", "=", bill.getString("billno"));
			DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id,claimstatus,handlestatus", new QFilter[]{qFilter});
			if (EmptyUtil.isNoEmpty(colls)) {
				for (DynamicObject coll : colls) {
					coll.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
					coll.set("handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
				}
				SaveServiceHelper.save(colls);
			}
		}
	}

	/**
	 * 理赔取消赔案调用方法
	 *
	 * @param pkIds
	 */
	@SdkDeprecated
	public static void unClaimAccount(Object[] pkIds) {
		// Only isunclaim is set to "1" on each loaded notice. If nothing loads, nothing is saved.
		DynamicObject[] claimNoticeBill = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType("cas_claimcenterbill"));
		if (claimNoticeBill != null && claimNoticeBill.length > 0) {
			for (DynamicObject dynamicObject : claimNoticeBill) {
				dynamicObject.set("isunclaim", "1");
			}
			SaveServiceHelper.save(claimNoticeBill);
		}
	}

	/**
	 *
	 * 理赔单的明细排序
	 * 把理赔单后的序号接着排
	 */
	public static DynamicObjectCollection claimEntryOrder(DynamicObjectCollection entrys){

		// num becomes the highest seq among entries whose e_billstatus is false.
		int num = 0;
		for (DynamicObject entry : entrys) {
			Boolean billstatus = entry.getBoolean("e_billstatus");
			int seq = entry.getInt("seq");
			if (!billstatus){
				num = seq>num?seq:num;
			}
		}

		// Entries with e_billstatus true are then numbered after that maximum, in iteration order.
		// Example: seqs 1(false), 2(true), 3(false), 4(true) give num 3, then the true entries
		// become 4 and 5. The same collection is changed in place and returned.
		for (DynamicObject entry : entrys) {
			Boolean billstatus = entry.getBoolean("e_billstatus");
			if (billstatus){
				num++;
				entry.set("seq",num);
			}
		}
		return entrys;
	}

	/**
	 * 理赔理赔信息明细赔案开立的时候需要把理赔状态写入到理赔信息明细单据上
	 *
	 * @param claimHandleBills   cas_claimbill
	 */
	public static void setClaimstatusAndAmt(DynamicObject[] claimHandleBills) {
		// Only handle bills that have a claimno but no claimstatus yet are updated. Bills that
		// already carry a status are left alone.
		List<DynamicObject> needUpdateHandleBills = Arrays.stream(claimHandleBills).filter(
				h -> EmptyUtil.isNoEmpty(h.getString("claimno"))
						&& EmptyUtil.isEmpty(h.getString("claimstatus"))
		).collect(Collectors.toList());
		if (needUpdateHandleBills.isEmpty()) {
			return;
		}
		Set<String> noticeBillNos = needUpdateHandleBills.stream().map(h -> h.getString("claimno")).collect(Collectors.toSet());
		QFilter claimNoQ = new QFilter("billno", "in", noticeBillNos);
		// One query fetches every needed notice by billno, instead of one query per handle bill.
		DynamicObjectCollection claimNoticeBills = QueryServiceHelper.query("cas_claimcenterbill", "id,billno,claimstatus,claimedamount,unclaimamount", new QFilter[]{claimNoQ});
		for (DynamicObject handleBill : needUpdateHandleBills) {
			// A linear search over the queried notices takes the first one whose billno equals the
			// claimno. Handle bills without a match stay unchanged.
			Optional<DynamicObject> claimNoticeBillOp = claimNoticeBills.stream().filter(n -> Objects.equals(handleBill.getString("claimno"), n.getString("billno"))).findFirst();
			if (claimNoticeBillOp.isPresent()) {
				DynamicObject claimNotice = claimNoticeBillOp.get();
				// The values are only set on the passed objects; nothing is saved in this method.
				handleBill.set("claimstatus", claimNotice.getString("claimstatus"));
				handleBill.set("claimedamount", claimNotice.get("claimedamount"));
				handleBill.set("unclaimamount", claimNotice.get("unclaimamount"));
			}
		}
	}

	/**
	 * 调用bei的理赔服务回写或取消回写交易明细
	 * @param recBill：收款单
	 * @param isRec：true-回写;false-取消回写
	 */
	public static void writeBackByClaim(DynamicObject recBill, Boolean isRec) {
		// A null bill, or a bill whose source is not a claim notice, returns without a call.
		if(recBill == null || !"cas_claimcenterbill".equals(recBill.getString("sourcebilltype"))){
			return;
		}

		DynamicObject[] claimBills = BusinessDataServiceHelper.load(new Object[]{recBill.get("sourcebillid")}, EntityMetadataCache.getDataEntityType(recBill.getString("sourcebilltype")));
		if (!CasHelper.isEmpty(claimBills)) {
			DynamicObject claimBill = claimBills[0];
			// As in the batch method, only rec and pay notices are processed.
			if (StringUtils.equals(claimBill.getString("businesstype"), "rec") ||
					StringUtils.equals(claimBill.getString("businesstype"), "pay")) {
				Object[] sourceIds = RecClaimHelper.getAllChildNoticeBill(claimBill.getPkValue()).stream().map(dy -> dy.getLong("sourceid")).toArray();
				// With no child detail ids there is nothing to update, so the remote service is
				// not called.
				if(EmptyUtil.isNoEmpty(sourceIds)) {
					// The remote method name is chosen by isRec, and both the detail ids and the
					// whole bill are passed as arguments.
					Object result = DispatchServiceHelper.invokeBizService("tmc", "bei", "ClaimService", isRec ? "writeBack" : "cancelWriteBack", new Object[]{sourceIds, recBill});
					// A null or empty result counts as success. Any other result throws unless its
					// text parses as true, ignoring case, so a "false" reply aborts the operation
					// with the localized error.
					if (CasHelper.isNotEmpty(result) && !Boolean.parseBoolean(result.toString())) {
						throw new KDBizException(ResManager.loadKDString("交易明细确认方式更新失败。", "RecClaimBillHelper_0", "fi-cas-business", new Object[0]));
					}
				}
			}
		}
	}
}
