/*
 * Supplies the error codes for agent pay bills. Each method builds a fresh ErrorCode through
 * ErrorCodeUtils.create, so the code reads "fi.cas." plus the given name. Its message comes from
 * ResManager.loadKDString under an AgentPayErrorCode_ resource key in the fi-cas-business module.
 * The status messages follow the bill's order of states: only a draft may be submitted, only a
 * submitted bill may be withdrawn or audited, only an audited bill may be paid or sent to
 * bank-enterprise, and only a paid bill may have its payment cancelled. Because the class extends
 * BillErrorCode, the shared bill codes are on the same instance.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * All methods are instance methods that return a new ErrorCode on each call, so callers need an
 * instance and nothing is cached between calls.
 */
public class AgentPayErrorCode extends BillErrorCode {
    public ErrorCode STATUS_CANNOT_SUBMIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_SUBMIT", ResManager.loadKDString("单据必须处于暂存状态才能提交。", "AgentPayErrorCode_0", "fi-cas-business", new Object[0]));
    }

    public ErrorCode STATUS_CANNOT_UNSUBMIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_UNSUBMIT", ResManager.loadKDString("单据只有在已提交状态下才可撤销。", "AgentPayErrorCode_1", "fi-cas-business", new Object[0]));
    }

    public ErrorCode STATUS_CANNOT_AUDIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_AUDIT", ResManager.loadKDString("单据必须处于已提交状态才能进行审核。", "AgentPayErrorCode_2", "fi-cas-business", new Object[0]));
    }

    public ErrorCode STATUS_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("STATUS_CANNOT_COMMITBE", ResManager.loadKDString("只有已审核的单据才能提交给银企。", "AgentPayErrorCode_5", "fi-cas-business", new Object[0]));
    }

    public ErrorCode STATUS_CANNOT_PAY() {
        return ErrorCodeUtils.create("STATUS_CANNOT_PAY", ResManager.loadKDString("单据必须处于已审核状态才可付款。", "AgentPayErrorCode_6", "fi-cas-business", new Object[0]));
    }

    public ErrorCode STATUS_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("STATUS_CANNOT_CANCELPAY", ResManager.loadKDString("单据必须处于已付款状态才能取消付款。", "AgentPayErrorCode_7", "fi-cas-business", new Object[0]));
    }
    
    public ErrorCode EXCHANGERATE_MUST_MORETHRANZERO() {
    	return ErrorCodeUtils.create("EXCHANGERATE_MUST_MORETHRANZERO", ResManager.loadKDString("汇率应为正数。", "AgentPayErrorCode_12", "fi-cas-business", new Object[0]));
    }
    
    public ErrorCode AMOUNT_MUST_MORETHANZERO() {
        return ErrorCodeUtils.create("AMOUNT_MUST_MORETHANZERO", ResManager.loadKDString("付款金额必须大于0。", "AgentPayErrorCode_15", "fi-cas-business", new Object[0]));
    }

    /**
     * The code produced is fi.cas.SETTLETYEP_CANNOT_EMPTY, which differs from the method name, so
     * a caller that matches on the code string must use that value.
     */
    public ErrorCode EMPTYSETTLETYEP_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("SETTLETYEP_CANNOT_EMPTY", ResManager.loadKDString("结算方式不能为空。", "AgentPayErrorCode_19", "fi-cas-business", new Object[0]));
    }

    public ErrorCode SETTLETYEP_MUSTSUPPORT_PAYTHROUGHBE() {
        return ErrorCodeUtils.create("SETTLETYEP_MUSTSUPPORT_PAYTHROUGHBE", ResManager.loadKDString("本单选择的支付渠道不支持提交银企付款。", "AgentPayErrorCode_20", "fi-cas-business", new Object[0]));
    }

    /**
     * This message and the three below each carry a %s for the entry row number. The message is
     * loaded with an empty argument array, so the caller fills in the row before showing it.
     */
    public ErrorCode EMPTYBANKNUM_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("EMPTYBANKNUM_CANNOT_COMMITBE", ResManager.loadKDString("第%s行分录收款行行号为空，不能提交银企。", "AgentPayErrorCode_22", "fi-cas-business", new Object[0]));
    }

    public ErrorCode EMPTYPROVINCE_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("EMPTYPROVINCE_CANNOT_COMMITBE", ResManager.loadKDString("第%s行分录收款方省为空，不能提交银企。", "AgentPayErrorCode_23", "fi-cas-business", new Object[0]));
    }

    public ErrorCode EMPTYCITY_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("EMPTYCITY_CANNOT_COMMITBE", ResManager.loadKDString("第%s行分录收款方市县为空，不能提交银企。", "AgentPayErrorCode_24", "fi-cas-business", new Object[0]));
    }

    public ErrorCode EMPTYREMARK_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("EMPTYREMARK_CANNOT_COMMITBE", ResManager.loadKDString("第“%s“行分录转账附言为空，不能提交银企。", "AgentPayErrorCode_25", "fi-cas-business", new Object[0]));
    }

    public ErrorCode HASCOMMITBE_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("HASCOMMITBE_CANNOT_CANCELPAY", ResManager.loadKDString("已提交银企的单据无法取消付款。", "AgentPayErrorCode_27", "fi-cas-business", new Object[0]));
    }

    public ErrorCode DELEG_AGENTPAY() {
        return ErrorCodeUtils.create("DELEG_AGENTPAY", ResManager.loadKDString("已委托其他组织付款，由受理方完成付款。", "AgentPayErrorCode_31", "fi-cas-business", new Object[0]));
    }

    public ErrorCode DELEG_AGENTCANCELPAY() {
        return ErrorCodeUtils.create("DELEG_AGENTCANCELPAY", ResManager.loadKDString("已委托其他组织付款，由受理方取消付款。", "AgentPayErrorCode_32", "fi-cas-business", new Object[0]));
    }

    /**
     * The message holds three numbered placeholders and one plain %s, and none of them is filled
     * here, so the caller supplies every value when formatting the message.
     */
    public ErrorCode DELEG_AGENTTAGCANCELPAY() {
        return ErrorCodeUtils.create("DELEG_AGENTTAGCANCELPAY", ResManager.loadKDString("%1$s代发单生成了%2$s的%3$s其他应收单，目前不是暂存状态，不能删除，请先反向操作%s其他应收单，再取消付款。", "AgentPayErrorCode_33", "fi-cas-business", new Object[0]));
    }

    public ErrorCode REFUND_AGENTCANCELPAY() {
        return ErrorCodeUtils.create("REFUND_AGENTCANCELPAY", ResManager.loadKDString("已经退款或退票的单据不能取消付款。", "AgentPayErrorCode_35", "fi-cas-business", new Object[0]));
    }

    /**
     * 不允许录入当前期间之前的代发单
     */
    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        // Only the code and message are built here. The comparison of the business date against
        // the current period is made wherever this code is raised.
        return ErrorCodeUtils.create("BIZDATE_BEFORE_CURRENTPERIOD", ResManager.loadKDString("不允许录入当前期间之前的代发单。", "AgentPayErrorCode_37", "fi-cas-business", new Object[0]));
    }


}
