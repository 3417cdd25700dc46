/*
 * Supplies the error codes raised by payment-bill checks. Each method builds a new ErrorCode on
 * every call. It pairs a fixed code string with a message that ResManager.loadKDString looks up
 * under a resource key in the fi-cas-business project, with the inline text given alongside that
 * key. The methods are instance methods that share no state, so any instance gives the same
 * results. Most code strings match their method names, but not all, so callers that compare codes
 * should read the string passed to create rather than the method name.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.sdk.annotation.SdkDeprecated;

/**
 * STATUS_CANNOT_SUBMIT, STATUS_CANNOT_AUDIT, STATUS_CANNOT_UNAUDIT, STATUS_CANNOT_DELETE and
 * BIZDATE_BEFORE_CURRENTPERIOD use the same code strings as the like-named methods of
 * ReceivErrorCode. They differ only in resource key and text, so a code string alone does not show
 * which bill type raised it.
 */
public class PaymentErrorCode extends BillErrorCode {

    /**不允许录入当前期间之前的付款单*/
    public  ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        // The empty Object array passed to loadKDString means no arguments are substituted here,
        // so the message returns exactly as loaded for key PaymentErrorCode_0.
        return ErrorCodeUtils.create("BIZDATE_BEFORE_CURRENTPERIOD", ResManager.loadKDString("不允许录入当前期间之前的付款单。","PaymentErrorCode_0", "fi-cas-business", new Object[0]));
    }
    /**付款单为非暂存状态，无法提交*/
    public  ErrorCode STATUS_CANNOT_SUBMIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_SUBMIT", ResManager.loadKDString("单据必须处于暂存状态才能提交。","PaymentErrorCode_3", "fi-cas-business", new Object[0]));
    }
    /**付款方账户已冻结，无法提交付款。*/
    public  ErrorCode ACCOUNT_CANNOT_SUBMIT() {
        // Frozen and closed payer accounts get separate codes, so a caller can tell the two
        // refusals apart: ACCOUNT_CANNOT_SUBMIT here and the closed-account code below.
        return ErrorCodeUtils.create("ACCOUNT_CANNOT_SUBMIT", ResManager.loadKDString("付款方账户处于冻结状态，无法提交付款。","PaymentErrorCode_50", "fi-cas-business", new Object[0]));
    }
    /**付款方账户已销户，无法提交付款。*/
    public  ErrorCode ACCOUNT_CLOSED_SUBMIT() {
        // The code string is ACCOUNT_CLOSED, not the method name, so anything matching on codes
        // must look for ACCOUNT_CLOSED when a payer account has been closed.
        return ErrorCodeUtils.create("ACCOUNT_CLOSED", ResManager.loadKDString("付款方账户已销户，无法提交付款。","PaymentErrorCode_51", "fi-cas-business", new Object[0]));
    }
    /**付款单为非暂存，无法删除*/
    public  ErrorCode STATUS_CANNOT_DELETE() {
        return ErrorCodeUtils.create("STATUS_CANNOT_DELETE", ResManager.loadKDString("单据必须处于暂存状态才可删除。","PaymentErrorCode_7", "fi-cas-business", new Object[0]));
    }
    /**付款单由收款单生成，不能删掉*/
    public  ErrorCode HASSRCBILL_CANNOT_DELETE() {
        return ErrorCodeUtils.create("HASSRCBILL_CANNOT_DELETE", ResManager.loadKDString("由收款单生成的付款单，不能删除。","PaymentErrorCode_8", "fi-cas-business", new Object[0]));
    }
    /**付款单不是已提交状态，无法审核*/
    public  ErrorCode STATUS_CANNOT_AUDIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_AUDIT", ResManager.loadKDString("单据必须处于已提交状态才能进行审核。","PaymentErrorCode_9", "fi-cas-business", new Object[0]));
    }
    /**付款单不是已审核状态*/
    public  ErrorCode STATUS_CANNOT_UNAUDIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_UNAUDIT", ResManager.loadKDString("单据必须处于已审核状态，才能进行反审核。","PaymentErrorCode_10", "fi-cas-business", new Object[0]));
    }

    /**付款单不是已审核状态，无法付款*/
    public  ErrorCode STATUS_CANNOT_PAY() {
        return ErrorCodeUtils.create("STATUS_CANNOT_PAY", ResManager.loadKDString("单据必须处于已审核状态才可付款。","PaymentErrorCode_11", "fi-cas-business", new Object[0]));
    }

    /**付款单不是已付款状态，无法取消付款*/
    public  ErrorCode STATUS_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("STATUS_CANNOT_CANCELPAY", ResManager.loadKDString("单据必须处于已付款状态才能取消付款。","PaymentErrorCode_12", "fi-cas-business", new Object[0]));
    }
    /**提交银企的，不能取消付款*/
    public  ErrorCode COMMITBE_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("COMMITBE_CANNOT_CANCELPAY", ResManager.loadKDString("提交银企的，不能取消付款。","PaymentErrorCode_14", "fi-cas-business", new Object[0]));
    }
    /**下游已收款的单据不能取消付款*/
    public  ErrorCode DESTBILL_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("DESTBILL_CANNOT_CANCELPAY", ResManager.loadKDString("下游已收款的单据不能取消付款。","PaymentErrorCode_15", "fi-cas-business", new Object[0]));
    }
    /**付款单不是已审核状态，无法提交银企*/
    @SdkDeprecated
    public  ErrorCode STATUS_CANNOT_COMMITBE() {
        // This is one of six methods here marked @SdkDeprecated, all refusals to commit to the
        // bank-enterprise channel. It still builds its code exactly as the unmarked methods do.
        return ErrorCodeUtils.create("STATUS_CANNOT_COMMITBE", ResManager.loadKDString("只有已审核的单据才能提交银企。","PaymentErrorCode_16", "fi-cas-business", new Object[0]));
    }
    /**付款单金额是负数无法付款*/
    @SdkDeprecated
    public  ErrorCode MINUS_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("MINUS_CANNOT_COMMITBE", ResManager.loadKDString("付款金额应大于0。","PaymentErrorCode_17", "fi-cas-business", new Object[0]));
    }
    /**由交易明细生成的付款单，不能提交银企。*/
    @SdkDeprecated
    public  ErrorCode TRANSDETAILGEN_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("TRANSDETAILGEN_CANNOT_COMMITBE", ResManager.loadKDString("由交易明细生成的付款单，不能提交银企。","PaymentErrorCode_18", "fi-cas-business", new Object[0]));
    }
    /**由收款单生成的付款单，不能提交银企。*/
    @SdkDeprecated
    public  ErrorCode HASSRCBILL_CANNOT_COMMITBE() {
        // HASSRCBILL_CANNOT_DELETE above uses the same source-bill condition, but it has its own
        // code string and resource key, so deleting and committing are reported separately.
        return ErrorCodeUtils.create("HASSRCBILL_CANNOT_COMMITBE", ResManager.loadKDString("由收款单生成的付款单，不能提交银企。","PaymentErrorCode_24", "fi-cas-business", new Object[0]));
    }
    /**由委托付款单生成的付款单不能直接删除，由委托付款单取消委托付款删除*/
    public  ErrorCode WTRCBILL_CANNOT_DELETE() {
        return ErrorCodeUtils.create("WTRCBILL_CANNOT_DELETE", ResManager.loadKDString("由委托付款单生成的付款单不能直接删除，由委托付款单取消委托付款删除。","PaymentErrorCode_26", "fi-cas-business", new Object[0]));
    }
    /**委托付款单已生成凭证，代付款的付款单无法取消付款*/
    public  ErrorCode VRRCBILL_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("VRRCBILL_CANNOT_CANCELPAY", ResManager.loadKDString("委托付款单已生成凭证，代付款的付款单不能取消付款。","PaymentErrorCode_27", "fi-cas-business", new Object[0]));
    }
    /**付款单生成的其他应收单不是暂存状态，不能删除，需先反向操作其他应收单。**/
    public  ErrorCode ARBILL() {
        // The loaded text keeps four positional placeholders, %1$s to %4$s, unfilled, because an
        // empty argument array is passed. For payment bill P1 whose receivable is R1, formatting
        // with P1, the owner name, R1 and R1 fills them. The receivable number is needed twice,
        // for %3$s and %4$s.
        return ErrorCodeUtils.create("ARBILL", ResManager.loadKDString("付款单（编号：%1$s）生成了%2$s的其他应收单（编号：%3$s），目前不是暂存状态，不能删除，请先反向操作其他应收单（编号：%4$s），再取消付款。","PaymentErrorCode_28", "fi-cas-business", new Object[0]));
    }

    /**已委托其他组织付款，由受理方完成付款。*/
    public  ErrorCode WT_NOT_PAY() {
        return ErrorCodeUtils.create("WT_NOT_PAY", ResManager.loadKDString("已委托其他组织付款，由受理方完成付款。","PaymentErrorCode_30", "fi-cas-business", new Object[0]));
    }
    /**已委托其他组织付款，由受理方取消付款。*/
    public  ErrorCode WT_NOT_CANCELPAY() {
        return ErrorCodeUtils.create("WT_NOT_CANCELPAY", ResManager.loadKDString("已委托其他组织付款，由受理方取消付款。","PaymentErrorCode_31", "fi-cas-business", new Object[0]));
    }
    /**已委托其他组织付款，由受理方完成提交银企。*/
    @SdkDeprecated
    public  ErrorCode WT_NOT_BEICOMMIT() {
        // This uses the same resource key, PaymentErrorCode_30, and the same text as WT_NOT_PAY,
        // so users see an identical message. Only the code string WT_NOT_BEICOMMIT tells the two
        // apart.
        return ErrorCodeUtils.create("WT_NOT_BEICOMMIT", ResManager.loadKDString("已委托其他组织付款，由受理方完成付款。","PaymentErrorCode_30", "fi-cas-business", new Object[0]));
    }

    /**付款单据存在关联单据，无法取消付款*/
    public  ErrorCode CDM_CANNO_CANCEL() {
        return ErrorCodeUtils.create("CDM_CANNO_CANCEL", ResManager.loadKDString("付款单据存在关联单据，无法取消付款。","PaymentErrorCode_36", "fi-cas-business", new Object[0]));
    }
    /**结算方式类型为承兑汇票、支票或本票的付款单不支持提交银企。*/
    @SdkDeprecated
    public  ErrorCode CDM_CANNO_COMMITBE() {
        // This is the last of the @SdkDeprecated commit-to-bank codes. ISMATCH_CANNOT_COMMITBE and
        // WRITEOFF_CANNOT_COMMITBE below also refuse a bank commit but carry no such mark.
        return ErrorCodeUtils.create("CDM_CANNO_COMMITBE", ResManager.loadKDString("结算方式类型为承兑汇票、支票或本票的付款单不支持提交银企。","PaymentErrorCode_44", "fi-cas-business", new Object[0]));
    }
    /**付款单进行背书的业务处理单处于非暂存状态，无法取消付款*/
    public  ErrorCode CDM_CANNO_CANCELDRAFT() {
        return ErrorCodeUtils.create("CDM_CANNO_CANCELDRAFT", ResManager.loadKDString("付款单进行背书的业务处理单处于非暂存状态，无法取消付款。","PaymentErrorCode_39", "fi-cas-business", new Object[0]));
    }
    /**当前供应商为付款冻结状态，不允许支付。*/
    public  ErrorCode CANOTDOTHISOP_WHENSUPPLIERFREEZE() {
        return ErrorCodeUtils.create("CANOTDOTHISOP_WHENSUPPLIERFREEZE", ResManager.loadKDString("当前供应商为付款冻结状态，不允许支付。","PaymentErrorCode_54", "fi-cas-business", new Object[0]));
    }
    /**收款人必填*/
    public  ErrorCode PAYEE_NOTNULL_COUNTER() {
        return ErrorCodeUtils.create("PAYEE_NOTNULL_COUNTER", ResManager.loadKDString("收款人必填。","PaymentErrorCode_41", "fi-cas-business", new Object[0]));
    }

    /**付款单和交易明细已匹配，无法提交至银企。**/
    public  ErrorCode ISMATCH_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("ISMATCH_CANNOT_COMMITBE", ResManager.loadKDString("付款单和交易明细已匹配，无法提交至银企。","PaymentErrorCode_45", "fi-cas-business", new Object[0]));
    }
    
    /**由流水核销生成的付款单，不能提交银企。*/
    public  ErrorCode WRITEOFF_CANNOT_COMMITBE(){
        // The key PaymentErrorCode_55 is higher than any other key in this class, and the message
        // needs no arguments.
        return ErrorCodeUtils.create("WRITEOFF_CANNOT_COMMITBE", ResManager.loadKDString("由流水核销生成的付款单，不能提交银企。","PaymentErrorCode_55","fi-cas-business", new Object[0]));
    } 
}
