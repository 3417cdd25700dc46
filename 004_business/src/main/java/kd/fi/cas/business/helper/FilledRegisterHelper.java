package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.fi.cas.helper.EntityPropertyHelper;

/**
 * Builds the property-name lists the payment and receipt bills load for their checks. Each call
 * returns a new, mutable list.
 */
public class FilledRegisterHelper {

    /**
     * 付款单充分性校验-提交
     */
    public static List<String> paymentPayOnPreparePropertys(){
        // The submit list for the payment bill. It holds header fields, "e_" entry fields, dotted
        // child paths and a few names without notes. Several names, such as "payeetype", "payee",
        // "settletype" and "bizdate", are added twice.
        List<String> list =new ArrayList<String>(16);
        list.add("billno");//单据编号
        list.add("id");//id
        list.add("billstatus");//单据状态
        list.add("bizdate");//业务日期
        list.add("billtype");//单据类型
        list.add("paymenttype");//付款类型
        list.add("payeetype");//收款人类型
        list.add("description");//用途
        list.add("issingle");//是否单流程
        list.add("org");//收款单位
        list.add("payeracctcash");//现金账号
        list.add("payeracctbank");//银行账号
        list.add("payerbank");//付款银行
        list.add("payee");//收款单位
        list.add("payeeformid");//收款人FormId，用于外网判断收款人，内网字段没什么意义
        list.add("payeename");//收款单位名称
        list.add("payeeaccformid");//收款账号FormId，用于外网判断收款人，内网字段没什么意义
        list.add("payeeacctbank");//收款单位账号名称
        list.add("payeebanknum");//收款单位账号
        list.add("payeebank");//收款银行
        list.add("payeebankname");//收款银行名称
        list.add("actpayamt");//原币金额
        list.add("currency");//原币
        list.add("exchangerate");//汇率
        list.add("localamt");//本位币金额
        list.add("settletype");//结算方式
        list.add("settletnumber");//结算号
        list.add("fundflowitem");//资金流向项目
        list.add("usage");//资金用途
        list.add("expectdate");//期望付款日期
        list.add("reccountry");//收款所在国家/地区
        list.add("recprovince");//收款所在省
        list.add("reccity");//收款所在城市
        list.add("recaccbankname");//收款账户开户地
        list.add("recbanknumber");//联行号/清算编码
        list.add("sourcetype");//来源
        list.add("sourcebilltype");//来源单据类型
        list.add("sourcebillid");//源单id
        list.add("cashier");//出纳
        list.add("paydate");//付款时间
        list.add("bankcheckflag");//银企联对账标志
        list.add("bankcheckflag_tag");//银企联对账标记
        list.add("entrance");//付款单入口
        list.add("entrustorg");//收付委托单位
        list.add("applyorg");//申请组织
        list.add("e_actamt");//分录-原币
        list.add("e_localamt");//分录-本币
        list.add("e_fundflowitem");//分录-资金流向项目
        list.add("e_remark");//分录-备注
        // Here the name is spelled "e_payableAmt", while paymentPayPropertys uses "e_payableamt".
        // The two lists therefore differ in letter case.
        list.add("e_payableAmt");//分录-应付金额
        list.add("e_payablelocamt");//分录-应付本位币金额
        list.add("e_discountamt");//分录-折扣原币
        list.add("e_discountlocamt");//分录-折扣本位币
        list.add("e_sourcebillentryid");//分录-源单单据体
        list.add("e_unsettledamt");//分录-未结算金额
        list.add("e_settledamt");//分录-已结算金额
        list.add("e_unsettledlocalamt");//分录-未结算本位币金额
        list.add("e_unlockamt");//分录-可锁汇金额
        list.add("e_material");//分录-物料编码
        list.add("e_expenseitem");//分录-费用项目
        list.add("e_corebillno");//分录-核心源单编号
        list.add("e_corebillentryseq");//分录-核心源单分录行号
        list.add("e_sourcebillid");//分录-源单唯一标识
        list.add("e_corebillid");//分录-核心源单id
        list.add("e_corebillentryid");//分录-核心源单分录id
        list.add("e_corebilltype");//分录-核心源单分录类型
        list.add("conbillid");//分录-源合同单ID
        list.add("conbillentryid");//分录-源合同单分录ID
        list.add("settleorg");//结算中心为草稿专用字段
        list.add("paymentchannel");//支付渠道
        list.add("payeetype");//收款人类型
        list.add("payee");//收款单位
        list.add("isvoucher");//生成凭证
        list.add("isdiffcur");//差额支付
        list.add("dpamt");//垫款支付金额
        list.add("agreedrate");//约定汇率
        list.add("fee");//手续费
        list.add("dpcurrency");//差额币别
        list.add("iscrosspay");//跨境支付
        list.add("dplocalamt");//本位币付款金额含费用
        list.add("dpexchangerate");//实际汇率
        list.add("feecurrency");//手续费币别
        list.add("feeactbank");//手续费出款账号
        list.add("lossamt");//汇兑损益
        list.add("draftbill");//关联草稿单
        list.add("exratetable");//汇率表
        list.add("exratedate");//汇率日期
        list.add("inneraccount");//内部账户
        list.add("acttradedate");//实际交易日期
        list.add("feepayer");//手续费支付方
        list.add("createtime");//创建日期
        list.add("payeeacctcash");//收款单位现金账户
        list.add("openorg");//开户组织
        list.add("totalpayamt");//汇总支付金额
        list.add("payquotation");//支付报价
        list.add("dppayquotation");//垫款支付报价
        list.add("agreedquotation");//约定报价
        list.add("settletype");//结算方式
        // String.join gives "settletype.settlementtype", the settlement-type field reached through
        // the settlement method.
        list.add(String.join(".", "settletype", "settlementtype"));//结算方式.结算类型
        list.add("settletnumber");//结算号
        list.add("singlestream");
        list.add("basecurrency");//本位币
        list.add("paymentidentify");//支付渠道标识
        list.add("feepaydate");//手续费支付时间
        list.add("feepay");//手续费字段用于查询
        // The match amounts are split into pay and receive sides here. The agent helper uses
        // matchamount and unmatchamount instead.
        list.add("matchamountpay");
        list.add("unmatchamountpay");
        list.add("unmatchamountrec");
        list.add("matchamountrec");
        list.add("matchflag");
        //结算成功、付款成功、凭证生成成功必填
        list.add("bizdate");//业务日期
        list.add("bookdate");//记账日期
        list.add("auditdate");//审核日期
        list.add("sourcebilltype");//来源单据类型
        //添加分录字段
        list.add("entry");
        list.add(String.join(".", "entry", "e_sourcebillid"));
        //添加草稿单识款信息
        list.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        list.add(String.join(".", "cas_draftinfo", "transamount"));
        list.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        // This "entry" path sits among the "cas_draftinfo" paths. Its position in the list changes
        // nothing about which object it refers to.
        list.add(String.join(".", "entry", "e_scheid"));
        list.add(String.join(".", "cas_draftinfo", "srcbillindex"));
        list.add(String.join(".", "cas_draftinfo", "paybillcurrency"));
        //冲销相关字段
        list.add("entry.seq");//单据分录号
        list.add("entry.e_dpamt");//付款原币
        list.add("entry.e_paymenttype");//业务类型
        return list;
    }

