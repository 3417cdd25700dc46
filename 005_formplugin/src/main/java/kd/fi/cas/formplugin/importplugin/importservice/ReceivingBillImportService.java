/*
 * Handles import of receipt bills (entity cas_recbill) on top of BaseImportService, working on the
 * inherited header map data and on JSONObject entry rows. It derives entry amounts from the org
 * parameter cs117 and rounds local-currency amounts to the base currency's precision. It resolves
 * the payer from number or name into id, form id, number and name, then fills the payer bank from
 * that payer's bank records. setPayerBankInfo looks up a bank only when data holds a payer value,
 * which setPayerInfo writes, so payer resolution should run before it.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReceivingBillImportService extends BaseImportService {

    /**
     * Fixes the entity key to cas_recbill and passes data and option to the base class as they
     * are.
     */
    public ReceivingBillImportService(Map<String, Object> data, Map<String, Object> option) {
        super("cas_recbill", data, option);
    }

    /**
     * 
     * 计算明细分录 /应收金额/实际收款金额/未锁定金额/未结算金额
     * 
     * @param row 分录行
     * @param receivingtype 收款类型
     * @param billtype 单据类型
     * @throws Exception
     */
    public void calcEntryAmt(JSONObject row, JSONObject receivingtype, String billtype)
            throws Exception {
        //收款类型
        DynamicObject receivingbilltype =
                importHelper.loadBasedata("receivingtype", 0, "id,name,number,ispartreceivable");
        // The receiving type comes from the header of the import data, not from the receivingtype
        // argument; if it cannot be resolved the whole call fails with a checked Exception.
        if (receivingbilltype != null) {
            //是否为允许部分收款
            boolean ispartreceivable = receivingbilltype.getBoolean("ispartreceivable");
            // Only SalesRec and OtherRec bills get their amounts recalculated; for any other bill
            // type the row is left as imported.
            if ("SalesRec".equals(billtype) || "OtherRec".equals(billtype)) {
                // The org is loaded only to read cs117 for that org id, so the org must resolve or
                // getLong throws.
                DynamicObject org = importHelper.loadBasedata("org", 0);
                //是否允许超出表头金额收款 cs117
                int cs = SystemParameterHelper.getParameterInteger(org.getLong("id"), "cs117");
                //现金折扣
                BigDecimal discountamt = row.getBigDecimal("e_discountamt");
                //付款人承担费用
                BigDecimal efee = row.getBigDecimal("e_fee");
                //避免空指针
                if (discountamt == null) {
                    discountamt = BigDecimal.ZERO;
                }
                if (efee == null) {
                    efee = BigDecimal.ZERO;
                }
                //超出
                if (cs == 2) {
                    //获取导入数据中实收款
                    BigDecimal actamt = row.getBigDecimal("e_actamt");
                    //避免空指针
                    if (actamt == null) {
                        // With cs117 equal to 2 the actual amount is the input and receivable is
                        // derived: actual 100, discount 5, fee 2 gives receivable 107, which is
                        // also written as the unlocked and unsettled amounts.
                        actamt = BigDecimal.ZERO;
                    }
                    //算出应收金额
                    BigDecimal receivableamt = actamt.add(discountamt).add(efee);
                    //设置应收金额放到数据表中
                    row.put("e_receivableamt", receivableamt);
                    //设置未锁定金额放到数据表中
                    row.put("e_unlockamt", receivableamt);
                    //设置未结算金额放到数据表中
                    row.put("e_unsettledamt", receivableamt);
                }
                //不允许超过
                else {
                    //获取导入数据中应收款
                    BigDecimal receivableamt = row.getBigDecimal("e_receivableamt");
                    // For any other cs117 value the receivable amount is the input: receivable
                    // 107, discount 5, fee 2 gives actual 100, while unlocked and unsettled take
                    // 107; a blank receivable with a discount gives a negative actual amount.
                    if (receivableamt == null) {
                        receivableamt = BigDecimal.ZERO;
                    }
                    //实收款
                    row.put("e_actamt", receivableamt.subtract(discountamt).subtract(efee));
                    //设置未锁定金额放到数据表中
                    row.put("e_unlockamt", receivableamt);
                    //设置未结算金额放到数据表中
                    row.put("e_unsettledamt", receivableamt);
                }
            }
        } else {
            // The message text is loaded by resource key, so the shown string is the default and
            // can be localized.
            throw new Exception(ResManager.loadKDString("导入终止。原因：获取收款类型失败，对应编码的收款类型不存在或为空。",
                    "ReceivingBillImportService_0", "fi-cas-formplugin", new Object[0]));

        }
    }

    /**
     * 数据转换成本币
     * 
     * @param amtKey 原币
     * @param amtLocKey 本币
     * @param entry 表体
     */
    @Override
    public void toLocalAmt(String amtKey, String amtLocKey, JSONObject entry) {
        // The base class computes the local amount first; this override reads that result back and
        // only adjusts its scale.
        super.toLocalAmt(amtKey, amtLocKey, entry);
        BigDecimal amt = BigDecimal.ZERO;
        // A null entry means the amount is a header field held in data rather than in a row.
        if (entry != null) {
            amt = entry.getBigDecimal(amtLocKey);
        } else {
            // The header value is cast, so it must already be a BigDecimal or null.
            amt = (BigDecimal)data.get(amtLocKey);
        }
        // Null and zero amounts skip the currency lookup; a null amount is written back as null.
        if (null != amt && amt.compareTo(BigDecimal.ZERO) != 0) {
            // Precision comes from the bd_currency record whose number matches the header's
            // basecurrency number; without a basecurrency value the amount keeps its scale.
            JSONObject value = (JSONObject)data.get("basecurrency");
            if (value != null) {
                Map basecurrency = value.toJavaObject(Map.class);
                String number = (String)basecurrency.get("number");
                DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency",
                    "amtprecision", new QFilter[] {new QFilter("number", "=", number)});
                if (null != currency) {
                    int amtprecision = currency.getInt("amtprecision");
                    // Rounding is half-up: 12.345 with precision 2 becomes 12.35; a precision of 0
                    // or below leaves the amount unchanged.
                    if (amtprecision > 0) {
                        amt = amt.setScale(amtprecision, RoundingMode.HALF_UP);
                    }
                }
            }
        }
        // The rounded amount goes back to the same place it was read from.
        if (entry != null) {
            entry.put(amtLocKey, amt);
        } else {
            data.put(amtLocKey, amt);
        }
    }

    /**
     * 
     * 反写付款人信息
     * 
     */
    public void setPayerInfo() {
        // 付款往来单位
        String payerType = (String)this.data.get("payertype");
        /* 初始化-开始 */
        // 如果付款人类型为其他，直接返回
        if ("other".equals(payerType)) {
            // An "other" payer type keeps the imported text values and skips all lookups.
            return;
        }
        // 初始化
        String name = (String)this.data.get("payername");
        String payernumber = (String)this.data.get("payernumber");
        /* 初始化-结束 */

        // 付款人类型为空则报错；付款人名称、付款人编码都为空则返回
        if (CasHelper.isEmpty(payerType)) {
            // The type is checked only after the "other" case; a blank type fails the import,
            // whereas blank name and number simply leave the payer unresolved.
            throw new KDBizException(ResManager.loadKDString("导入失败，付款人类型为空。", "ReceivingBillImportService_6", "fi-cas-formplugin"));
        }
        if ((CasHelper.isEmpty(name)) && (CasHelper.isEmpty(payernumber))) {
            return;
        }

        List<QFilter> qFilters = new ArrayList<>();
        String tipname = "";
        String payerinfo = "";
        // 1、优先使用编码
        if (CasHelper.isNotEmpty(payernumber)) {
            // The number wins when both are given; the query uses the trimmed value, but error
            // messages show the value as imported.
            tipname = ResManager.loadKDString("付款人编码", "ReceivingBillImportService_7", "fi-cas-formplugin");
            payerinfo = payernumber;
            qFilters.add(new QFilter("number", "=", payernumber.trim()));
        } else {
            tipname = ResManager.loadKDString("付款人名称", "ReceivingBillImportService_8", "fi-cas-formplugin");
            payerinfo = name;
            // 2、使用名称
            qFilters.add(new QFilter("name", "=", name.trim()));
        }
        // Only enabled records that the current org may use, taken from the entity named by the
        // payer type, can match.
        qFilters.add(new QFilter("enable", "=", true));// 使用状态：可用
        qFilters.add(BaseDataServiceHelper.getBaseDataFilter(payerType, orgId));// 按组织过滤
        // 根据名字或编码查询付款人信息
        DynamicObject[] payer = BusinessDataServiceHelper.load(payerType, "id,name,number,status,enable",
            qFilters.toArray(new QFilter[0]));
        DynamicObject payerDy = null;
        // Exactly one match is accepted: none and several both stop the import with different
        // messages.
        if (EmptyUtil.isEmpty(payer)) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("导入失败，付款人类型“%1$s”和%2$s“%3$s”不匹配。", "ReceivingBillImportService_1", "fi-cas-formplugin"),
                payerType, tipname, payerinfo));
        }
        if (payer.length != 1) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("导入失败，付款人类型“%1$s”和%2$s“%3$s”匹配到多条数据。", "ReceivingBillImportService_2", "fi-cas-formplugin"),
                payerType, tipname, payerinfo));
        }
        payerDy = payer[0];
        // Suppliers and customers must additionally be audited and have enable equal to "1".
        if ("bd_supplier".equals(payerType) || "bd_customer".equals(payerType)) {
            String status = payerDy.getString("status");
            String enable = payerDy.getString("enable");
            if (!BillStatusEnum.AUDIT.getValue().equals(status) || !"1".equals(enable)) {
                throw new KDBizException(ResManager.loadKDString("客商主数据不满足：数据状态为“已审核”且使用状态为“可用”。",
                    "ReceivingBillImportService_9", "fi-cas-formplugin"));
            }
        }
        // The resolved id, form id and canonical number and name overwrite the imported values, so
        // later steps see the record as stored.
        this.data.put("payer", payerDy.getPkValue());
        this.data.put("payerformid", payerType);// 付款人formid
        this.data.put("payernumber", payerDy.getString("number"));// 反写付款人编码
        this.data.put("payername", payerDy.getString("name"));// 反写付款人名称

    }

    /**
     * 
     * 设置付款人银行信息
     * 
     */
    public void setPayerBankInfo() {
        // 初始化
        String payertype = (String)this.data.get("payertype");
        // The payer id written by setPayerInfo; it is parsed as a long for the lookups below.
        Object payer = this.data.get("payer");
        String acctBankNum = (String)this.data.get("payeracctbanknum");
        // 若付款人银行无值 则根据条件默认赋值
        DynamicObject payerBank = importHelper.loadBasedata("f7_payerbank");
        String payerBankName = (String)this.data.get("payerbankname");
        // 付款人银行有值，名称必须一致！
        if (payerBank != null) {
            if (StringUtils.isBlank(payerBankName)) {
                this.data.put("payerbankname", payerBank.getString("name"));
            } else if (!payerBankName.equals(payerBank.getString("name"))) {
                throw new KDBizException(
                    ResManager.loadKDString("付款银行（基础资料）与付款银行（文本）导入值不一致，不允许导入。", "ReceivingBillImportService_10", "fi-cas-formplugin"));

            }
        } else {
            // Without bank base data, a bank is looked up only when the text name is blank and
            // both an account number and a payer are present.
            if (StringUtils.isBlank(payerBankName)) {
                if (acctBankNum != null && EmptyUtil.isNoEmpty(payer)) {
                    // 客商
                    if (AsstActTypeEnum.SUPPLIER.getValue().equals(payertype)
                        || AsstActTypeEnum.CUSTOMER.getValue().equals(payertype)) {
                        DynamicObject payerDY = BusinessDataServiceHelper.loadSingle(Long.parseLong(payer.toString()), payertype);
                        DynamicObject org = importHelper.loadBasedata("org");
                        // A supplier or customer linked to an internal org takes its bank from
                        // that org's bank accounts; otherwise its own bank entries are searched.
                        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(org, payerDY);
                        // 内部组织
                        if (internalOrg != null) {
                            if (payerBank == null && payerBankName == null && acctBankNum != null) {
                                // 根据内部单位账户查银行
                                setBeBankByAcct((Long)internalOrg.getPkValue(), acctBankNum);
                            }
                        } else {
                            // 多对公账户
                            DynamicObjectCollection entry_bank = payerDY.getDynamicObjectCollection("entry_bank");
                            // Every entry whose account equals the imported number overwrites the
                            // bank, so with several matches the last one wins; with none the bank
                            // stays empty.
                            for (DynamicObject entry : entry_bank) {
                                if (acctBankNum.equals(entry.getString("bankaccount"))) {
                                    this.data.put("f7_payerbank", entry.getDynamicObject("bank"));
                                    this.data.put("payerbankname", entry.getDynamicObject("bank").getString("name"));
                                }
                            }
                        }
                        // 员工
                    } else if (AsstActTypeEnum.EMPLOYEE.getValue().equals(payertype)) {
                        // 根据员工+银行账号查银行
                        QFilter filter = new QFilter("payer", "=", Long.parseLong(payer.toString()));
                        // Employee payees must have status C and the same account number, and only
                        // a single match fills the bank.
                        filter = filter.and("status", "=", "C");
                        filter = filter.and("payeraccount", "=", acctBankNum);// 银行账号
                        DynamicObject[] payeers =
                            BusinessDataServiceHelper.load("er_payeer", "id,payerbank", new QFilter[] {filter});
                        if (payeers.length == 1) {
                            DynamicObject bebank = payeers[0].getDynamicObject("payerbank");
                            this.data.put("f7_payerbank", bebank);
                            this.data.put("payerbankname", bebank.getString("name"));
                        }
                    } else if (AsstActTypeEnum.COMPANY.getValue().equals(payertype)) {
                        // 根据内部单位账户查银行
                        setBeBankByAcct(Long.parseLong(payer.toString()), acctBankNum);
                    }
                }
            }
        }

    }



    /**
     * 
     * 整理收款单数据是否为零或负数
     * 
     * @param receivingtype 收款类型
     * @param billtype 单据类型
     * @throws Exception
     */
    public void isZeroReceiving(JSONObject receivingtype, String billtype) throws Exception {
        // 收款类型
        DynamicObject receivingbilltype =
            importHelper.loadBasedata("receivingtype", 0, "id,name,number,ispartreceivable");
        if (receivingbilltype != null) {
            // Since && binds tighter than ||, the check runs for every SalesRec bill and for
            // OtherRec only when the receiving type allows partial receipt.
            boolean ispartreceivable = receivingbilltype.getBoolean("ispartreceivable");
            // 当收款类型分录开启应收金额且税组合页签的允许部分收款为勾选时才需进行后续导入校验，否则默认使用实收金额
            if ("SalesRec".equals(billtype) || "OtherRec".equals(billtype) && ispartreceivable) {
                // 收款单明细校验正负数(数组1：收款单明细名称；数组2：收款单字段名)
                HashMap<String, String[]> entryAmts = new HashMap<String, String[]>();
                // Entry labels for receivable amount and cash discount are keyed under the label
                // for received amount, the same key that carries the header actrecamt value below.
                String[] keyname =
                    {ResManager.loadKDString("应收金额", "ReceivingBillImportService_3", "fi-cas-formplugin"), ResManager.loadKDString("现金折扣", "ReceivingBillImportService_4", "fi-cas-formplugin")};
                entryAmts.put(ResManager.loadKDString("收款金额", "ReceivingBillImportService_5", "fi-cas-formplugin"), keyname);
                // 收款单价格字段校验(map1：收款单字段名；map2：值)
                HashMap<String, BigDecimal> billAmts = new HashMap<String, BigDecimal>();
                BigDecimal actrecamt = (BigDecimal)this.data.get("actrecamt");
                billAmts.put(ResManager.loadKDString("收款金额", "ReceivingBillImportService_5", "fi-cas-formplugin"), actrecamt);
                // isZero is inherited; it is given only these display labels and the header
                // amount, which is cast and must be a BigDecimal or null.
                isZero(entryAmts, billAmts);
            }

        }
    }

    /**
     * Finds a usable bd_accountbanks record for the given org id with the given account number and
     * copies its bank name and bank object into data; if nothing matches, data is unchanged.
     */
    private void setBeBankByAcct(Long payer, String acctBankNumber) {
        List<QFilter> filters = new ArrayList<QFilter>();
        QFilter[] accountFilter = AccountBankHelper.getUsableAccountFilter(payer);
        filters.addAll(Arrays.asList(accountFilter));
        filters.add(new QFilter("bankaccountnumber", "=", acctBankNumber));// 银行账号
        DynamicObject[] accountbanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank.id,bank.name",
            filters.toArray(new QFilter[] {}));
        // When several accounts match, the first one returned is used; the bank object itself is
        // loaded by id through the inherited getBeBankById.
        if (accountbanks != null && accountbanks.length > 0) {
            this.data.put("payerbankname", accountbanks[0].getString("bank.name"));
            this.data.put("f7_payerbank", getBeBankById(accountbanks[0].getLong("bank.id")));
        }
    }


}
