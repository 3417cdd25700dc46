/*
 * Marks bills for cross-tenant transfer and starts the transfer when a bill operation runs on the
 * main tenant. onAddValidators resolves the transfer settings for this form and operation key,
 * stores them in billTransSet and registers a validator with them. The three transaction hooks
 * read that field and return early when it is null or not for the main tenant. Before the
 * transaction, the affected bill ids get a transfer status. The transfer itself starts at the
 * beginning of the transaction for async settings and at its end otherwise.
 */
package kd.fi.cas.business.xnyos;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.xnyos.service.BillTransDoXnyos;
import kd.fi.cas.business.xnyos.service.BillTransSetService;
import kd.fi.cas.business.xnyos.service.BillTransXnyosLogService;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;
import kd.fi.cas.xnyos.entity.BillTransTenantBillEntity;

public class BillTransActionXnyos extends AbstractOpBizRuleAction {

	private static Log log = LogFactory.getLog(BillTransActionXnyos.class);

	/**
	 * Resolved in onAddValidators and read by every transaction hook; while it is null or not for
	 * the main tenant, those hooks do nothing.
	 */
	private BillTransSetEntity billTransSet;
	/**
	 * Operation keys whose status update writes an empty status instead of "3"; the operation key
	 * is matched exactly.
	 */
	private static List<String> opeKeys = new ArrayList<>(4);

	static {
		opeKeys.add("cancelrec");
		opeKeys.add("cancelpay");
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds the fields that BillTransXnyosCommon names for this form to the loaded properties,
		// so the bills handed to the later hooks carry them.
		List<String> orgFields = BillTransXnyosCommon.getNeedFields(billEntityType.getName());
		e.getFieldKeys().addAll(orgFields);
	}


	protected BillTransSetEntity getBillTransSet(String formId, String opKey) {
		return BillTransSetService.getInstance().getBillTransSetEntity(opKey, formId, false);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		getOption().setVariableValue("ischeckctbotplk", "false");
		String formId = this.billEntityType.getName();
		String opKey = operateMeta.get("key").toString();
		// Looked up by operation key and form id; the result may be null and is shared with the
		// validator and the transaction hooks.
		this.billTransSet = getBillTransSet(formId, opKey);
		// 自定义主租户的单据校验
		e.addValidator(new BillTransXnyosValidator(this.billTransSet));
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// 仅主租户处理
		if (billTransSet == null || !billTransSet.isMainTenant()) {
			return;
		}
		String formId = this.billEntityType.getName();
		// Null when the operation is not allowed to transfer or no tenant bills are found; it is
		// passed to updateTransStatus as it is.
		List<Long> needDoIds = getNeedDoIds(e.getDataEntities());
		// 取消类操作清空同步状态，其余操作标记为"3"
		String transStatus = "3";
		if (e.getOperationKey() != null && opeKeys.contains(e.getOperationKey())){
			transStatus = "";
		}
		BillTransXnyosLogService.getInstance().updateTransStatus(formId, needDoIds, transStatus);
	}

	/**
	 * 发起同步
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String formId = this.billEntityType.getName();
		String opKey = e.getOperationKey();
		log.info("BillTransActionXnyos.beginOperationTransaction.begin:{},{}", formId, opKey);
		// 仅主租户处理
		if (billTransSet == null || !billTransSet.isMainTenant()) {
			return;
		}
		// 异步
		if (this.billTransSet != null && this.billTransSet.isAsync()) {
			// 发起同步处理
			log.info("BillTransActionXnyos.beginOperationTransaction.begin2:{},{}", formId, opKey);
			// Async settings transfer here and non-async settings in endOperationTransaction, so
			// each operation starts the transfer from one hook only.
			BillTransDoXnyos.getInstance().doTransfer(this.billTransSet, e.getDataEntities(), false);
		}
	}

	/**
	 * 发起同步
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String formId = this.billEntityType.getName();
		String opKey = e.getOperationKey();
		log.info("BillTransActionXnyos.endOperationTransaction.begin:{},{}", formId, opKey);
		// 仅主租户处理
		if (billTransSet == null || !billTransSet.isMainTenant()) {
			return;
		}
		// 同步的
		if (this.billTransSet != null && !this.billTransSet.isAsync()) {
			// 同步发起同步处理
			log.info("BillTransActionXnyos.endOperationTransaction.begin2:{},{}", formId, opKey);
			// Non-async settings transfer in the end-of-transaction hook, after the operation's
			// own work on the bills.
			BillTransDoXnyos.getInstance().doTransfer(this.billTransSet, e.getDataEntities(), false);
		}
	}

	/**
	 * 获取需要同步的单据id数据
	 *
	 * @param bills 按操作过滤的单据数据
	 * @return 需要同步的单据id数据
	 */
	private List<Long> getNeedDoIds(DynamicObject[] bills) {
		// 是否允许同步
		if (this.billTransSet == null || !this.billTransSet.isValiadOp()) {
			log.info("getNeedDoIds.billTransSet is null.");
			return null;
		}
		// Groups the bills by tenant according to the settings; the ids of all groups are
		// flattened into one list below.
		List<BillTransTenantBillEntity> tenantBills = BillTransXnyosCommon.getTenantBills(this.billTransSet, bills);
		if (tenantBills == null || tenantBills.size() == 0) {
			log.info("getNeedDoIds.tenantBills is null.");
			return null;
		}
		List<Long> ids = new ArrayList<>(16);
		tenantBills.forEach(o -> ids.addAll(o.getBills()));
		List<Long> returns = new ArrayList<>(16);
		for (Long id : ids) {
			// 根据操作过滤
			if (billTransSet.isValiadOp()) {
				returns.add(id);
			}
		}
		return returns;
	}
}