    /**
     * 收款单提交节点充分性校验-生效
     */
    public static List<String> recBillRecOnPreparePropertys(){
        // The receipt bill's effective-node list. "org", "accountcash" and "e_settleorg" are each
        // added twice.
        List<String> lst =new ArrayList<String>(16);
        lst.add("org");//收款单位
        lst.add("billno");//单据编号
        lst.add("id");//id
        lst.add("biztype");//业务类型
        lst.add("bizdate");//业务日期
        lst.add("billstatus");//单据状态
        lst.add("txt_description");//用途
        lst.add("receivingtype");//收款类型
        lst.add("payertype");//付款人类型
        lst.add("org");//收款单位
        lst.add("accountbank");//收款单位银行账号
        lst.add("accountcash");//收款单位现金账号
        lst.add("payeebank");//收款单位银行
        lst.add("payer");//付款单位
        lst.add("payerformid");//付款人FormId
        lst.add("payeracctbank");//付款单位银行账号
        lst.add("payeraccformid");//付款账号FormId
        lst.add("payername");//付款单位名称
        lst.add("payeracctbanknum");//银行账号
        lst.add("payerbankname");//付款银行名称
        lst.add("f7_payerbank");//付款银行
        lst.add("cashier");//出纳
        lst.add("payeedate");//收款时间
        lst.add("sourcebillid");//源单id
        lst.add("sourcebilltype");//来源类型
        lst.add("isagent");//是否代理收款
        lst.add("isvoucher");//是否凭证
        lst.add("accountcash");//现金账号
        lst.add("actrecamt");//原币金额
        lst.add("currency");//币别
        lst.add("exchangerate");//汇率
        lst.add("localamt");//本位币金额
        lst.add("settletype");//结算方式
        lst.add("settletnumber");//结算号
        lst.add("bankcheckflag");//银企联对账标志
        lst.add("bankcheckflag_tag");//银企联对账标记
        //分录相关
        lst.add("entry");//单据体
        lst.add("e_actamt");//原币金额
        lst.add("e_localamt");//本位币金额
        lst.add("e_fundflowitem");//资金流向项目
        lst.add("e_remark");//备注
        lst.add("realreccompany");//真实往来单位
        lst.add("e_receivableamt");//应收原币
        lst.add("e_sourcebillentryid");//源单单据体id
        lst.add("e_unsettledamt");//未结算金额
        lst.add("e_settledamt");//结算金额
        lst.add("e_material");//物料
        lst.add("e_expenseitem");//费用项目
        lst.add("e_corebillno");//核心源单编号
        lst.add("e_corebillentryseq");//核心源单分录行号
        lst.add("e_sourcebillid");//源单唯一标识
        lst.add("e_settleorg");//结算中心
        lst.add("confirmlogo");//确认标识
        lst.add("sourcetype");//来源
        lst.add("acttradedate");//实际交易日期
        lst.add("createtime");//创建日期
        lst.add("openorg");//开户组织
        lst.add("e_settleorg");//结算中心
        lst.add("e_dividestatus");//分单状态
        lst.add("recorg");//收款人_组织
        lst.add("e_orgsdividebatch");//组织间分单批次号
        lst.add("fee");//手续费
        lst.add("inneraccount");//内部账户
        lst.add("draftbill");//关联草稿单
        lst.add("e_corebillid");//核心源单id
        lst.add("e_corebillentryid");//核心源单分录id
        lst.add("e_receivingtype");//收款类型
        lst.add("conbillid");//源合同单ID
        lst.add("conbillentryid");//源合同单分录ID
        lst.add("conbillentity");//源合同单实体编码
        lst.add("conbillnumber");//合同编号
        lst.add("conbillrownum");//合同行号
        lst.add("hotaccount");
        // Adds the entry property names that EntityPropertyHelper returns for "cas_recbill". They
        // are appended after the fixed names and before "auditdate".
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
        //结算成功、收款成功、凭证生成成功必填
        lst.add("auditdate");//审核日期
        //服务费退款相关字段
        lst.add("refunddetailid");//服务费退款ID
        return lst;
    }

