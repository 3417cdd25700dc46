/*
 * Thin wrappers that send voucher or bill id sets to DapQueryDataService in the ai app of the fi
 * cloud through DispatchServiceHelper.invokeBizService. Each casts the reply to
 * BillToVchRelationDto. Every method passes its arguments unchanged as the remote parameter array
 * and returns the reply as it is, without checking for empty sets or a null reply.
 */
package kd.fi.cas.helper;

import java.util.Set;

import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DapServiceHelper {
	/**
	 * 根据目标单据ID（凭证ID）获取单据信息（billid、billno、billtype、srcbillid、srcbillno、srcbilltype）
	 * 返回的用Set存储
	 */
	public static BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Set<Long> voucherIds) {
		BillToVchRelationDto customBillDto = (BillToVchRelationDto) DispatchServiceHelper.invokeBizService("fi",
				"ai","DapQueryDataService","getBillToVchRelationDtoByVchIDSet", new Object[] {voucherIds});
		return customBillDto;
	}
	/**
	 * 根据目标单据ID（凭证ID）和源单类型获取单据信息（billid、billno、billtype、srcbillid、srcbillno、srcbilltype）
	 * 返回的用Set存储
	 */
	public static BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String billType,Set<Long> voucherIds) {
		// Same lookup as above, narrowed by source bill type; billType is sent before the voucher
		// id set.
		BillToVchRelationDto customBillDto = (BillToVchRelationDto) DispatchServiceHelper.invokeBizService("fi",
				"ai","DapQueryDataService","getBillToVchReDtoByBillTypeVchIDSet", new Object[] {billType,voucherIds});
		return customBillDto;
	}
	/**
	 * 入参：billtype：单据标识，对应source参数
	 * billIds:单据IDs
	 */
	public static BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType,Set<Long> billIds) {
		// Looks up from the bill side: the set holds ids of bills of type billType, not voucher
		// ids.
		BillToVchRelationDto customBillDto = (BillToVchRelationDto) DispatchServiceHelper.invokeBizService("fi",
				"ai","DapQueryDataService","getBillToVchReDtoByBillTypeAndIds", new Object[] {billType,billIds});
		return customBillDto;
	}
}
