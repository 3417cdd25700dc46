package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the property-name lists the agent payment bill loads before its sufficiency checks. Every
 * call builds a new list, so a caller may change it without affecting other callers.
 */
public class FilledRegisterAgentHelper {

    /**
     * 代发付款单充分性校验-提交
     */
    public static List<String> paySubmitOnPreparePropertys(){
        // 16 is only the starting capacity. The list grows past it, and about eighty names are
        // added here.
        List<String> lst =new ArrayList<String>(16);
        // Names are added exactly as written and in this order, repeats included. "org",
        // "e_amount" and "e_encryptamount" each appear more than once in this list.
        lst.add("billstatus");//单据状态
        lst.add("org");//收款单位
        lst.add("bizdate");//业务日期
        lst.add("payeracctbank");//付款账户
        lst.add("currency");//原币
        lst.add("basecurrency");//基本币别
        lst.add("payamount");//原币金额
        lst.add("localamt");//本位币金额
        lst.add("exchangerate");//汇率
        lst.add("expectdealtime");//预计处理时间
        lst.add("settletype");//结算方式
        lst.add("count");//笔数
        lst.add("billtype");//单据类型
        lst.add("org");//收款单位
        lst.add("sourcebillnumber");//POS单号
        lst.add("accountcash");//现金账号，主要现金代发使用
        lst.add("openorg");//开户组织
        lst.add("modifier");//修改人
        lst.add("ispersonpay");//个人费用
        lst.add("payeetype");//收款人类型
        lst.add("e_encryptamount");//实发金额
        lst.add("e_amount");//实发金额
        lst.add("paymentterm");//期限
        //以下字段用来对接外围字段
        lst.add("paymentfps");//FPS渠道
        lst.add("paymentareacode");//地域码
        lst.add("informrecemail");//通知邮箱
        lst.add("inforpayment");//省市区
        lst.add("payeename");//收款单位名称
        lst.add("payeeacctbank");//收款账号
        lst.add("payeebankname");//收款银行名称
        lst.add("e_amount");//实发金额
        lst.add("e_encryptamount");//加密后金额
        lst.add("payeebanknumber");//收款银行行号
        lst.add("e_localamt");//本位币金额
        lst.add("e_encryptlocalamt");//加密本位币金额
        lst.add("sourcebillid");//源单id
        lst.add("isencryption");//是否加密
        lst.add("e_encryptamount");//现金代发实发金额
        lst.add("e_amount");//现金代发实发金额
        lst.add("paymentchannel");//支付渠道
        //差额支付
        lst.add("isdiffcur");//是否先垫付后退款
        lst.add("dpcurrency");//币别
        lst.add("dpexchangerate");//汇率
        lst.add("dpamt");//付款金额含费用
        lst.add("dplocalamt");//本位币付款金额含费用
        lst.add("lossamt");//汇兑损益
        lst.add("agreedrate");//协议汇率
        //跨境汇款
        lst.add("iscrosspay");//是否跨境业务
        lst.add("contractno");//合同号
        lst.add("crosstrantype");//进出口
        lst.add("paycountry");//付款地区
        lst.add("reccountry");//收款地区
        lst.add("payerbank");//付款银行
        lst.add("recswiftcode");//收款行swift
        lst.add("paymenttype");//付款类型
        lst.add("description");//用途
        lst.add("delegorg");//代缴组织
        lst.add("feepayer");//手续费由谁支付
        lst.add("feeactbank");//手续费账户银行
        lst.add("feecurrency");//手续费币别
        lst.add("fee");//手续费
        lst.add("actpayamount");//实际付款金额
        lst.add("payquotation");//支付报价
        lst.add("dppayquotation");//垫付支付报价
        lst.add("agreedquotation");//协议报价
        lst.add("basecurrency");//基本币别
        lst.add("e_dpamt");//垫付金额
        lst.add("e_dplocalamt");//本位币垫付金额
        //匹配相关字段
        lst.add("matchflag");//匹配标志
        // These match names have no inline notes. They are kept in step with the save list below,
        // which adds the same six names.
        lst.add("matchamount");
        lst.add("unmatchamount");
        lst.add("entrymatchamount");
        lst.add("entryunmatchamount");
        lst.add("entrymatchflag");
        return lst;
    }

