/*
 * String keys for the fields of the cas_agentpaybill entity, so code reads and writes the bill by
 * constant rather than by literal. Header keys come first, either bare or with a HEAD_ prefix.
 * ENTRY_ keys address fields of the row collection named by ENTRY, and many carry an e_ prefix
 * that keeps them apart from header keys, as with fee and e_fee. A constant's name does not always
 * match its value, so stored data must be matched on the value. Two constants are long values; all
 * the rest are strings. The class has no state or behaviour.
 */
package kd.fi.cas.consts;

public class AgentPayBillModel {
    /**
     * Key of the bill entity itself, as opposed to the field keys below.
     */
    public static final String ENTITYNANME = "cas_agentpaybill";
    //基本单据头
    public static final String BILLNO = "billno";
    public static final String BILLSTATUS = "billstatus";
    public static final String BIZDATE = "bizdate";
    public static final String AUDITDATE = "auditdate";
    public static final String DESCRIPTION = "description";

    /**
     * The payer key is the org field itself, so reading PAYER reads the org field rather than a
     * separate payer field.
     */
    public static final String PAYER = "org";
    public static final String PAYERACCTBANK = "payeracctbank";
    public static final String PAYERBANK = "payerbank";
    public static final String CURRENCY = "currency";
    public static final String PAYAMOUNT = "payamount";
    public static final String LOCALAMT = "localamt";
    public static final String SETTLETYPE = "settletype";
    /**
     * SETTLENUMBER and SETTLETNUMBER both hold settletnumber, so either constant addresses the
     * same field.
     */
    public static final String SETTLENUMBER = "settletnumber";
    public static final String EXCHANGERATE = "exchangerate";
    public static final String ACTPAYAMOUNT = "actpayamount";
    public static final String COUNT = "count";
    public static final String ACTCOUNT = "actcount";
    public static final String EXPECTDEALTIME = "expectdealtime";
    public static final String ISCOMMITBE = "iscommitbe";
    public static final String BASECURRENCY = "basecurrency";
    public static final String BANKBALANCE = "bankbalance";
    public static final String BILLTYPE = "billtype";
    public static final String SOURCE = "source";
    public static final String PAYTIME = "paytime";
    public static final String BANKCHECKFLAG = "bankcheckflag";
    /**
     * The value is bankagentpaystatus, which is longer than the constant name, so match stored
     * data on the value.
     */
    public static final String BANKAGENTSTATUS = "bankagentpaystatus";
    public static final String BATCHSEQID = "batchseqid";
    public static final String CASHIER = "cashier";
    /**
     * Header-level match result and flag; the rows keep their own results in e_matchresult and
     * entrymatchflag, so the two levels are stored in different fields.
     */
    public static final String MATCHRESULT = "matchresult";
    public static final String MATCHFLAG = "matchflag";
    public static final String PAYMENT_TYPE = "paymenttype";


    public static final String PAYEE_TYPE = "payeetype";
    public static final String SOURCE_BILL_TYPE = "sourcebilltype";
    public static final String HEAD_BUSINESSTYPE = "businesstype";

    public static final String COMMITBETIME = "commitbetime";
    /**
     * Header flag whose reason text has a key of its own, HEAD_REPULSEDREASON, near the end of the
     * class.
     */
    public static final String ISREPULSED = "isrepulsed";

    public static final String SETTLETNUMBER = "settletnumber";
    public static final String SOURCEBILLNUMBER = "sourcebillnumber";
    public static final String ACCOUNTCASH = "accountcash";
    public static final String DELEGORG = "delegorg";
    public static final String APPLYORG = "applyorg";
    public static final String HEAD_NETBANKACCT = "netbankacct";
    public static final String HEAD_PAYMENTCHANNEL = "paymentchannel";

    public static final String ISAGENCYPERSONPAY = "isagencypersonpay";

    public static final String ISPERSONPAY = "ispersonpay"; // 是否员工报销委托付

    public static final String ISENCRYPTION = "isencryption"; //是否加密

    //单据体
    public static final String ENTRY = "entry";
    /**
     * Row sequence key. Its e_ prefix, like that of the other row keys, keeps row fields apart
     * from header fields with a similar name.
     */
    public static final String ENTRY_SEQ = "e_seq";
    public static final String ENTRY_PAYEENAME = "payeename";
    public static final String ENTRY_PAYEE = "payee";

