/*
 * Validates the entities of an operation against a multi-tenant transfer rule given at
 * construction, and adds no errors when that rule is null. validate reads the check settings for
 * the form, the operation and whether the rule is for the main tenant. It then runs four checks in
 * turn: unfinished distributed transactions, permission to submit bank-enterprise payment, target
 * bill status, and target bill existence. Each check records an error on the offending entity
 * instead of throwing, so one failing bill does not stop the others being checked. KDBizException
 * passes through unchanged; any other exception is logged and replaced by a message carrying the
 * request trace id.
 */
package kd.fi.cas.business.xnyos;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.xnyos.service.BillTransCheckService;
import kd.fi.cas.business.xnyos.service.BillTransReleationUtil;
import kd.fi.cas.business.xnyos.service.BillTransSetService;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetCheckEntity;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;

/**
 * advanced business implements the validation logic
 *
 */
public class BillTransXnyosValidator extends AbstractValidator {
	
	private static Log log = LogFactory.getLog(BillTransXnyosValidator.class);
	// 多租户同步规则
	private BillTransSetEntity billTransSet;
	
	/**
	 * Package-private, so only code in this package can create the validator; a null rule turns
	 * validate into a no-op.
	 */
	BillTransXnyosValidator(BillTransSetEntity billTransSet) {
		this.billTransSet = billTransSet;
	}
	