    /**
     * 代发付款单事前充分性检查-保存
     */
    public static List<String> paySaveOnPreparePropertys() {
        // The save list shares the quote, currency and match fields with the submit list. It also
        // adds refund totals and entry-level paths.
        List<String> selectors = new ArrayList<String>(16);
        selectors.add("billstatus");//单据状态
        selectors.add("e_amount");//实发金额*
        selectors.add("e_encryptamount");//实发金额*
        selectors.add("e_localamt");//本位币金额
        selectors.add("e_encryptlocalamt");//本位币金额
        selectors.add("count");//笔数*
        selectors.add("billtype");//单据类型
        selectors.add("sourcebillnumber");//来源单据编号
        selectors.add("org");//收款单位
        selectors.add("delegorg");//代缴组织
        selectors.add("ispersonpay");//个人费用
        selectors.add("payeetype");//收款人类型*
        selectors.add("payeeacctbank");//收款单位账户名称
        selectors.add("billno");//单据编号
        selectors.add("payeename");//收款单位名称
        selectors.add("payee");//收款单位
        selectors.add("settletype");//结算方式*
        selectors.add("payeracctbank");//付款账户*
        // 实体关联字段
        selectors.add("payquotation");//支付报价
        selectors.add("dppayquotation");//垫付支付报价
        selectors.add("agreedquotation");//协议报价
        selectors.add("basecurrency");//基本币别
        selectors.add("e_dpamt");//垫付金额
        selectors.add("e_dplocalamt");//本位币垫付金额
        //匹配相关字段
        selectors.add("matchflag");//匹配标志
        selectors.add("matchamount");
        selectors.add("unmatchamount");
        selectors.add("entrymatchamount");
        selectors.add("entryunmatchamount");
        selectors.add("entrymatchflag");
        //指定关联源单类型、原币金额、冲销信息
        selectors.add("sourcebilltype");
        selectors.add("entry.e_encryptamount");//原币金额
        selectors.add("entry.e_refundamt");//累计退款金额
        selectors.add("entry.e_remainrefundamt");//剩余退款金额
        selectors.add("totalrefundedamt");//已退金额
        selectors.add("totalremainrefundamt");//剩余退款金额
        selectors.add("localrefundedamt");//已退本位币
        selectors.add("localremainrefundamt");//剩余退款本位币
        // "payquotation" was already added above, so this list holds it twice.
        selectors.add("payquotation");//支付报价
        selectors.add("exchangerate");//汇率
        selectors.add("payeebank");//收款银行
        selectors.add("recprovince");//省
        selectors.add("reccity");//市
        selectors.add("iscrosspay");//跨境业务
        selectors.add("entry.seq");//指定关联源单分录序号

        return selectors;
    }


    /**
     * 代发付款单提交充分性检查-提交
     */
    public static List<String> beforeSubmitOnPreparePropertys(){
        // This is close to the first submit list but leaves out the quote, advance-amount and
        // match fields. It adds "mobile" and "recemail" at the end, so a change to one list does
        // not carry over to the other.
        List<String> lst =new ArrayList<String>(16);
        lst.add("billstatus");//单据状态
        lst.add("org");//收款单位
        lst.add("bizdate");//业务日期
        lst.add("payeracctbank");//付款账户
        lst.add("currency");//原币
        lst.add("basecurrency");//基本币别
        lst.add("payamount");//原币金额
        lst.add("localamt");//本位币金额
        lst.add("exchangerate");//汇率
        lst.add("expectdealtime");//预计处理时间
        lst.add("settletype");//结算方式
        lst.add("count");//笔数
        lst.add("billtype");//单据类型
        lst.add("org");//收款单位
        lst.add("sourcebillnumber");//POS单号
        lst.add("accountcash");//现金账号，主要现金代发使用
        lst.add("openorg");//开户组织
        lst.add("modifier");//修改人
        lst.add("ispersonpay");//个人费用
        lst.add("payeetype");//收款人类型
        lst.add("payeename");//收款人
        lst.add("payeeacctbank");//收款账号
        lst.add("payeebankname");//收款银行名称
        lst.add("e_amount");//实发金额
        lst.add("e_encryptamount");//加密后金额
        lst.add("payeebanknumber");//收款银行行号
        lst.add("e_localamt");//本位币金额
        lst.add("e_encryptlocalamt");//本位币金额
        lst.add("sourcebillid");//源单id
        lst.add("isencryption");//是否加密
        // This repeats the "e_encryptamount" and "e_amount" pair added a few lines above.
        lst.add("e_encryptamount");//现金代发实发金额
        lst.add("e_amount");//现金代发实发金额
        //以下字段用来对接外围字段
        lst.add("paymentterm");//期限
        lst.add("paymentfps");//FPS渠道
        lst.add("paymentareacode");//地域码
        lst.add("informrecemail");//通知邮箱
        lst.add("inforpayment");//省市区
        lst.add("paymentchannel");//支付渠道
        //差额支付
        lst.add("isdiffcur");//是否先垫付后退款
        lst.add("dpcurrency");//币别
        lst.add("dpexchangerate");//汇率
        lst.add("dpamt");//付款金额含费用
        lst.add("dplocalamt");//本位币付款金额含费用
        lst.add("lossamt");//汇兑损益
        lst.add("agreedrate");//协议汇率
        //跨境汇款
        lst.add("iscrosspay");//是否跨境业务
        lst.add("contractno");//合同号
        lst.add("crosstrantype");//进出口
        lst.add("paycountry");//付款地区
        lst.add("reccountry");//收款地区
        lst.add("payerbank");//付款银行
        lst.add("recswiftcode");//收款行swift
        lst.add("paymenttype");//付款类型
        lst.add("description");//用途
        lst.add("delegorg");//代缴组织
        lst.add("feepayer");//手续费由谁支付
        lst.add("feeactbank");//手续费账户银行
        lst.add("feecurrency");//手续费币别
        lst.add("mobile");//收款人-电话号码
        lst.add("recemail");//收款人-邮件
        return lst;
    }
}