    /**
     * 收款单保存充分性检查
     */
    public static List<String> recSavePropertys() {
        // The receipt save list. It starts with a dotted path that reads the amount precision from
        // the currency.
        List<String> lst = new ArrayList<String>(16);
        lst.add("currency.amtprecision");//币别
        lst.add("sourcetype");//来源
        lst.add("billno");//单据编号
        lst.add("sourcebillnumber");//来源单据编号
        lst.add("sourcebillid");//来源单据id
        lst.add("payer");//付款单位
        lst.add("payername");//付款单位名称
        lst.add("payertype");//付款人类型
        //分摊收款
        lst.add("itempayer");//付款人
        lst.add("itempayertype");//付款人类型
        lst.add("payeracctbanknum");//银行账号
        lst.add("txt_description");//用途
        // This uses mixed case ("e_unlockAmt", "e_lockAmt"). The payment lists use "e_unlockamt".
        lst.add("e_unlockAmt");//可锁汇金额
        lst.add("e_unsettledamt");//未结算金额
        lst.add("e_settledamt");//已结算金额
        lst.add("settletype");//结算方式
        lst.add("payeracctbank");//账号
        lst.add("openorg");//开户组织
        lst.add("e_settleorg");//结算中心
        lst.add("e_dividestatus");//分单状态
        lst.add("recorg");//组织
        lst.add("e_orgsdividebatch");//组织间分单批次号
        lst.add("e_lockAmt");//已锁汇金额
        lst.add("basecurrency");//基本币别
        lst.add("currency");//币种
        lst.add("exchangerate");//汇率
        lst.add("exratedate");//汇率日期
        lst.add("exratetable");//汇率表
        //逾期分析
        lst.add("e_receivableamt");
        lst.add("e_receivablelocamt");
        lst.add("e_discountamt");
        lst.add("e_discountlocamt");
        lst.add("e_actamt");
        lst.add("e_localamt");
        lst.add("actrecamt");
        lst.add("localamt");
        lst.add("e_unsettledlocalamt");
        lst.add("inneraccount");
        // "exchangerate" and "actrecamt" appear earlier in this list as well, so they are present
        // twice.
        lst.add("exchangerate");
        lst.add("paymentterm");
        lst.add("payernumber");
        lst.add("settlestatus");
        lst.add("unsettleamount");
        lst.add("unsettleamountbase");
        lst.add("settleamount");
        lst.add("settleamountbase");
        lst.add("e_settledlocalamt");
        lst.add("relateotherflow");//是否关联其他流程
        //收款登记
        lst.add("org");//收款单位
        //识款匹配属性
        lst.add("matchamountpay");
        lst.add("unmatchamountpay");
        lst.add("actrecamt");
        lst.add("matchamountrec");
        lst.add("unmatchamountrec");
        lst.add("matchflag");
        //生成凭证
        lst.add("bankcheckentity.ebankcheckflag");
        lst.add("e_corebilltype");
        //坏账核销/服务费退款相关
        lst.add("entry");//收款单分录
        lst.add("entry.e_corebilltype");//核心单据类型
        lst.add("transbillid");//坏账转销单id/服务费退款单id
        return lst;
    }