    public static final String ENTRY_PAYEEACCTBANK = "payeeacctbank";

    /**
     * Kept separate from payeeacctbank, so the plain and the encrypt-named payee account are two
     * fields on each row.
     */
    public static final String ENTRY_ENCRYPTPAYEEACCTBANK = "encryptpayeeacctbank";

    public static final String ENTRY_PAYEEBANK = "payeebank";
    public static final String ENTRY_BANK_NAME = "payeebankname";
    /**
     * Each row amount has three keys: the plain e_amount, a second field ending in 2 and an
     * encrypt-named one. The local amount keys below follow the same pattern.
     */
    public static final String ENTRY_AMOUNT = "e_amount";
    public static final String ENTRY_ASTERISKAMOUNT = "e_amount2";
    public static final String ENTRY_ENCRYPTAMOUNT = "e_encryptamount";
    public static final String ENTRY_LOCALAMOUNT = "e_localamt";
    public static final String ENTRY_ASTERISKLOCALAMOUNT = "e_localamt2";
    public static final String ENTRY_ENCRYPTLOCALAMOUNT = "e_encryptlocalamt";
    public static final String ENTRY_PAYEEBANKNUM = "payeebanknumber";

    public static final String ENTRY_FUNDFLOWITEM = "e_fundflowitem";
    public static final String ENTRY_REMARK = "e_remark";

    public static final String ENTRY_BANKRETURNMSG = "bankreturnmsg";
    /**
     * Success flag and bank message are kept on each row, so every payee row records its own
     * result.
     */
    public static final String ENTRY_ISSUCCESS = "e_issuccess";

    public static final String ENTRY_MATCHFLAG = "entrymatchflag";

    public static final String ENTRY_PROVINCE = "recprovince";
    public static final String ENTRY_CITY = "reccity";

    /**
     * Row-level source ids. The header has its own hsourcebillid and hsourceentryid keys, whose h
     * prefix keeps the two levels distinct.
     */
    public static final String ENTRY_SOURCEBILLID = "sourcebillid";
    public static final String ENTRY_SOURCEENTRYID = "sourceentryid";

    public static final String ENTRY_ISREPAID = "e_isrepaid";
    public static final String ENTRY_ISREFUND = "e_isrefund";
    public static final String ENTRY_IMPORTPAYEETYPE = "importpayeetype";

    public static final String ENTRY_PAYTIME = "e_paytime";

    public static final String E_MATCHRESULT = "e_matchresult";


    /**
     * Certificate type key for each row; the certificate number follows under certnum.
     */
    public static final String ENTRY_CERTTYPE = "certtype";

    public static final String ENTRY_CERTNUM = "certnum";

    /**
     * Header keys for the isdiffcur flag and its dp currency, rate and amounts. ENTRY_DPAMT and
     * ENTRY_DPLOCALAMT further down hold the matching row amounts.
     */
    public static final String HEAD_ISDIFFCUR = "isdiffcur";
    public static final String HEAD_DPCURRENCY = "dpcurrency";
    public static final String HEAD_DPEXCHANGERATE = "dpexchangerate";
    public static final String HEAD_DPAMT = "dpamt";
    public static final String HEAD_DPLOCALAMT = "dplocalamt";
    public static final String HEAD_AGREEDRATE = "agreedrate";
    public static final String HEAD_LOSSAMT = "lossamt";
    public static final String HEAD_FEEPAYER = "feepayer";
    public static final String HEAD_FEEACTBANK = "feeactbank";
    public static final String HEAD_FEECURRENCY = "feecurrency";
    public static final String HEAD_MATCHHITINFO = "matchhitinfo";

    public static final String HEAD_FEE = "fee";
    /**
     * The row fee is e_fee, a different field from the header fee key just above.
     */
    public static final String ENTRY_FEE = "e_fee";

    public static final String ENTRY_DPAMT = "e_dpamt";
    public static final String ENTRY_DPLOCALAMT = "e_dplocalamt";

