/*
 * Checks whether one payment bill or agent pay bill may start a change of its payment or receiving
 * information. validate() reads the bill's status, match flag and change status, and loads the
 * org's "cs195" parameter set. It then runs checks for the bill type, reloading the entrust fields
 * from the database. Last, it blocks a new change while one is already in progress. Each failing
 * check adds one error and returns, so a call reports at most one message. isARepayAgt lets a
 * saved agent pay bill through the status check when an upstream agent pay bill has a repaid entry
 * row.
 */
package kd.fi.cas.validator.paymentbill;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ChangeStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单发起付款信息变更校验器
 */
public class PaybillChgValidator extends AbstractValidator{
	private final static Log logger = LogFactory.getLog(PaybillChgValidator.class);
	
	
	@Override
	public void validate() {
		// Nothing was selected, so there is nothing to check.
		if(EmptyUtil.isEmpty (this.dataEntities)) {
			return;
		}
		String operateKey = this.getOperateKey();
		// Selecting several bills throws, which aborts the whole operation instead of flagging
		// each entity.
		if(dataEntities.length > 1) {
			throw new KDBizException(String.format(ResManager.loadKDString("请选择单条数据进行支付信息变更。", "PaymentBillList_10", "fi-cas-formplugin")));//请选择单条数据进行支付信息变更。
		}
		// The entity type name chooses the branch below. A type that is neither a payment bill nor
		// an agent pay bill skips both branches and only gets the in-progress check at the end.
		String entryName = dataEntities[0].getDataEntity().getDataEntityType().getName();

		DynamicObject dataEntity = dataEntities[0].getDataEntity();
		Long id = dataEntity.getLong("id");
		Long orgId = dataEntity.getDynamicObject("org").getLong("id");
		String billstatus = dataEntity.getString("billstatus");
		String matchflag = dataEntity.getString("matchflag");
		String changestatus = dataEntity.getString("changestatus");
		// The set holds the bill status values that this org allows to start a change; billstatus
		// must be one of them.
		Set<String> cs195 = SystemParameterHelper.getParameterComboxs(orgId, "cs195");
		if(SourceBillTypeEnum.PAYBILL.getValue().equals(entryName)) {
			// Only bills whose match flag is NONE or NONEED may change; any other flag counts as
			// matched.
			if(!AutoMatchFlagEnum.NONE.getValue().equals(matchflag) && !AutoMatchFlagEnum.NONEED.getValue().equals(matchflag)) {
				addErrorMessage(dataEntities[0], ResManager.loadKDString("已匹配的单据，不允许发起变更。", "PaymentBillList_50", "fi-cas-formplugin"));//单据不允许支付信息变更
				return;
			}
			if(!cs195.contains(billstatus)) {
		    	this.addErrorMessage(dataEntities[0], ResManager.loadKDString("根据系统参数允许发起变更的单据状态配置，您所选单据的单据状态不允许进行支付信息变更。", "PaymentBillList_11", "fi-cas-formplugin"));
		    	return;
		    }
			// The bill is reloaded by id so the entrust fields are read from the stored record.
			DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle("cas_paybill", "id,billno,entrustorg,applyorg,entrustamt", new QFilter[]{new QFilter("id", "=", id)});
			if(!EmptyUtil.isEmpty(casPayBill)){
				if(!EmptyUtil.isEmpty(casPayBill.get("entrustorg"))) {
					// For an entrusted bill, paypushchg is always refused. Any other operation key
					// is refused only when entrustamt is non-zero, so an entrustamt of 0 passes
					// this check.
					if("paypushchg".equals(operateKey)){
						String msg = ResManager.loadKDString("委托付款上游单据，不允许进行付款信息变更。", "PaybillChgValidator_5", "fi-cas-opplugin");
						addErrorMessage(dataEntities[0], msg);
						return;
					}else if(casPayBill.getBigDecimal("entrustamt").compareTo(BigDecimal.ZERO)!=0){
						String msgFmt = ResManager.loadKDString("单据%s已下推有效的委托付款单，不允许进行收款信息变更。", "PaybillChgValidator_3", "fi-cas-opplugin");
						addErrorMessage(dataEntities[0], String.format(msgFmt, casPayBill.getString("billno")));
						return;
					}
				}
				// A filled applyorg blocks only the receiving-information change (recpushchg).
				if(!EmptyUtil.isEmpty(casPayBill.get("applyorg"))&&"recpushchg".equals(operateKey)){
					addErrorMessage(dataEntities[0], ResManager.loadKDString("委托付款的付款处理单，不允许变更收款信息。", "PaybillChgValidator_1", "fi-cas-opplugin"));
					return;
				}
			}
		}
		if(SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(entryName)) {
			// A status outside cs195 still passes when isARepayAgt finds a saved bill re-paid from
			// a failed one.
			if(!cs195.contains(billstatus)&&!isARepayAgt(dataEntity)){
		    	addErrorMessage(dataEntities[0], ResManager.loadKDString("付款信息变更发起失败，失败原因：单据状态不满足发起变更条件。失败重付单据，暂存状态下允许发起变更；非失败重付单据，满足系统参数“允许发起变更的单据状态”的才允许发起变更。"
		    			, "AgentPayBillList_25", "fi-cas-opplugin"));
		    	return;
			}
			// The same entrust rules as the payment bill branch apply here, keyed on delegorg
			// instead of entrustorg.
			DynamicObject agentBill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), SourceBillTypeEnum.AGENTPAYBILL.getValue(),"id,billno,delegorg,applyorg,entrustamt");
			if(EmptyUtil.isNoEmpty (agentBill.get("delegorg"))) {
				if("paypushchg".equals(operateKey)){
					String msgFmt = ResManager.loadKDString("委托付款上游单据，不允许进行付款信息变更。", "PaybillChgValidator_5", "fi-cas-opplugin");
					addErrorMessage(dataEntities[0], msgFmt);
					return;
				}else if(agentBill.getBigDecimal("entrustamt").compareTo(BigDecimal.ZERO)!=0){
					String fmt = ResManager.loadKDString("单据%s已下推有效的委托代发单，不允许进行收款信息变更。", "PaybillChgValidator_4", "fi-cas-opplugin");
					addErrorMessage(dataEntities[0], String.format(fmt, agentBill.getString("billno")));
					return;
				}
			}
			if(!EmptyUtil.isEmpty(agentBill.get("applyorg"))&&"recpushchg".equals(operateKey)){
				addErrorMessage(dataEntities[0], ResManager.loadKDString("委托付款的代发处理单，不允许变更收款信息。", "PaybillChgValidator_2", "fi-cas-opplugin"));
				return;
			}
		}
		// While the bill is in a changing state, the two operation keys are handled differently.
		if(ChangeStatusEnum.CHANGING.getValue().equals(changestatus)) {
			if("recpushchg".equals(operateKey)) {
				// The filter finds change bills for this source type and id that are not yet
				// cash-confirmed (iscashconfirm "0"). If none exist, recpushchg passes even though
				// the bill is changing.
				QFilter qFilter = new QFilter("sourcetype","=",entryName);
				qFilter.and("sourcebillid", "=", id);
				qFilter.and("iscashconfirm", "=", "0");
				
				DynamicObject[] payChgBills = BusinessDataServiceHelper.load("cas_paychgbill", "id,billno,applyuser,iscashconfirm", new QFilter[] {qFilter});
				if(EmptyUtil.isNoEmpty(payChgBills)) {
    				// Only the first matching change bill's number and applicant name go into the
    				// message.
    				String billno = payChgBills[0].getString("billno");
	    			String applyuser = payChgBills[0].getDynamicObject("applyuser").getString("name");
	    			addErrorMessage(dataEntities[0], String.format(ResManager.loadKDString("该单据正在进行收付款信息变更流程中，请等单号【%1$s】：变更人【%2$s】：完成变更后再次发起变更。", "AgentPayBillList_24", "fi-cas-formplugin"), billno, applyuser));
    				return;	    				
    			}
			}else if("paypushchg".equals(operateKey)) {
				addErrorMessage(dataEntities[0], String.format(ResManager.loadKDString("该单据正在变更支付信息流程中，无法再次变更。", "PayBillIsChangingValidator_0", "fi-cas-opplugin")));
				return;
			}
			
		}
	}
	
	/**
	 * Returns true only when the bill is in SAVE status and at least one of its upstream
	 * cas_agentpaybill bills has an entry row with e_isrepaid set. The loop returns on the first
	 * such row, so not every upstream bill is loaded into the check.
	 */
	private boolean isARepayAgt(DynamicObject agtbillDO){
	    if(!BillStatusEnum.SAVE.getValue().equals(agtbillDO.getString("billstatus")))
	        return false;
        Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(agtbillDO.getLong("id"), 
                "cas_agentpaybill", "cas_agentpaybill");
        if(EmptyUtil.isEmpty (setLongs)) {
        	return false;
		}
        DynamicObject[] srcAgentPayBills = BusinessDataServiceHelper.load(setLongs.toArray(), MetadataServiceHelper.getDataEntityType("cas_agentpaybill"));
        for(DynamicObject srcAgtABill : srcAgentPayBills){
            DynamicObjectCollection entry = srcAgtABill.getDynamicObjectCollection("entry");
            if(entry.stream().anyMatch(e->e.getBoolean("e_isrepaid")))
                return true;
        }
	    return false;
	}

}