    /**
     * 付款单登记保存未提交充分性校验
     */
    public static List<String> payUnSubmitPropertys(){
        // The list for a payment bill that is saved but not submitted. It is a shorter subset of
        // the submit list and has no dotted paths.
        List<String> lst =new ArrayList<String>(16);
        lst.add("billstatus");//单据状态
        lst.add("bizdate");//业务日期
        lst.add("paymenttype");//付款类型
        lst.add("payeetype");//收款人类型
        lst.add("description");//用途
        lst.add("issingle");//是否单流程
        lst.add("org");//收款单位
        lst.add("payeracctbank");//银行账号
        lst.add("payerbank");//付款银行
        lst.add("payee");//收款单位
        lst.add("payeeformid");//收款人FormId，用于外网判断收款人，内网字段没什么意义
        lst.add("payeename");//收款单位名称
        lst.add("payeeaccformid");//收款账号FormId，用于外网判断收款人，内网字段没什么意义
        lst.add("payeeacctbank");//收款单位账号名称
        lst.add("payeebanknum");//收款单位账号
        lst.add("payeebank");//收款银行
        lst.add("actpayamt");//原币金额
        lst.add("currency");//原币
        lst.add("exchangerate");//汇率
        lst.add("localamt");//本位币金额
        lst.add("settletype");//结算方式
        lst.add("settletnumber");//结算号
        lst.add("fundflowitem");//资金流向项目
        lst.add("usage");//资金用途
        lst.add("expectdate");//期望付款日期
        lst.add("reccountry");//收款所在国家/地区
        lst.add("recprovince");//收款所在省
        lst.add("reccity");//收款所在城市
        lst.add("recaccbankname");//收款账户开户地
        lst.add("recbanknumber");//联行号/清算编码
        lst.add("sourcetype");//来源
        lst.add("entrance");//付款单入口
        lst.add("e_actamt");//分录-原币
        lst.add("e_localamt");//分录-本币
        lst.add("e_fundflowitem");//分录-资金流向项目
        lst.add("e_remark");//分录-备注
        lst.add("e_payableAmt");//分录-应付金额
        lst.add("e_lockAmt");//分录-已锁汇金额
        lst.add("e_unlockAmt");//分录-可锁汇金额
        return lst;
    }

