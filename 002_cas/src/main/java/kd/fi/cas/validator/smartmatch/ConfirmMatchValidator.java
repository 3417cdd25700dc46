/*
 * Guards confirm-match on cas_autocalresult records whose ids arrive as the comma-separated option
 * variable selectedRowsData; nothing is checked when the variable is absent. Each record's entry
 * rows are split into one transaction-detail row (record equal to "0") and the business-bill rows.
 * The loop throws KDBizException on the first problem it meets: an already-matched record, a bill
 * mixing entry-level and head-level rows, or unequal detail and bill totals. Afterwards it rejects
 * details picked more than once, then loads the details from bei_transdetail_cas and rejects those
 * flagged smartmatch or returned by ManualWriteOffHelper as written off.
 */
package kd.fi.cas.validator.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ManualWriteOffHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 智能匹配-确认匹配校验器
 */
public class ConfirmMatchValidator extends AbstractValidator {

	@Override
	public void validate() {
		
		if (getOption().containsVariable("selectedRowsData")) {
			String selectedRowsDatas = getOption().getVariableValue("selectedRowsData");
			
			//选中的结果匹配记录
			String[] selectedPkDatas = selectedRowsDatas.split(",");
			
			// An empty string splits into one empty element (length 1), so the emptiness test is
			// the one that catches it. A lone "," splits into length 0.
			if(CasHelper.isEmpty(selectedRowsDatas) || selectedPkDatas.length == 0){
				throw new KDBizException(ResManager.loadKDString("请选择数据行。", "ConfirmMatchValidator_01", "fi-cas-opplugin", new Object[0]));
			}

			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_autocalresult");
			
			// Each piece must parse as a long. A piece such as " 34", with a leading space, makes
			// Long.valueOf throw NumberFormatException.
			List<Long> selectedPkDatasNew = Arrays.stream(selectedPkDatas).map(o -> Long.valueOf(o)).collect(Collectors.toList());
			//获取所有结果匹配记录
			DynamicObject[] objs = BusinessDataServiceHelper.load(selectedPkDatasNew.toArray(), mainEntityType);
			
			//匹配关系的 key：交易明细单据编号  value: 业务单据描述
			Map<String, String> matchMap = new HashMap<>(objs.length);
			// Holds the detail numbers that occur in more than one selected record. It is reported
			// only after every record has passed the per-record checks.
			Set<String> repDetailBillNo = new HashSet<>(16);
			List<Long> detailBillIdList = new ArrayList<>(objs.length);
			
			//key: billid, value:是否按分录匹配
			Map<Long, Boolean> matchHeadEntry = new HashMap<>(16);
			
			for (DynamicObject obj : objs) {
				//交易明细+业务单据
				DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("entryentity");
				//交易明细
				DynamicObject record = entryColl.stream().filter(r -> "0".equals(r.get("record"))).findFirst().get();
				//业务单据
				List<DynamicObject> billList = entryColl.stream().filter(r -> !r.get("record").equals("0")).collect(Collectors.toList());
				
				//交易明细单据编号
				String detailBillNo = record.getString("num");
				//交易明细单据标识
				Long detailBillId = record.getLong("billid");
				detailBillIdList.add(detailBillId);
				// The check runs before matchMap.put below, so the second record sharing a detail
				// number is the one that adds it here.
				if(matchMap.containsKey(detailBillNo)) {
					repDetailBillNo.add(detailBillNo);
				}
				
				//验证匹配状态，已匹配时提示
				if(ResultSaveAutoMatchStatus.AlMATCH.getValue().equals(obj.get("matchstatus"))) {
					throw new KDBizException(ResManager.loadKDString("已匹配的记录已包含在所选记录中，请重新选择。", "ConfirmMatchValidator_02", "fi-cas-opplugin", new Object[0]));
				}
				
				//业务单据描述
				DynamicObject bizRecord = entryColl.stream().filter(r -> !"0".equals(r.get("record"))).findFirst().get();
				String bizBillDesc = bizRecord.getString("record");
				
				//构建匹配关系
				matchMap.put(detailBillNo, bizBillDesc);
						
				//交易明细的金额
				BigDecimal detailAmt = entryColl.stream().filter(r -> "0".equals(r.get("record"))).map(v-> EmptyUtil.isEmpty(v.getBigDecimal("payamount")) ? v.getBigDecimal("amount") : v.getBigDecimal("payamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
				//业务单据的金额
				BigDecimal billAmt = BigDecimal.ZERO;
				for (DynamicObject b:billList) {
					//单据id，分录id
					long billId = b.getLong("billid");
					long billEntryid = b.getLong("billentryid");
					
					// payamount is used when present, and amount only when payamount is empty. A
					// row with an empty payamount and an amount of 100 adds 100.
					billAmt = billAmt.add(EmptyUtil.isEmpty(b.getBigDecimal("payamount")) ? b.getBigDecimal("amount") : b.getBigDecimal("payamount"));
					
					// The first row seen for a bill fixes whether that bill is matched by entry
					// (billentryid non-zero) or by header.
					if(!matchHeadEntry.containsKey(billId)) {
						if(billEntryid != 0) {
							matchHeadEntry.put(billId, true);
						}else {
							matchHeadEntry.put(billId, false);
						}
						// The continue skips only the mixing test, because this row's amount has
						// already been added above.
						continue;
					}
					
					// matchHeadEntry spans all selected records, so mixing is caught across
					// records as well. For example, bill 5 first seen with billentryid 9 is
					// recorded as true, and a later row for bill 5 with billentryid 0 then throws.
					if((matchHeadEntry.get(billId) && billEntryid == 0)||(!matchHeadEntry.get(billId) && billEntryid !=0)) {
						throw new KDBizException(String.format(ResManager.loadKDString("单据编号 %1$s 无法同时匹配分录和单据头，请重新选择。", "ConfirmMatchValidator_04", "fi-cas-opplugin", new Object[0]), b.getString("num")));
					}
					
				}
				
				// compareTo ignores scale, so 100.00 and 100 count as equal.
				if(detailAmt.compareTo(billAmt) != 0) {
					throw new KDBizException(ResManager.loadKDString("选择的记录中，交易明细和业务单据的金额不一致，请重新选择。", "ConfirmMatchValidator_06", "fi-cas-opplugin", new Object[0]));
				}
			}
			
			//如果存在对同一个记录对应 多个匹配 则提示
			if(repDetailBillNo.size() > 0) {
				// The count fills %1$s and the comma-joined detail numbers fill %2$s.
				throw new KDBizException(String.format(ResManager.loadKDString("已选择%1$s条交易明细记录（交易明细单据编号：%2$s），存在多个不同类型的业务单据，请重新选择。", "ConfirmMatchValidator_03", "fi-cas-opplugin", new Object[0]), repDetailBillNo.size(), String.join(",", repDetailBillNo)));
			}
			
			//验证记录是否已智能匹配
			DynamicObject[] detailArr = BusinessDataServiceHelper.load(detailBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
			
			// Details are loaded by the billid values collected in the loop, and any whose
			// smartmatch flag is set block the operation.
			List<DynamicObject> smartMatchList = Arrays.stream(detailArr).filter(item -> item.getBoolean("smartmatch")).collect(Collectors.toList());
			
			if (!CollectionUtils.isEmpty(smartMatchList)) {
				//交易明细被匹配掉了
				List<String> billNoList = smartMatchList.stream().map(item -> item.getString("billno")).collect(Collectors.toList());
				throw new KDBizException(String.format(ResManager.loadKDString("交易明细（交易明细单据编号：%s）已匹配，请重新选择。", "ConfirmMatchValidator_05", "fi-cas-opplugin", new Object[0]), String.join(",", billNoList)));
			}
			
			//验证交易明细是否已核销，若是提示并且不允许匹配
			List<String> writeOffDetails = ManualWriteOffHelper.getWriteOffedTransDetail(detailArr);
			if (!writeOffDetails.isEmpty()) {
				// Here the joined numbers are passed in loadKDString's argument array rather than
				// through String.format.
				throw new KDBizException(ResManager.loadKDString("交易明细（交易明细单据编号：%1$s）已核销，请重新选择。", "ConfirmMatchValidator_07", "fi-cas-opplugin", new Object[] {String.join(",", writeOffDetails)}));
			}
			
		}
	}

}
