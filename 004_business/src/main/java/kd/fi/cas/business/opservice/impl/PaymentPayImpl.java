/*
 * Validates a payment bill before it is confirmed as paid; getSelector takes its field list from
 * FilledRegisterHelper. validate runs a fixed sequence of checks and throws KDBizException at the
 * first failure. It checks audited status, a linkage payment with an inner account, the
 * bank-enterprise channel, entrusted bills, initialization and receivable push rules. It then
 * checks draft selection, a closed payer account, an unfinished voucher reversal, header-to-entry
 * amount agreement and write-back. The draft step reads the inherited param to tell the
 * draft-selection flow apart from batch confirmation.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.arap.ArApHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.FilledRegisterHelper;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款单确认付款实现类
 *
 */
public class PaymentPayImpl extends AbstractOpService {
    @Override
    public List<String> getSelector() {
        return FilledRegisterHelper.paymentPayPropertys();
    }


    @Override
    @SdkDeprecated
    public void validate(DynamicObject info) throws KDException {

        // 校验2:业务状态为'审核'状态的单据可确认付款
        String billStatus = info.getString("billstatus");
        if (!billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            throw new KDBizException(new PaymentErrorCode().STATUS_CANNOT_PAY());
        }

        boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(info);
        DynamicObject innerAccount=info.getDynamicObject("inneraccount");
        // A linkage payment is rejected only when an inner account is also set.
        if(isLinkagePayment&&innerAccount!=null){
            throw new KDBizException(ResManager.loadKDString("与结算中心相关的联动支付，请提交内部结算。","PaymentErrorCode_37","fi-cas-business",new Object[0]));
        }

        /**
         *支付渠道为银企互联且非票据类结算方式时，需提交银企进行付款
         */
        if ("bei".equals(info.getString("paymentchannel"))
                && !(SettleMentTypeEnum.PROMISSORY.getValue().equals(info.getDynamicObject("settletype").get("settlementtype"))
                || SettleMentTypeEnum.CHECK.getValue().equals(info.getDynamicObject("settletype").get("settlementtype"))
                || SettleMentTypeEnum.DRAFT.getValue().equals(info.getDynamicObject("settletype").get("settlementtype"))
                || SettleMentTypeEnum.BUSINESS.getValue().equals(info.getDynamicObject("settletype").get("settlementtype"))
                || SettleMentTypeEnum.BANK.getValue().equals(info.getDynamicObject("settletype").get("settlementtype")))) {
            // For the bei channel with a settlement type outside the five listed types, the bill
            // is stopped only when paymentIdentify also returns true.
            if (PaymentBillPluginHelper.paymentIdentify(info)) {
                throw new KDBizException(ResManager.loadKDString("支付渠道为银企互联，请提交银企进行付款。","PaymentErrorCode_53","fi-cas-business",new Object[0]));
            }
        }

        //委托业务不可操作确认付款
        if(!CasHelper.isEmpty(info.get("entrustorg"))){
            throw new KDBizException(new PaymentErrorCode().WT_NOT_PAY());
        }

        //已初始化才能进行业务处理
        if(!SystemStatusCtrolHelper.isInitEnable(info.getDynamicObject("org").getLong("id"))){
            // The message names the org by its localized name.
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(info.getDynamicObject("org"), "name")));
        }
        //校验是否下推应付单、应收单
        boolean isPushArAp = SystemParameterHelper.getParameterBoolean(info.getDynamicObject("org").getLong("id"), "cs088");
        // The cs088 org parameter turns this check on, and it runs only for bills that have an
        // applyorg and whose source bill type is cas_paybill.
        if(isPushArAp && !CasHelper.isEmpty(info.get("applyorg")) && "cas_paybill".equals(info.get("sourcebilltype"))){
            ArApHelper.checkPushRule("cas_paybill", new String[]{"ar_finarbill"});
        }
        //结算方式为汇票或支票，选择票据后才可进行支付操作
        boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(info.getDynamicObject("org").getLong("id"), "cs122");
        // key comes from the settlement type and feeds the warning lookup below; an empty key
        // turns that warning off.
        String key = DraftHelper.getKey(info.get("settletype"));
        // EmptyUtil guards param before getParams is read, so a missing param falls through to the
        // checks in the else branch.
        if(!EmptyUtil.isEmpty(param) && param.getParams().containsKey("draftbillno") ){
            //选择票据界面流程，不做处理
        }else {
            //结算方式是“票据，且票据不存在”的情况，确认付款时需判断是否选了票据, 1.没选时,直接给提示；2.选了票据，但是实付本位币>票据金额时，给提示，确定后可拆分
            String msg = "";
            // Draft selection is enforced only when cs122 is on, needSelectedDraft holds and param
            // exists; then draftids must be present, and without it the call counts as batch
            // confirmation and is rejected.
            if(selectDraftFlag &&PaymentBillPluginHelper.needSelectedDraft(info) &&param != null ){
                if(param.get("draftids") != null){
                    //走选票据，后续流程不再处理
                    ;
                }else{
                    //批量确认付款调用提示
                    msg = ResManager.loadKDString("结算方式类别为汇票或支票或本票的付款单不支持批量确认付款，请选择单笔数据进行确认付款。", "PaymentErrorCode_49", "fi-cas-business", new Object[0]);
                    throw new KDBizException(msg);
                }
            }else{  //非票据业务，校验是否已存在票据，存在票据的话，报相关提示进行拦截，不存在票据的话直接放行
                //事前就存在结算方式，付款金额>=0时校验
                //预收款退款时结算方式不分析直接不报错，非退款时才做相关判断
                if ( BigDecimal.ZERO.compareTo(info.getBigDecimal("actpayamt")) <= 0 ) {
                    // With a non-negative actpayamt, the DraftHelper warning blocks payment only
                    // when both key and message are non-empty; a negative amount skips this check.
                    msg = DraftHelper.getWarnMesg(info.getLong("id"), key, "cas_paybill");
                    // 如果有提示信息，抛异常，阻止往下运行
                    if (!CasHelper.isEmpty(key) && !CasHelper.isEmpty(msg)){
                        throw new KDBizException(msg);
                    }
                }
            }
        }

        DynamicObject accountBank = info.getDynamicObject("payeracctbank");//付款账号
        // The account number is inserted into the localized closed-account message.
        if(null!= accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))){
            throw new KDBizException(String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。",
                    "PaymentErrorCode_47", "fi-cas-business", new Object[0]),accountBank.getString("number")));
        }
        // 凭证冲销未完成时不可确认付款
        if(VoucherBookHelper.checkVoucherNotSubmit(info.getPkValue(), "cas_paybill")){
            throw new KDBizException(ResManager.loadKDString("凭证冲销未完成，无法确认付款。", "PaymentPayImpl_10", "fi-cas-business",
                    new Object[0]));
        }
        // The bill is reloaded by its primary key, so the amount check reads the loaded values
        // rather than those in info.
        DynamicObject billObject = BusinessDataServiceHelper.loadSingle(info.getPkValue(), info.getDataEntityType().getName());
        //整单实付含税本位=分录实付含税本位总计
        CheckUtils.checkAmtEqualEAmt(billObject,"actpayamt","e_actamt");

        try {
            // Any exception from the write-back validation is rethrown as a KDBizException
            // carrying its stack-trace text.
            WriteBackValidateHelper.writeBackValidate(info, WriteBackOperateEnum.PAYVALIDATE, PaymentDisposeConsumer.class);
        } catch (Exception e) {
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