    /**
     * The full payment list without a note of its own. It matches paymentPayOnPreparePropertys up
     * to "feepaydate" but leaves out the match, draft-info, core-bill-id and reversal fields added
     * there.
     */
    public static List<String> paymentPayPropertys(){
        List<String> lst =new ArrayList<String>(16);
        lst.add("billno");//单据编号
        lst.add("id");//id
        lst.add("billstatus");//单据状态
        lst.add("bizdate");//业务日期
        lst.add("billtype");//单据类型
        lst.add("paymenttype");//付款类型
        lst.add("payeetype");//收款人类型
        lst.add("description");//用途
        lst.add("issingle");//是否单流程
        lst.add("org");//收款单位
        lst.add("payeracctcash");//现金账号
        lst.add("payeracctbank");//银行账号
        lst.add("payerbank");//付款银行
        lst.add("payee");//收款单位
        lst.add("payeeformid");//收款人FormId，用于外网判断收款人，内网字段没什么意义
        lst.add("payeename");//收款单位名称
        lst.add("payeeaccformid");//收款账号FormId，用于外网判断收款人，内网字段没什么意义
        lst.add("payeeacctbank");//收款单位账号名称
        lst.add("payeebanknum");//收款单位账号
        lst.add("payeebank");//收款银行
        lst.add("payeebankname");//收款银行名称
        lst.add("actpayamt");//原币金额
        lst.add("currency");//原币
        lst.add("exchangerate");//汇率
        lst.add("localamt");//本位币金额
        lst.add("settletype");//结算方式
        lst.add("settletnumber");//结算号
        lst.add("fundflowitem");//资金流向项目
        lst.add("usage");//资金用途
        lst.add("expectdate");//期望付款日期
        lst.add("reccountry");//收款所在国家/地区
        lst.add("recprovince");//收款所在省
        lst.add("reccity");//收款所在城市
        lst.add("recaccbankname");//收款账户开户地
        lst.add("recbanknumber");//联行号/清算编码
        lst.add("sourcetype");//来源
        lst.add("sourcebilltype");//来源单据类型
        lst.add("sourcebillid");//源单id
        lst.add("cashier");//出纳
        lst.add("paydate");//付款时间
        lst.add("bankcheckflag");//银企联对账标志
        lst.add("bankcheckflag_tag");//银企联对账标记
        lst.add("entrance");//付款单入口
        lst.add("entrustorg");//收付委托单位
        lst.add("applyorg");//申请组织
        lst.add("e_actamt");//分录-原币
        lst.add("e_localamt");//分录-本币
        lst.add("e_fundflowitem");//分录-资金流向项目
        lst.add("e_remark");//分录-备注
        lst.add("e_payableamt");//分录-应付金额
        lst.add("e_payablelocamt");//分录-应付本位币金额
        lst.add("e_discountamt");//分录-折扣原币
        lst.add("e_discountlocamt");//分录-折扣本位币
        lst.add("e_sourcebillentryid");//分录-源单单据体
        lst.add("e_unsettledamt");//分录-未结算金额
        lst.add("e_settledamt");//分录-已结算金额
        lst.add("e_unlockamt");//分录-可锁汇金额
        lst.add("e_material");//分录-物料编码
        lst.add("e_expenseitem");//分录-费用项目
        lst.add("e_corebillno");//分录-核心源单编号
        lst.add("e_corebillentryseq");//分录-核心源单分录行号
        lst.add("e_sourcebillid");//分录-源单唯一标识
        lst.add("paymentchannel");//支付渠道
        lst.add("payeetype");//收款人类型
        lst.add("payee");//收款单位
        lst.add("isvoucher");//生成凭证
        lst.add("isdiffcur");//差额支付
        lst.add("dpamt");//垫款支付金额
        lst.add("agreedrate");//约定汇率
        lst.add("fee");//手续费
        lst.add("dpcurrency");//差额币别
        lst.add("iscrosspay");//跨境支付
        lst.add("dplocalamt");//本位币付款金额含费用
        lst.add("dpexchangerate");//实际汇率
        lst.add("feecurrency");//手续费币别
        lst.add("feeactbank");//手续费出款账号
        lst.add("lossamt");//汇兑损益
        lst.add("draftbill");//关联草稿单
        lst.add("exratetable");//汇率表
        lst.add("exratedate");//汇率日期
        lst.add("inneraccount");//内部账户
        lst.add("acttradedate");//实际交易日期
        lst.add("feepayer");//手续费支付方
        lst.add("createtime");//创建日期
        lst.add("payeeacctcash");//收款单位现金账户
        lst.add("openorg");//开户组织
        lst.add("totalpayamt");//汇总支付金额
        lst.add("payquotation");//支付报价
        lst.add("dppayquotation");//垫款支付报价
        lst.add("agreedquotation");//约定报价
        lst.add("settletype");//结算方式
        lst.add(String.join(".", "settletype", "settlementtype"));//结算方式.结算类型
        lst.add("settletnumber");//结算号
        lst.add("singlestream");
        lst.add("basecurrency");//本位币
        lst.add("paymentidentify");//支付渠道标识
        lst.add("feepaydate");//手续费支付时间
        return lst;
    }

}