    /**
     * Cross-payment header keys; the rec-prefixed row keys below hold the country, address, email
     * and code fields of each row.
     */
    public static final String HEAD_ISCROSSPAY = "iscrosspay";
    public static final String HEAD_CROSSTRANTYPE = "crosstrantype";
    public static final String HEAD_CONTRACTNO = "contractno";
    public static final String HEAD_SERLEVEL = "serlevel";
    public static final String HEAD_INSTRUCTMSG = "instructmsg";
    public static final String HEAD_PAYPROXYBANK = "payproxybank";
    public static final String HEAD_PAYCOUNTRY = "paycountry";
 
    public static final String ENTRY_RECCOUNTRY = "reccountry";
    public static final String ENTRY_RECEMAIL = "recemail";
    public static final String ENTRY_RECBANKADDRESS = "recbankaddress";
    public static final String ENTRY_RECADDRESS = "recaddress";
    public static final String ENTRY_RECSWIFTCODE = "recswiftcode";
    public static final String ENTRY_RECROUTINGNUM = "recroutingnum";
    public static final String ENTRY_RECOTHERCODE = "recothercode";
    public static final String ENTRY_AUDITPARAM = "auditparam";
    public static final String ENTRY_TRANSTYPE = "transtype";
    public static final String ENTRY_PAYMETHOD = "paymethod";
    public static final String ENTRY_CHECKTYPE = "checktype";
    public static final String ENTRY_SENDWAY = "sendway";
    public static final String ENTRY_CHECKUSE = "checkuse";

    public static final String HEAD_SETTLEMENTMETHOD = "settlementmethod";
    public static final String HEAD_MOBILE = "mobile";
    public static final String HEAD_APPLYID = "applyid";
    public static final String HEAD_APPLYNAME = "applyname";
    public static final String HEAD_APPLYPHONE = "applyphone";
    public static final String HEAD_CREATETIME = "createtime";

    /**
     * Row-level bank check flag, a different field from the header bankcheckflag key.
     */
    public static final String ENTRY_BANKCHECKFLAG = "e_bankcheckflag";

    public static final String HEAD_ISHEADPUSH = "isheadpush";

    public static final String HEAD_SOURCEBILLID = "hsourcebillid";//来源单据id
    public static final String HEAD_SOURCEENTRYID = "hsourceentryid"; //来源单据分录id
    public static final String HEAD_SOURCEENTRY = "hsourceentry"; //来源单据名称

    public static final String ENTRY_REFUNDBILLID = "refundbillid"; //来源退票单据id
    public static final String ENTRY_REFUNDTYPR = "refundtype"; //退票类型

    //头
    public static final String HEAD_PAYQUOTATION = "payquotation";
    /**
     * These quotation keys for the dp and agreed amounts sit alongside payquotation above.
     */
    public static final String HEAD_DPPAYQUOTATION = "dppayquotation";
    public static final String HEAD_AGREEDQUOTATION = "agreedquotation";

    //枚举
    public static final String ENUM_NEW = "new";
    //导入数据
    public static final String ENUM_IMPORT = "import";
    //botp新增数据
    public static final String ENUM_BOTP = "BOTP";
    /**
     * Held as long literals, not strings, so compare them with numeric values. They are the only
     * non-String constants in this class.
     */
    public static final long ENUM_SALARY = 343121063871251456L;
    public static final long ENUM_FEE = 343122285806233600L;
    public static final String HEAD_PAYMENTTERM = "paymentterm";  // 委托付款指令书
    /**
     * 付款频率
     * */
    public static final String HEAD_PAYMENTFPS = "paymentfps";

    /**
     * 付款地区代码
     * */
    public static final String HEAD_PAYMENTAREACODE = "paymentareacode";

    /**
     * 是否以此邮件接收电汇通知
     * */
    public static final String HEAD_INFORMRECEMAIL = "informrecemail";

    /**
     * 是否已有其他存管银行为你的东亚港币账户和/或美金账户的代理银行
     * */
    public static final String HEAD_INFORPAYMENT = "inforpayment";

    /**
     * 银行的拒绝原因
     * */
    public static final String HEAD_REPULSEDREASON = "repulsedreason";

    /**
     * 委托金额
     * */
    public static final String HEAD_ENTRUST_AMT = "entrustamt";
}