    @Override
    public void validate() {
    	 try {
    		 String formId = this.getEntityKey();
			 String opKey = this.getOperateKey();
			 log.info("BillTransXnyosValidator.validate.begin:{},{}", formId, opKey);
			 if (billTransSet == null) {
				 log.info("BillTransXnyosValidator.validate.billTransSet is null or isOnlyValiad.");
				 return;
			 }
			 
			 //1、获取需要校验的变量
			 BillTransSetCheckEntity checkSets =  BillTransSetService.getInstance().getCheckSet(opKey, formId, billTransSet.isMainTenant());
			 boolean mainTenant = billTransSet.isMainTenant();
			 // 2、判断关联的单据处理结束标识
			 checkFinishEC(checkSets, mainTenant);
			 // 3、判断单据时候允许提交银企支付
			 checkAllowPay(checkSets, mainTenant);
			 // 4、当前单据和关联单据状态支持操作
			 checkTargetBillStatus(checkSets, mainTenant);
			 // 5、目标单据存在性校验
			 checkTargetBillExist(checkSets, mainTenant);
		 	return;
		} catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("execute failed", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("操作发生异常，请联系管理员查看日志[traceId:%1$s]。", "BillTransXnyosValidator_1", "bos-ext-tmc", new Object[0]), RequestContext.get().getTraceId()));
        }
    
    }

    
    /**
     * Runs for main and downstream tenants alike, and only when the check settings enable it. It
     * asks BillTransCheckService for one flag per bill id. An id missing from the map counts as
     * not allowed: with the map {1: true} and bills 1 and 2, only bill 2 gets the error.
     */
    private void checkAllowPay(BillTransSetCheckEntity checkSets, boolean mainTenant) {
    	log.info("BillTransXnyosValidator.checkAllowPay.begin.");
		if (!checkSets.isCheckAllowPay()) return;
		
		// 校验是否允许银企支付
		List<DynamicObject> bills = Arrays.stream(this.getDataEntities()).map(e-> e.getDataEntity()).collect(Collectors.toList());
		Map<Long, Boolean> allowPays =  BillTransCheckService.getInstance().checkAllowPay(bills.toArray(new DynamicObject[0]));
		for (ExtendedDataEntity data : this.getDataEntities()) {
	    	DynamicObject bill = data.getDataEntity();
    		Long id = bill.getLong("id");
    		Boolean allowPay = allowPays.get(id);
    		if (allowPay == null || !allowPay) {
    			addErrorMessage(data, ResManager.loadKDString("租户没有设置为允许提交银企支付，不能进行该操作。", "BillTransXnyosValidator_0", "bos-ext-tmc", new Object[]{}));
	    	}
    	}
	}
    
    /**
     * Applies only to the main tenant and only when isCheckExist is set. It builds one transaction
     * lock key per entity from the form id and getBusInfoValue and asks TxCheckUtil which keys
     * still have unfinished transactions. Each entity whose key is returned gets an error with the
     * operation name put into %1$s.
     */
    private void checkFinishEC(BillTransSetCheckEntity checkSets, boolean mainTenant) {
    	log.info("BillTransXnyosValidator.checkFinishEC.begin.");
    	// 1、跳过下游租户
    	if (!mainTenant) return;
    	if (!checkSets.isCheckExist()) return;

    	String operationName = this.getOperationName();
    	String formid = getEntityKey();
    	List<String> billIds = Arrays.stream(dataEntities).map(e-> BillTransXnyosCommon.getTxLockKey(formid, getBusInfoValue(formid, e))).collect(Collectors.toList());
    	List<String> unFinishedIds =  TxCheckUtil.loadUnfinishedTx(billIds);
    	if (!ObjectUtils.isEmpty(unFinishedIds)) {
			for (ExtendedDataEntity data : this.getDataEntities()) {
		    	data.getDataEntity();
		    	if (unFinishedIds.contains(BillTransXnyosCommon.getTxLockKey(formid, getBusInfoValue(formid, data)))) {
		    		this.addErrorMessage(data, String.format(ResManager.loadKDString("存在未完成的多租户同步单据，不能%1$s，请在‘分布式管理-分布式事务-事务查询’菜单查看相关“出纳多租户”信息。", "BillTransXnyosValidator_0", "bos-ext-tmc", new Object[]{}), operationName));
		    	}
	    	}
		}
    }
    
    /**
     * The cas_cashmgtinit form is matched case-insensitively and keyed by its primary key; every
     * other form is keyed by its bill number.
     */
    private String getBusInfoValue(String formid, ExtendedDataEntity data) {
    	//银企初始化单据比较特殊
    	if ("cas_cashmgtinit".equalsIgnoreCase(formid)) {
    		return data.getBillPkId().toString();
    	}else {
    		return data.getBillNo();
    	}
    }
    
	/**
	 * Applies only to the main tenant. The relation query runs before the isCheckExistBill flag is
	 * read, so it is made even when that check is off. Any source id found among the relation
	 * map's keys has a target bill and gets an error.
	 */
	private void checkTargetBillExist(BillTransSetCheckEntity checkSets, boolean mainTenant) {
		// 1、跳过下游租户
    	if (!mainTenant) return;
		// 2、判断单据是否存在
    	log.info("BillTransXnyosValidator.getSrcTargetBills.");
    	Map<Long, Long> billRelations = getBillRelations(billTransSet);
    	log.info("BillTransXnyosValidator.billRelations:{}", SerializationUtils.toJsonString(billRelations));
    	Set<Long> hasTargets = billRelations.keySet();
    	if (checkSets.isCheckExistBill()) {
    		List<String> billIds=Arrays.stream(this.getDataEntities()).map(e-> e.getBillPkId().toString()).collect(Collectors.toList());
    		// Collectors.toMap throws IllegalStateException when two entities share an id, which
    		// the generic catch in validate turns into the trace-id message.
    		Map<Long, ExtendedDataEntity> srcBillObjs = Arrays.stream(dataEntities).
    				collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), o-> o));

        	for (String billId : billIds) {
        		Long srcId = Long.valueOf(billId);
        		if (hasTargets.contains(srcId)) {
    	    		addErrorMessage(srcBillObjs.get(srcId),
    	    				ResManager.loadKDString("板块存在目标单据，不能执行当前操作。", "BillTransActionXnyos_3", "bos-ext-tmc", new Object[0]));
        		}
        	}    		
    	}
	}
	
	/**
	 * Applies only to the main tenant. BillTransCheckService returns the source ids whose target
	 * bills fail its status check, and those bills get errors only when isCheckBillStatus is set.
	 */
	private void checkTargetBillStatus(BillTransSetCheckEntity checkSets, boolean mainTenant) {
		// 1、跳过下游租户
    	if (!mainTenant) return;
    	
		// 2、判断目标单据状态
    	log.info("checkTargetBillStatus.getSrcTargetBills.");
    	List<DynamicObject> bills = Arrays.stream(this.getDataEntities()).map(e-> e.getDataEntity()).collect(Collectors.toList());
    	Set<Long> errSrcIds = BillTransCheckService.getInstance().checkSrcTargetStatus(getEntityKey(), billTransSet.getTenant_login(), bills, true);
    	log.info("checkTargetBillStatus.errSrcIds:{}.", errSrcIds.toString());
    	
    	if (checkSets.isCheckBillStatus() && errSrcIds.size() > 0) {
    		Map<Long, ExtendedDataEntity> srcBillObjs = Arrays.stream(dataEntities).
    				collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), o-> o));

    		for (Long errSrcId : errSrcIds) {
	    		addErrorMessage(srcBillObjs.get(errSrcId),
	    				ResManager.loadKDString("板块存在非暂存状态的目标单据，不能执行当前操作。", "BillTransActionXnyos_3", "bos-ext-tmc", new Object[0]));
        	}    		
    	}
		
	}
	
	
	/**
	 * Returns a map keyed by source bill id and queried with the rule's bill type and login
	 * tenant; the caller reads only its key set.
	 */
	private Map<Long, Long> getBillRelations(BillTransSetEntity billTransSet) {
		// 1、当前单据
		ExtendedDataEntity[] datas = this.getDataEntities();
		// 2、查询单据目标单据是否存在
		List<Long> billIds=Arrays.stream(datas).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
		return BillTransReleationUtil.getSrcTargetBills(billTransSet.getBillType(), billTransSet.getTenant_login(), null, billIds);
		
	}



}
