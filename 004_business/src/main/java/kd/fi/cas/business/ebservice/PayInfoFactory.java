/*
 * Converts payment bills (cas_paybill) and agent-pay bills (cas_agentpaybill) into two kinds of
 * output: PayInfo beans that carry PayDetail lists, and new bank documents (bei_bankpaybill and
 * bei_bankagentpay). Every public method takes the same first step. It collects the proxy banks
 * referenced by cross-border bills, loads them in bulk, and builds lookup maps of their accounts
 * and countries. Each bill is then mapped field by field. Cross-border bills (iscrosspay) get an
 * extra block of fields, and domestic bills get a smaller set. The two bank-document builders end
 * by passing their results to dealExPropValue, where extension plugins can add values for fields
 * whose keys start with the current ISV identifier. All methods are static and keep no state
 * between calls.
 */
package kd.fi.cas.business.ebservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.ebservice.bean.PayDetail;
import kd.fi.cas.business.ebservice.bean.PayInfo;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BeiParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.paybill.IGenBankBillSDKService;

/**
 * A stateless holder of static mapping methods; callers pass lists of loaded bill objects and get
 * new objects back, with no instance or shared field involved.
 */
public class PayInfoFactory {

    /**
     * Routes the whole list by the entity name of its first element, so every element is treated
     * as that type. Example: a list whose first bill is a cas_agentpaybill goes entirely to
     * createAgentPayBillInfo, even if later elements are of another type.
     */
    public static List<PayInfo> createPayInfo(List<DynamicObject> payBillList) {
        // This check must come before get(0) below, which would throw on an empty list; an empty
        // input instead yields an immutable empty list.
        if (payBillList.size() == 0) {
            return Collections.emptyList();
        }
        // Only index 0 is inspected; the chosen builder then reads every bill with that entity's
        // field names.
        String billName = payBillList.get(0).getDataEntityType().getName();
        if ("cas_paybill".equals(billName)) {
            return createPaymentBillInfo(payBillList);
        } else if ("cas_agentpaybill".equals(billName)) {
            return createAgentPayBillInfo(payBillList);
        }
        // Any entity other than the two supported ones throws, with the unsupported entity name
        // inserted into the localized message through %s.
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的付款单据类型: %s。", "PayInfoFactory_0", "fi-cas-business", new Object[0]), billName));
    }

    /**
     * Builds one PayInfo per agent-pay bill and one PayDetail per row of that bill's "entry"
     * collection, filling the cross-border fields only when the bill's iscrosspay flag is set.
     */
    public static List<PayInfo> createAgentPayBillInfo(List<DynamicObject> agentPayBillList) {

        // Only cross-border bills that name a proxy bank contribute ids. The Set removes
        // duplicates, so three bills sharing one proxy bank cause a single lookup.
        Set<Long> proxyBankSet = agentPayBillList.stream().filter(bill -> bill.getBoolean("iscrosspay"))
                .map(bill -> bill.getDynamicObject("payproxybank"))
                .filter(Objects::nonNull)
                .map(bank -> (Long) bank.getPkValue())
                .collect(Collectors.toSet());
        // Loads the proxy bank records once for the whole batch; the result is keyed by primary
        // key and is read later with each bill's proxy bank id.
        Map<Object, DynamicObject> proxyBankMap = BusinessDataServiceHelper.loadFromCache(
                proxyBankSet.stream().filter(Objects::nonNull).toArray(), "bei_proxybank");

        // Null proxy account numbers are dropped, so the IN filter below holds only real numbers.
        List<String> proxyAcctNumberList = proxyBankMap.values().stream()
                .map(bank -> bank.getString("proxyacct"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Reads only the account number and the account name, the two fields used later to fill
        // the proxy account name.
        DynamicObject[] proxyAcctArr = BusinessDataServiceHelper.load("bd_accountbanks", String.join(",", "bankaccountnumber", "acctname"),
                new QFilter[] {new QFilter("bankaccountnumber", "in", proxyAcctNumberList)});
        // Indexes accounts by number so each bill can find its proxy account in constant time; if
        // two rows share a number, the later row replaces the earlier one.
        Map<String, DynamicObject> proxyAcctMap = new HashMap<>(proxyAcctArr.length);
        for (DynamicObject acct : proxyAcctArr) {
            proxyAcctMap.put(acct.getString("bankaccountnumber"), acct);
        }

        // Country ids come from the loaded proxy banks and not from the bills, so only countries
        // of proxy banks that actually resolved are fetched.
        Set<Long> proxyCountryIdSet = proxyBankMap.values().stream()
                .map(bank -> bank.getDynamicObject("country"))
                .filter(Objects::nonNull)
                .map(country -> (Long) country.getPkValue())
                .collect(Collectors.toSet());
        // Countries are loaded once and looked up per bill later, where simplespell is read from
        // them.
        Map<Object, DynamicObject> proxyCountryMap = BusinessDataServiceHelper.loadFromCache(
                proxyCountryIdSet.stream().filter(Objects::nonNull).toArray(), "bd_country");

        // The list is sized to the input, because exactly one PayInfo is added per bill.
        List<PayInfo> payInfoList = new ArrayList<>(agentPayBillList.size());
        for (DynamicObject agentPayBill : agentPayBillList) {
            PayInfo payInfo = new PayInfo();
            // This one flag decides both whether the proxy bank is resolved and which PayDetail
            // fields are filled for every entry row.
            boolean isOverseaPay = agentPayBill.getBoolean("iscrosspay");
            // The org, payer account and currency references are dereferenced directly, so each
            // bill must have them set; a null here throws a NullPointerException.
            payInfo.setCompanyId((Long) agentPayBill.getDynamicObject("org").getPkValue());
            payInfo.setPayAcctId((Long) agentPayBill.getDynamicObject("payeracctbank").getPkValue());
            payInfo.setPayCurrencyId((Long) agentPayBill.getDynamicObject("currency").getPkValue());
            // Agent-pay bills take their total from payamount, while createPaymentBillInfo uses
            // actpayamt for the same PayInfo field.
            payInfo.setTotalPayAmt(agentPayBill.getBigDecimal("payamount"));
            payInfo.setTotalLocalAmt(agentPayBill.getBigDecimal("localamt"));
            payInfo.setBillNo(agentPayBill.getString("billno"));
            payInfo.setBillId((Long) agentPayBill.getPkValue());
            payInfo.setPersonalPay(agentPayBill.getBoolean("ispersonpay"));
            payInfo.setEncryption(agentPayBill.getBoolean("isencryption"));
            payInfo.setOverseaPay(isOverseaPay);
            payInfo.setAgencyPersonPay(agentPayBill.getBoolean("isagencypersonpay"));
            // Records the source entity name, so a consumer of PayInfo can tell the two bill kinds
            // apart.
            payInfo.setBillType("cas_agentpaybill");
            DynamicObjectCollection entryList = agentPayBill.getDynamicObjectCollection("entry");

            List<PayDetail> rawPayDetailList = new ArrayList<>();

            // The proxy bank, account and country are resolved once per bill, before the entry
            // loop, and reused for every row of that bill.
            DynamicObject tmpProxyBank = null;
            DynamicObject tmpProxyAcct = null;
            DynamicObject tmpProxyCountry = null;
            if (isOverseaPay) {
                // Only cross-border bills reach this point; a domestic bill leaves all three proxy
                // variables null, and that skips the proxy block inside the loop.
                tmpProxyBank = agentPayBill.getDynamicObject("payproxybank");
                if (tmpProxyBank != null) {
                    Long proxyBankId = (Long) tmpProxyBank.getPkValue();
                    // Replaces the bill's reference with the record loaded from bei_proxybank, so
                    // the fields read below (proxyacct, country, swift_code, bankname, address)
                    // come from that loaded record.
                    tmpProxyBank = proxyBankMap.get(proxyBankId);
                    String proxyAcctNumber = tmpProxyBank.getString("proxyacct");
                    // The result is null when no bd_accountbanks row carries this proxy account
                    // number; that null later selects the openorg name fallback.
                    tmpProxyAcct = proxyAcctMap.get(proxyAcctNumber);
                    tmpProxyCountry = tmpProxyBank.getDynamicObject("country");
                    if (tmpProxyCountry != null) {
                        Long countryId = (Long) tmpProxyCountry.getPkValue();
                        // The bank's country reference is swapped for the bd_country record loaded
                        // above, which supplies simplespell.
                        tmpProxyCountry = proxyCountryMap.get(countryId);
                    }
                }
            }

            // Each entry row becomes one PayDetail, so a bill with no rows gets an empty detail
            // list but still produces a PayInfo.
            for (DynamicObject entry : entryList) {
                PayDetail payDetail = new PayDetail();
                payDetail.setRecName(entry.getString("payeename"));
                payDetail.setRecBankAcct(entry.getString("payeeacctbank"));
                payDetail.setRecBankName(entry.getString("payeebankname"));
                payDetail.setRecBankNum(entry.getString("payeebanknumber"));
                // The row amount is read from the encrypted text field and decoded through
                // AgentPayBillHelper.decodeAmount; no plain amount field is read.
                payDetail.setRecAmount(AgentPayBillHelper.decodeAmount((String)entry.get("e_encryptamount")));
                payDetail.setRemark(entry.getString("e_remark"));
                payDetail.setProvince(entry.getString("recprovince"));
                payDetail.setCity(entry.getString("reccity"));
                // The row id is kept as the detail's entry id, linking each PayDetail back to its
                // source row.
                payDetail.setEntryId(entry.getString("id"));
                payDetail.setRecEmail(entry.getString("recemail"));

                // The cross-border block mixes per-row values (country, pay method, swift code,
                // cheque data, mobile) with bill-level values that are copied unchanged into every
                // row's detail.
                if (isOverseaPay) {
                    DynamicObject recCountry = entry.getDynamicObject("reccountry");
                    if (recCountry != null) {
                        payDetail.setCountry((Long) recCountry.getPkValue());
                    }
                    // Fee payer, fee currency, service level, agreed rate, contract number and
                    // settlement method are header fields, so every detail of the same bill
                    // carries identical values.
                    payDetail.setFeePayer(agentPayBill.getString("feepayer"));
                    DynamicObject feeCurrency = agentPayBill.getDynamicObject("feecurrency");
                    if (feeCurrency != null) {
                        payDetail.setFeeCurrency((Long) feeCurrency.getPkValue());
                    }
                    payDetail.setPayMethod(entry.getString("paymethod"));
                    payDetail.setRecSwiftCode(entry.getString("recswiftcode"));
                    payDetail.setServiceLevel(agentPayBill.getString("serlevel"));
                    payDetail.setAgreeRate(agentPayBill.getBigDecimal("agreedrate"));
                    payDetail.setContractNo(agentPayBill.getString("contractno"));
                    payDetail.setSendWay(entry.getString("sendway"));
                    payDetail.setCheckType(entry.getString("checktype"));
                    payDetail.setCheckUsage(entry.getString("checkuse"));
                    payDetail.setSettlementMethod(agentPayBill.getString("settlementmethod"));
                    payDetail.setMobile(entry.getString("mobile"));

                    // Proxy fields are filled only when the bill named a proxy bank; without one,
                    // the detail's proxy fields stay unset.
                    if (tmpProxyBank != null) {
                        payDetail.setProxyAcctNo(tmpProxyBank.getString("proxyacct"));

                        // The proxy account name has up to three outcomes. It is the
                        // bd_accountbanks account name when the number was found. Failing that, it
                        // is the bill's openorg name. If openorg is also empty, it stays null.
                        String proxyAcctName = null;
                        if (tmpProxyAcct != null) {
                            proxyAcctName = tmpProxyAcct.getString("acctname");
                        } else {
                            // 资金账户中不存在代理行账户时， 取使用组织
                            DynamicObject openOrg = agentPayBill.getDynamicObject("openorg");
                            if (openOrg != null) {
                                proxyAcctName = openOrg.getString("name");
                            }
                        }
                        payDetail.setProxyAcctName(proxyAcctName);

                        if (tmpProxyCountry != null) {
                            // The same simplespell value is written as both the proxy bank country
                            // and the proxy bank area.
                            String proxyCountryName = tmpProxyCountry.getString("simplespell");
                            payDetail.setProxyBankCountry(proxyCountryName);
                            payDetail.setProxyBankArea(proxyCountryName);
                        }

                        payDetail.setProxySwiftCode(tmpProxyBank.getString("swift_code"));
                        // The loaded proxy bank must have bankname set, because its localized name
                        // is read without a null check.
                        payDetail.setProxyBankName(tmpProxyBank.getDynamicObject("bankname").getLocaleString("name").getLocaleValue());
                        payDetail.setProxyBankAddress(tmpProxyBank.getString("address"));
                    }

                    payDetail.setRecBankAddress(entry.getString("recbankaddress"));
                    payDetail.setRecRoutingNum(entry.getString("recroutingnum"));

                    // For cross-border rows, the purpose text (UseCN) is the localized name of the
                    // bill's crosstrantype, which must therefore be set on every cross-border
                    // bill.
                    String overseaPayType = agentPayBill.getDynamicObject("crosstrantype").getLocaleString("name").getLocaleValue();
                    payDetail.setUseCN(overseaPayType);

                    DynamicObject feeAcct = agentPayBill.getDynamicObject("feeactbank");
                    if (feeAcct != null) {
                        // The fee account contributes only its number, and only when the bill has
                        // one.
                        payDetail.setPayerFeeAcctNo(feeAcct.getString("number"));
                    }
                    DynamicObject transType = entry.getDynamicObject("transtype");
                    if (transType != null) {
                        // The per-row transaction type supplies its localized name as the transfer
                        // remarks; rows without one leave the remarks unset.
                        payDetail.setTransRemarks(transType.getLocaleString("name").getLocaleValue());
                    }
                } else {
                    // Domestic rows take their purpose from the bill type name. The salary keyword
                    // is tested before the reimbursement keyword, so a name containing both yields
                    // the salary text. A name containing neither, or a missing bill type, leaves
                    // UseCN unset.
                    DynamicObject billType = agentPayBill.getDynamicObject("billtype");
                    if (billType != null) {
                        String billTypeName = billType.getString("name");
                        if (billTypeName.contains(ResManager.loadKDString("工资","PayInfoFactory_1", "fi-cas-business", new Object[0]))) {
                            payDetail.setUseCN(ResManager.loadKDString("工资","PayInfoFactory_1", "fi-cas-business", new Object[0]));
                        } else if (billTypeName.contains(ResManager.loadKDString("报销","PayInfoFactory_2", "fi-cas-business", new Object[0]))) {
                            payDetail.setUseCN(ResManager.loadKDString("报销","PayInfoFactory_2", "fi-cas-business", new Object[0]));
                        } // 国内代发用途仅识别工资和报销
                    }
                }

                // The detail is added only after all optional fields are set, so the list order
                // follows the order of the entry rows.
                rawPayDetailList.add(payDetail);
            }

            payInfo.setPayDetails(rawPayDetailList);
            payInfoList.add(payInfo);
        }
        return payInfoList;
    }

    /**
     * Builds one PayInfo per payment bill, each with exactly one PayDetail taken from the bill
     * header, because payment bills have no per-payee rows here.
     */
    public static List<PayInfo> createPaymentBillInfo(List<DynamicObject> paymentBillList) {

        // Same batch preloading as in createAgentPayBillInfo: proxy bank ids come only from
        // cross-border bills, and duplicates collapse in the Set.
        Set<Long> proxyBankSet = paymentBillList.stream().filter(bill -> bill.getBoolean("iscrosspay"))
                .map(bill -> bill.getDynamicObject("payproxybank"))
                .filter(Objects::nonNull)
                .map(bank -> (Long) bank.getPkValue())
                .collect(Collectors.toSet());
        // Proxy banks are loaded once and looked up per bill further down by primary key.
        Map<Object, DynamicObject> proxyBankMap = BusinessDataServiceHelper.loadFromCache(
                proxyBankSet.stream().filter(Objects::nonNull).toArray(), "bei_proxybank");

        // Non-null proxy account numbers feed the bd_accountbanks IN filter below.
        List<String> proxyAcctNumberList = proxyBankMap.values().stream()
                .map(bank -> bank.getString("proxyacct"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        DynamicObject[] proxyAcctArr = BusinessDataServiceHelper.load("bd_accountbanks", String.join(",", "bankaccountnumber", "acctname"),
                new QFilter[] {new QFilter("bankaccountnumber", "in", proxyAcctNumberList)});
        // Account number is the key used to find each bill's proxy account record.
        Map<String, DynamicObject> proxyAcctMap = new HashMap<>(proxyAcctArr.length);
        for (DynamicObject acct : proxyAcctArr) {
            proxyAcctMap.put(acct.getString("bankaccountnumber"), acct);
        }

        // Only the countries of proxy banks that resolved are collected and loaded.
        Set<Long> proxyCountryIdSet = proxyBankMap.values().stream()
                .map(bank -> bank.getDynamicObject("country"))
                .filter(Objects::nonNull)
                .map(country -> (Long) country.getPkValue())
                .collect(Collectors.toSet());
        Map<Object, DynamicObject> proxyCountryMap = BusinessDataServiceHelper.loadFromCache(
                proxyCountryIdSet.stream().filter(Objects::nonNull).toArray(), "bd_country");

        // The list gets one entry per input bill.
        List<PayInfo> payInfoList = new ArrayList<>(paymentBillList.size());
        for (DynamicObject paymentBill : paymentBillList) {
            PayInfo payInfo = new PayInfo();
            boolean isOverseaPay = paymentBill.getBoolean("iscrosspay");
            payInfo.setCompanyId((Long) paymentBill.getDynamicObject("org").getPkValue());
            payInfo.setPayAcctId((Long) paymentBill.getDynamicObject("payeracctbank").getPkValue());
            // Only the payment-bill path sets the payer bank id; agent-pay PayInfo objects leave
            // it unset.
            payInfo.setPayBankId((Long) paymentBill.getDynamicObject("payerbank").getPkValue());
            payInfo.setPayCurrencyId((Long) paymentBill.getDynamicObject("currency").getPkValue());
            // actpayamt serves both as the PayInfo total and, further down, as the single detail's
            // amount, so the two values are always equal.
            payInfo.setTotalPayAmt(paymentBill.getBigDecimal("actpayamt"));
            payInfo.setTotalLocalAmt(paymentBill.getBigDecimal("localamt"));
            payInfo.setBillNo(paymentBill.getString("billno"));
            payInfo.setBillId((Long) paymentBill.getPkValue());
            payInfo.setPersonalPay(paymentBill.getBoolean("ispersonpay"));
            // Payment bills are never marked as encrypted, unlike agent-pay bills, which copy
            // isencryption.
            payInfo.setEncryption(false);
            payInfo.setOverseaPay(isOverseaPay);
            payInfo.setBillType("cas_paybill");
            // The receiver email sits on the PayInfo here, whereas the agent-pay path puts it on
            // each PayDetail.
            payInfo.setRecEmail(paymentBill.getString("recemail"));

            DynamicObject tmpProxyBank = null;
            DynamicObject tmpProxyAcct = null;
            DynamicObject tmpProxyCountry = null;
            // Resolves the proxy bank, its bd_accountbanks account and its bd_country record
            // exactly as the agent-pay builder does, but per payment bill.
            if (isOverseaPay) {
                tmpProxyBank = paymentBill.getDynamicObject("payproxybank");
                if (tmpProxyBank != null) {
                    Long proxyBankId = (Long) tmpProxyBank.getPkValue();
                    // Swaps the bill's reference for the loaded bei_proxybank record so that
                    // proxyacct and country can be read.
                    tmpProxyBank = proxyBankMap.get(proxyBankId);
                    String proxyAcctNumber = tmpProxyBank.getString("proxyacct");
                    tmpProxyAcct = proxyAcctMap.get(proxyAcctNumber);
                    tmpProxyCountry = tmpProxyBank.getDynamicObject("country");
                    if (tmpProxyCountry != null) {
                        Long countryId = (Long) tmpProxyCountry.getPkValue();
                        tmpProxyCountry = proxyCountryMap.get(countryId);
                    }
                }
            }

            // A single-element detail list is built for each bill.
            List<PayDetail> payDetailList = new ArrayList<>();
            PayDetail payDetail = new PayDetail();
            // The receiver name comes from recaccbankname and the receiver account from
            // payeebanknum.
            payDetail.setRecName(paymentBill.getString("recaccbankname"));
            payDetail.setRecBankAcct(paymentBill.getString("payeebanknum"));
            payDetail.setRecBankName(paymentBill.getString("payeebankname"));
            payDetail.setRecBankNum(paymentBill.getString("recbanknumber"));
            payDetail.setRecAmount(paymentBill.getBigDecimal("actpayamt"));
            // The bill's usage text becomes the detail remark.
            payDetail.setRemark(paymentBill.getString("usage"));
            // Unlike the agent-pay path, the receiver country is set for domestic bills too,
            // whenever the bill has one.
            DynamicObject recCountry = paymentBill.getDynamicObject("reccountry");
            if (recCountry != null) {
                payDetail.setCountry((Long) recCountry.getPkValue());
            }
            payDetail.setProvince(paymentBill.getString("recprovince"));
            payDetail.setCity(paymentBill.getString("reccity"));
            // With no entry rows, the bill's own id is used as the entry id.
            payDetail.setEntryId(paymentBill.getString("id"));
            // Only this path sets an expected date on the detail.
            payDetail.setExpectDate(paymentBill.getDate("expectdate"));

            // Every cross-border value here is read from the bill header, mirroring the per-row
            // and per-bill split used in the agent-pay builder.
            if (isOverseaPay) {
                payDetail.setFeePayer(paymentBill.getString("feepayer"));
                DynamicObject feeCurrency = paymentBill.getDynamicObject("feecurrency");
                if (feeCurrency != null) {
                    payDetail.setFeeCurrency((Long) feeCurrency.getPkValue());
                }
                payDetail.setPayMethod(paymentBill.getString("paymethod"));
                payDetail.setRecSwiftCode(paymentBill.getString("recswiftcode"));
                payDetail.setServiceLevel(paymentBill.getString("serlevel"));
                payDetail.setAgreeRate(paymentBill.getBigDecimal("agreedrate"));
                payDetail.setContractNo(paymentBill.getString("contractno"));
                payDetail.setSendWay(paymentBill.getString("sendway"));
                payDetail.setCheckType(paymentBill.getString("checktype"));
                payDetail.setCheckUsage(paymentBill.getString("checkuse"));
                payDetail.setSettlementMethod(paymentBill.getString("settlementmethod"));
                payDetail.setMobile(paymentBill.getString("mobile"));

                // The proxy fields require a proxy bank; the account name falls back to the
                // openorg name when no bd_accountbanks record matched.
                if (tmpProxyBank != null) {
                    payDetail.setProxyAcctNo(tmpProxyBank.getString("proxyacct"));

                    String proxyAcctName = null;
                    if (tmpProxyAcct != null) {
                        proxyAcctName = tmpProxyAcct.getString("acctname");
                    } else {
                        // 资金账户中不存在代理行账户时， 取使用组织
                        DynamicObject openOrg = paymentBill.getDynamicObject("openorg");
                        if (openOrg != null) {
                            proxyAcctName = openOrg.getString("name");
                        }
                    }
                    payDetail.setProxyAcctName(proxyAcctName);

                    // The country's simplespell fills both the proxy country and the proxy area.
                    if (tmpProxyCountry != null) {
                        String proxyCountryName = tmpProxyCountry.getString("simplespell");
                        payDetail.setProxyBankCountry(proxyCountryName);
                        payDetail.setProxyBankArea(proxyCountryName);
                    }

                    payDetail.setProxySwiftCode(tmpProxyBank.getString("swift_code"));
                    payDetail.setProxyBankName(tmpProxyBank.getDynamicObject("bankname").getLocaleString("name").getLocaleValue());
                    payDetail.setProxyBankAddress(tmpProxyBank.getString("address"));
                }

                payDetail.setRecBankAddress(paymentBill.getString("recbankaddress"));
                payDetail.setRecRoutingNum(paymentBill.getString("recroutingnum"));

                // The crosstrantype must be present on cross-border bills. Domestic payment bills
                // get no UseCN, because this path has no bill-type keyword branch.
                String overseaPayType = paymentBill.getDynamicObject("crosstrantype").getLocaleString("name").getLocaleValue();
                payDetail.setUseCN(overseaPayType);
                DynamicObject feeAcct = paymentBill.getDynamicObject("feeactbank");
                if (feeAcct != null) {
                    payDetail.setPayerFeeAcctNo(feeAcct.getString("number"));
                }
                // The localized transaction type name becomes the transfer remarks when a type is
                // set.
                DynamicObject transType = paymentBill.getDynamicObject("transtype");
                if (transType != null) {
                    payDetail.setTransRemarks(transType.getLocaleString("name").getLocaleValue());
                }
            }
            // The single detail is attached, and the PayInfo joins the result in input order.
            payDetailList.add(payDetail);

            payInfo.setPayDetails(payDetailList);
            payInfoList.add(payInfo);
        }
        return payInfoList;
    }



    /**
     * 付款单生成银行付款申请单 业务转换
     * @param payInfoList 付款单集合
     * @return 银行付款申请单集合
     */
    public static List<DynamicObject> transPayBillToBankPayBill(List<DynamicObject> payInfoList){

        // Result list of new bei_bankpaybill objects, one per input payment bill, in input order.
        List<DynamicObject> billList = new ArrayList<>(payInfoList.size());


        // 缓存代理行
        Set<Long> proxyBankSet = payInfoList.stream().filter(o -> o.getBoolean("iscrosspay"))
                .map(o -> o.getDynamicObject("payproxybank"))
                .filter(Objects::nonNull)
                .map(o -> (Long) o.getPkValue())
                .collect(Collectors.toSet());
        Map<Object, DynamicObject> proxyBankMap = BusinessDataServiceHelper.loadFromCache(
                proxyBankSet.stream().filter(Objects::nonNull).toArray(), "bei_proxybank");

        List<String> proxyAcctNumberList = proxyBankMap.values().stream()
                .map(o -> o.getString("proxyacct"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        BusinessDataServiceHelper.load("bd_accountbanks", String.join("bankaccountnumber", "acctname"),
                new QFilter[] {new QFilter("bankaccountnumber", "in", proxyAcctNumberList)});

        Set<Long> proxyCountryIdSet = proxyBankMap.values().stream()
                .map(o -> o.getDynamicObject("country"))
                .filter(Objects::nonNull)
                .map(o -> (Long) o.getPkValue())
                .collect(Collectors.toSet());
        BusinessDataServiceHelper.loadFromCache(
                proxyCountryIdSet.stream().filter(Objects::nonNull).toArray(), "bd_country");

        // Entity metadata used to create each new bank payment bill object.
        MainEntityType bankPayBillEntityType = EntityMetadataCache.getDataEntityType("bei_bankpaybill");

        // All ids are generated in one call, one per bill; idArr[k] pairs with the k-th bill, so
        // the list and the array must have the same size.
        long[] idArr = DB.genLongIds("bei_bankpaybill", payInfoList.size());


        // An index loop is used so the k-th pregenerated id can be matched to the k-th bill.
        for (int k = 0; k < payInfoList.size(); k++) {
            DynamicObject paymentBill = payInfoList.get(k);
            DynamicObject bankPayBill = new DynamicObject(bankPayBillEntityType);
            bankPayBill.set("id",idArr[k]);
            // The bill's org fills both the company and the applying organization.
            bankPayBill.set("company",paymentBill.getDynamicObject("org"));
            bankPayBill.set("applyorg",paymentBill.getDynamicObject("org"));
            String businessType_old = paymentBill.getString("businesstype");

            // chageDirect is true only when businesstype equals the WALLETUP value; that case
            // swaps which account acts as receiver.
            boolean chageDirect = PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType_old);

            DynamicObject payAccount = paymentBill.getDynamicObject("payeracctbank");
            String recAccStr = paymentBill.getString("payeebanknum");


            DynamicObject payBank = paymentBill.getDynamicObject("payerbank");
            String recBankNumber = paymentBill.getString("recbanknumber");

            DynamicObject recAccount =null ;
            DynamicObject recBank =null ;
            // With chageDirect, the receiving account is looked up by the payeebanknum number and
            // must exist. Its bank is reloaded as bd_finorginfo, and the payer bank is reloaded
            // the same way so that union_number, country, province, city and bebank can be read.
            if (chageDirect) {
                recAccount = AccountBankHelper.getAccountByNumber(recAccStr);
                recBank = getBdFinOrginfoById(recAccount.getDynamicObject("bank").getPkValue());
                // 同行
                payBank = getBdFinOrginfoById(payBank.getPkValue());
            }

            // Example: with chageDirect, accountbank is the account found by payeebanknum, while
            // payeename and payeeacct further down come from payeracctbank, so the two sides swap;
            // otherwise the payer account and payer bank are used unchanged.
            bankPayBill.set("accountbank", chageDirect ? recAccount : payAccount);
            bankPayBill.set("bank", chageDirect ? recBank : payBank);
            bankPayBill.set("currency",paymentBill.getDynamicObject("currency"));
            bankPayBill.set("amount",paymentBill.getBigDecimal("actpayamt"));
            bankPayBill.set("locamt",paymentBill.getBigDecimal("localamt"));
            bankPayBill.set("sourcebillid",paymentBill.getPkValue());
            // Every new bank bill starts with payunique set to -1L.
            bankPayBill.set("payunique",-1L);
            bankPayBill.set("isprivatepay",paymentBill.getBoolean("ispersonpay"));
            bankPayBill.set("istranspay",paymentBill.getBoolean("iscrosspay"));
            bankPayBill.set("isdiffcur",paymentBill.getBoolean("isdiffcur"));
            bankPayBill.set("srcbillno", paymentBill.getString("billno"));
            bankPayBill.set("expectdealtime",paymentBill.getDate("expectdate"));
            bankPayBill.set("usage",paymentBill.getString("usage"));

            // 这五个字段走同行逻辑走同行报文
            bankPayBill.set("recbanknumber",chageDirect ? payBank.getString("union_number"): recBankNumber);
            // With chageDirect, the payee name is the payer account's name and the bank number,
            // country, province and city come from the reloaded payer bank; that bank's province
            // and city must be set, because their names are read directly.
            bankPayBill.set("payeename",chageDirect ? payAccount.getString("acctname"): paymentBill.getString("recaccbankname"));
            bankPayBill.set("reccountry",chageDirect ? payBank.getDynamicObject("country") : paymentBill.getDynamicObject("reccountry"));
            bankPayBill.set("recprovince",chageDirect ? payBank.getDynamicObject("province").getString("name"):paymentBill.getString("recprovince"));
            bankPayBill.set("reccity",chageDirect ? payBank.getDynamicObject("city").getString("name"):paymentBill.getString("reccity"));

            // The source bill's auditor and creator are kept in their own fields; the bank bill's
            // own creator is the current user.
            bankPayBill.set("paybillauditor",paymentBill.getDynamicObject("auditor"));
            bankPayBill.set("paybillcreator",paymentBill.getDynamicObject("creator"));
            bankPayBill.set("srcbilltype","cas_paybill");
            // bizdate and createtime come from separate new Date() calls, so they can differ by a
            // few milliseconds.
            bankPayBill.set("bizdate",new Date());
            bankPayBill.set("isbitback", false);
            // Both the bank pay state and the bank interface state start with the OP value.
            bankPayBill.set("bankpaystate", BeBillStatusEnum.OP.getValue());
            bankPayBill.set("bankinterface",BeBillStatusEnum.OP.getValue());
            bankPayBill.set("creator", RequestContext.get().getCurrUserId());
            bankPayBill.set("createtime",new Date());
            bankPayBill.set("netbankacct",paymentBill.getDynamicObject("netbankacct"));
            bankPayBill.set("description",paymentBill.getString("description"));
            bankPayBill.set("isurgent",paymentBill.getBoolean("urgentflag"));
            bankPayBill.set("businesstype",businessType_old);
            bankPayBill.set("institutioncode",paymentBill.getString("institutioncode"));
            bankPayBill.set("institutionname",paymentBill.getString("institutionname"));
            bankPayBill.set("declaretype",paymentBill.getString("declaretype"));
            Long companyId = (Long) paymentBill.getDynamicObject("org").getPkValue();
            // The status depends on two org-level settings: bei002 and whether business bills are
            // committed to the bank side.
            boolean isBankBillAudit = BeiParameterHelper.getParameterBoolean(companyId,"bei002");
            boolean isNeedCommitBe = BeiParameterHelper.isBizBillCommitBe(companyId);
            // 不需要提交且开启了银行付款申请单审核（参数bei002）时生成暂存，否则生成已提交
            if (!isNeedCommitBe && isBankBillAudit) {
                bankPayBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            }else {
                bankPayBill.set("billstatus",  BillStatusEnum.SUBMIT.getValue());
            }

            // 若结算方式是联动支付，回写联动对应字段
            DynamicObject settleType = paymentBill.getDynamicObject("settletype");
            // The settlement type must be set on every bill. Its is_linkage_payment flag is
            // unboxed in the test below, so it must not be null.
            Boolean isLinkPay = settleType.getBoolean("is_linkage_payment");
            if (isLinkPay) {
                // For linkage payment, the bill's parentacct becomes the parent account and the
                // payer account becomes the child account.
                bankPayBill.set("islinkpay",isLinkPay);
                bankPayBill.set("parentacctbank",paymentBill.getDynamicObject("parentacct"));
                bankPayBill.set("childacctbank",payAccount);
            }

            // The exchange currency is copied only for different-currency bills.
            if (paymentBill.getBoolean("isdiffcur")) {
                bankPayBill.set("exchangecurrency",paymentBill.getDynamicObject("dpcurrency"));
            }
            // The cross-border block copies foreign-remittance fields from the bill header,
            // including the localized crosstrantype name as usecn.
            if (paymentBill.getBoolean("iscrosspay")) {
                String overseaPayType = paymentBill.getDynamicObject("crosstrantype").getLocaleString("name").getLocaleValue();
                bankPayBill.set("usecn",overseaPayType);
                bankPayBill.set("incomeswiftcode",paymentBill.getString("recswiftcode"));
                bankPayBill.set("payerfeetype",paymentBill.getString("feepayer"));
                bankPayBill.set("payerfeecurrency",paymentBill.getDynamicObject("feecurrency"));
                bankPayBill.set("paymentmethod",paymentBill.getString("paymethod"));
                bankPayBill.set("servicelevel",paymentBill.getString("serlevel"));
                bankPayBill.set("tolexchangerate",paymentBill.getBigDecimal("agreedrate"));
                bankPayBill.set("incomebankcode",paymentBill.getString("recroutingnum"));
                bankPayBill.set("excontract",paymentBill.getString("contractno"));
                // The payer address is taken from the contact address of the bill's org, not from
                // a bill field.
                bankPayBill.set("payeraddress",paymentBill.getDynamicObject("org").getString("contactaddress"));
                bankPayBill.set("recbankadds",paymentBill.getString("recbankaddress"));
                bankPayBill.set("incomeradds",paymentBill.getString("recaddress"));
                bankPayBill.set("deliverymethod",paymentBill.getString("sendway"));
                bankPayBill.set("chequetype",paymentBill.getString("checktype"));
                bankPayBill.set("chequeusage",paymentBill.getString("checkuse"));

                // This method reads the proxy values from the bill's own proxybebank fields
                // instead of looking up bei_proxybank records.
                bankPayBill.set("proxyaccno",paymentBill.getString("proxybebankactno"));
                DynamicObject proxyCountry = paymentBill.getDynamicObject("proxybebankcountry");
                // The country is reloaded from the cache to read simplespell, which fills both the
                // proxy country and the proxy area.
                if (EmptyUtil.isNoEmpty(proxyCountry)) {
                    Map<Object, DynamicObject> countryMap = BusinessDataServiceHelper.loadFromCache(new Object[]{proxyCountry.getPkValue()}, "bd_country");
                    proxyCountry = countryMap.get(proxyCountry.getPkValue());
                    String proxyCountryName = proxyCountry.getString("simplespell");
                    bankPayBill.set("proxybankcountry",proxyCountryName);
                    bankPayBill.set("proxybankarea",proxyCountryName);
                }
                bankPayBill.set("proxyaccname",paymentBill.getString("proxybebankactname"));
                bankPayBill.set("proxyswiftcode",paymentBill.getString("proxybebanksc"));

                bankPayBill.set("proxybankname",paymentBill.getString("proxybebankname"));
                bankPayBill.set("proxybankadds",paymentBill.getString("proxybebankad"));
                DynamicObject feeAcct = paymentBill.getDynamicObject("feeactbank");
                if (feeAcct != null) {
                    bankPayBill.set("payerfeeaccno",feeAcct.getString("number"));
                }
                DynamicObject transType = paymentBill.getDynamicObject("transtype");
                if (transType != null) {
                    // Here the transfer remarks hold the transaction type number, whereas the
                    // PayInfo builders use its localized name.
                    bankPayBill.set("transremarks",transType.getString("number"));
                }
                bankPayBill.set("settlementmethod",paymentBill.getString("settlementmethod"));
                //汇款信息
                if(paymentBill.getBoolean("inforpayment")){
                    // The remittance notice fields are copied only when the inforpayment flag is
                    // set.
                    bankPayBill.set("inforpayment",paymentBill.getString("inforpayment"));
                    bankPayBill.set("informrecemail",paymentBill.getString("informrecemail"));
                }
                // 按收款方式取收款信息
                if (paymentBill.getString("crosstrantype.number").equals("BOCHK05")){
                    if (ProceedsTypeEnum.ONE.getValue().equals(paymentBill.getString("paymentterm"))) {
                        bankPayBill.set("paymentfps",paymentBill.getString("paymentfps"));
                    }
                    else if (ProceedsTypeEnum.TWO.getValue().equals(paymentBill.getString("paymentterm"))) {
                        bankPayBill.set("paymentareacode",paymentBill.getString("paymentareacode"));
                        bankPayBill.set("mobile",paymentBill.getString("mobile"));
                    }
                    else if (ProceedsTypeEnum.three.getValue().equals(paymentBill.getString("paymentterm"))) {
                        bankPayBill.set("recemail",paymentBill.getString("recemail"));
                    }
                    else {
                        bankPayBill.set("payeebank",paymentBill.getString("payeebankname"));
                        bankPayBill.set("payeeacct",recAccStr);
                    }
                }
                else {
                    bankPayBill.set("payeebank",paymentBill.getString("payeebankname"));
                    bankPayBill.set("payeeacct",recAccStr);
                    bankPayBill.set("mobile",paymentBill.getString("mobile"));
                    bankPayBill.set("recemail",paymentBill.getString("recemail"));
                }

                //境内汇款信息
                bankPayBill.set("applyname",paymentBill.getString("applyname"));
                bankPayBill.set("applyphone",paymentBill.getString("applyphone"));
                bankPayBill.set("paymentanture",paymentBill.getString("paynature"));
                bankPayBill.set("uniformsocialcreditcode",paymentBill.getString("uniformsocialcreditcode"));
                bankPayBill.set("isbonded",paymentBill.getString("isbonded"));
                bankPayBill.set("contract",paymentBill.getString("contract"));
                bankPayBill.set("contractamount",paymentBill.getBigDecimal("contractamount"));

                // 发票号码
                bankPayBill.set("invoicenumber",paymentBill.getString("invoicenumber"));
                bankPayBill.set("reportbiztype",paymentBill.getString("reportbiztype"));
                bankPayBill.set("transactioncode",paymentBill.getString("transactioncode"));
                bankPayBill.set("transactionamount",paymentBill.getBigDecimal("transactionamount"));
                bankPayBill.set("transactionpostscrip",paymentBill.getString("transactionpostscrip"));

                // 以下字段仅在银行付款申请单存在该属性时回写
                if(bankPayBill.containsProperty("payeeuse")){
                    // The containsProperty guards let the same code run against bank bill metadata
                    // that lacks these optional properties; the payee use contributes only its
                    // paypurposecode.
                    DynamicObject payeeUse = paymentBill.getDynamicObject("payeeuse");
                    if(payeeUse!=null){
                        bankPayBill.set("payeeuse",payeeUse.getString("paypurposecode"));
                    }
                }

                // The bank local code and branch code are copied as plain strings when the target
                // defines them.
                if(bankPayBill.containsProperty("banklocalcode")){
                    bankPayBill.set("banklocalcode",paymentBill.getString("banklocalcode"));
                }

                if(bankPayBill.containsProperty("branchcode")){
                    bankPayBill.set("branchcode",paymentBill.getString("branchcode"));
                }

                if(bankPayBill.containsProperty("auditparam")){
                    bankPayBill.set("auditparam",paymentBill.getString("auditparam"));
                }

            }else {
                // For domestic bills with chageDirect, the payee account is the payer account
                // number and the payee bank name comes from the reloaded payer bank's bebank;
                // otherwise the bill's payee number and bank name are used.
                bankPayBill.set("payeeacct",chageDirect ? payAccount.getString("bankaccountnumber"): recAccStr);
                bankPayBill.set("payeebank",chageDirect ? payBank.getDynamicObject("bebank").get("name") : paymentBill.getString("payeebankname"));
                bankPayBill.set("mobile",paymentBill.getString("mobile"));
                bankPayBill.set("recemail",paymentBill.getString("recemail"));
            }
            // Each bank bill is appended in input order, keeping sourcebillid available for the
            // extension step.
            billList.add(bankPayBill);
        }


        // 填充扩展字段
        dealExPropValue("cas_paybill", payInfoList, billList);

        // Nothing in this method saves the built objects; they are returned for the caller to
        // handle.
        return billList;
    }

    /**
     * Loads a single bd_finorginfo record by primary key from the cache; used by the chageDirect
     * swap to read bank union number, country, province, city and bebank.
     */
    private static DynamicObject getBdFinOrginfoById(Object pkValue) {
        return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "bd_finorginfo");
    }


    /**
     * 代发单生成银行代发单 业务转换
     * @param agentPayBillList 代发单集合
     * @return 银行代发单集合
     */
    public static List<DynamicObject> transAgentPayBillToBankBill(List<DynamicObject> agentPayBillList){

        // Result list of new bei_bankagentpay objects, one per agent-pay bill, in input order.
        List<DynamicObject> billList = new ArrayList<>(agentPayBillList.size());

        // 缓存代理行
        Set<Long> proxyBankSet = agentPayBillList.stream().filter(bill -> bill.getBoolean("iscrosspay"))
                .map(bill -> bill.getDynamicObject("payproxybank"))
                .filter(Objects::nonNull)
                .map(bank -> (Long) bank.getPkValue())
                .collect(Collectors.toSet());
        // Proxy banks referenced by cross-border bills are loaded once; their accounts and
        // countries are indexed next.
        Map<Object, DynamicObject> proxyBankMap = BusinessDataServiceHelper.loadFromCache(
                proxyBankSet.stream().filter(Objects::nonNull).toArray(), "bei_proxybank");

        List<String> proxyAcctNumberList = proxyBankMap.values().stream()
                .map(bank -> bank.getString("proxyacct"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        DynamicObject[] proxyAcctArr = BusinessDataServiceHelper.load("bd_accountbanks", String.join(",", "bankaccountnumber", "acctname"),
                new QFilter[] {new QFilter("bankaccountnumber", "in", proxyAcctNumberList)});
        // Account number is the key for finding the proxy account record of each bill.
        Map<String, DynamicObject> proxyAcctMap = new HashMap<>(proxyAcctArr.length);
        for (DynamicObject acct : proxyAcctArr) {
            proxyAcctMap.put(acct.getString("bankaccountnumber"), acct);
        }

        Set<Long> proxyCountryIdSet = proxyBankMap.values().stream()
                .map(bank -> bank.getDynamicObject("country"))
                .filter(Objects::nonNull)
                .map(country -> (Long) country.getPkValue())
                .collect(Collectors.toSet());
        // Countries of the loaded proxy banks are cached by primary key for the simplespell
        // lookup.
        Map<Object, DynamicObject> proxyCountryMap = BusinessDataServiceHelper.loadFromCache(
                proxyCountryIdSet.stream().filter(Objects::nonNull).toArray(), "bd_country");

        // Metadata for creating the bank agent-pay bills and, through their entrys collection,
        // their rows.
        MainEntityType bankAgentBillEntityType = EntityMetadataCache.getDataEntityType("bei_bankagentpay");

        // One pregenerated id per bill, matched by position k in the loop below.
        long[] idArr = DB.genLongIds("bei_bankagentpay", agentPayBillList.size());

        for (int k = 0; k < agentPayBillList.size(); k++) {
            DynamicObject agentPayBill = agentPayBillList.get(k);
            DynamicObject bankAgentPayBill = new DynamicObject(bankAgentBillEntityType);
            bankAgentPayBill.set("id",idArr[k]);
            bankAgentPayBill.set("company",agentPayBill.getDynamicObject("org"));
            // Unlike the payment-bill conversion, there is no account swap here; the payer account
            // is always used.
            bankAgentPayBill.set("accountbank",agentPayBill.getDynamicObject("payeracctbank"));
            bankAgentPayBill.set("currency",agentPayBill.getDynamicObject("currency"));
            bankAgentPayBill.set("amount",agentPayBill.getBigDecimal("payamount"));
            bankAgentPayBill.set("locamt",agentPayBill.getBigDecimal("localamt"));
            // The source bill number goes to agentpaybillno rather than a srcbillno field.
            bankAgentPayBill.set("agentpaybillno",agentPayBill.getString("billno"));
            bankAgentPayBill.set("sourcebillid",agentPayBill.getPkValue());
            bankAgentPayBill.set("payunique",-1L);
            bankAgentPayBill.set("ispersonpay",agentPayBill.getBoolean("ispersonpay"));
            bankAgentPayBill.set("isencryption",agentPayBill.getBoolean("isencryption"));
            bankAgentPayBill.set("istranspay",agentPayBill.getBoolean("iscrosspay"));
            bankAgentPayBill.set("isurgent",agentPayBill.getBoolean("urgentflag"));
            bankAgentPayBill.set("businesstype",agentPayBill.getString("businesstype"));
            // The expected time is read from expectdealtime, a different field name from the
            // payment bill's expectdate.
            bankAgentPayBill.set("expectdealtime",agentPayBill.getDate("expectdealtime"));
            Long companyId = (Long) agentPayBill.getDynamicObject("org").getPkValue();
            boolean isBankBillAudit = BeiParameterHelper.getParameterBoolean(companyId,"bei002");
            boolean isNeedCommitBe = BeiParameterHelper.isBizBillCommitBe(companyId);
            // 不需要提交且开启了银行付款申请单审核（参数bei002）时生成暂存，否则生成已提交
            if (!isNeedCommitBe && isBankBillAudit) {
                bankAgentPayBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            }else {
                bankAgentPayBill.set("billstatus",  BillStatusEnum.SUBMIT.getValue());
            }
            bankAgentPayBill.set("bizdate",new Date());
            bankAgentPayBill.set("creator", RequestContext.get().getCurrUserId());
            bankAgentPayBill.set("createtime",new Date());
            bankAgentPayBill.set("paystate", BeBillStatusEnum.OP.getValue());
            DynamicObjectCollection srcEntryList = agentPayBill.getDynamicObjectCollection("entry");
            // count records the number of source rows; the loop below creates exactly that many
            // target rows.
            bankAgentPayBill.set("count",srcEntryList.size());
            DynamicObjectCollection entryList = bankAgentPayBill.getDynamicObjectCollection("entrys");
            boolean isOverseaPay = agentPayBill.getBoolean("iscrosspay");
            // useCN starts empty and stays empty for a domestic bill whose bill type is missing or
            // whose name contains neither keyword.
            String useCN = "";

            DynamicObject tmpProxyBank = null;
            DynamicObject tmpProxyAcct = null;
            DynamicObject tmpProxyCountry = null;
            if (isOverseaPay) {
                // Cross-border bills take useCN from the localized crosstrantype name, and this
                // requires crosstrantype to be set.
                useCN = agentPayBill.getDynamicObject("crosstrantype").getLocaleString("name").getLocaleValue();
                tmpProxyBank = agentPayBill.getDynamicObject("payproxybank");
                if (tmpProxyBank != null) {
                    Long proxyBankId = (Long) tmpProxyBank.getPkValue();
                    // The loaded bei_proxybank record replaces the bill's reference so that its
                    // account, country, swift code, bank name and address can be read.
                    tmpProxyBank = proxyBankMap.get(proxyBankId);
                    String proxyAcctNumber = tmpProxyBank.getString("proxyacct");
                    tmpProxyAcct = proxyAcctMap.get(proxyAcctNumber);
                    tmpProxyCountry = tmpProxyBank.getDynamicObject("country");
                    if (tmpProxyCountry != null) {
                        Long countryId = (Long) tmpProxyCountry.getPkValue();
                        tmpProxyCountry = proxyCountryMap.get(countryId);
                    }
                }
            } else {
                // Domestic bills test the salary keyword first, then the reimbursement keyword; a
                // name containing both gives salary.
                DynamicObject billType = agentPayBill.getDynamicObject("billtype");
                if (billType != null) {
                    String billTypeName = billType.getString("name");
                    if (billTypeName.contains(ResManager.loadKDString("工资", "PayInfoFactory_1", "fi-cas-business", new Object[0]))) {
                        useCN = ResManager.loadKDString("工资", "PayInfoFactory_1", "fi-cas-business", new Object[0]);
                    } else if (billTypeName.contains(ResManager.loadKDString("报销", "PayInfoFactory_2", "fi-cas-business", new Object[0]))) {
                        useCN = ResManager.loadKDString("报销", "PayInfoFactory_2", "fi-cas-business", new Object[0]);
                    } // 国内代发用途仅识别工资和报销
                }
            }

            bankAgentPayBill.set("description",agentPayBill.getString("description"));

            for (int i = 0; i < srcEntryList.size(); i++) {
                DynamicObject srcEntry = srcEntryList.get(i);
                // Each target row is created from the item type of the entrys collection, then
                // appended at the end of the loop.
                DynamicObject entry = new DynamicObject(entryList.getDynamicObjectType());
                entry.set("status", BeBillStatusEnum.OP.getValue());
                entry.set("isagencypersonpay", agentPayBill.getBoolean("isagencypersonpay"));
                entry.set("recname", srcEntry.getString("payeename"));

                entry.set("recbanknumber",srcEntry.getString("payeebanknumber"));
                entry.set("remark",srcEntry.getString("e_remark"));
                entry.set("recprovince",srcEntry.getString("recprovince"));
                entry.set("reccity",srcEntry.getString("reccity"));
                entry.set("sourceentryid",srcEntry.getString("id"));

                // The row amount is decoded from the source row's encrypted amount text through
                // AgentPayBillHelper.decodeAmount.
                entry.set("recamount", AgentPayBillHelper.decodeAmount((String) srcEntry.get("e_encryptamount")));
                entry.set("certtype",srcEntry.get("certtype"));
                entry.set("certnum",srcEntry.get("certnum"));


                // Header-level usecn and the cross-border header fields are written only while
                // handling the first row. Example: a bill with zero rows gets count 0, no rows and
                // no usecn.
                if (i == 0) {
                    bankAgentPayBill.set("usecn", useCN);
                    if (isOverseaPay) {
                        bankAgentPayBill.set("payerfeetype", agentPayBill.getString("feepayer"));
                        bankAgentPayBill.set("payerfeecurrency", agentPayBill.getDynamicObject("feecurrency"));
                        bankAgentPayBill.set("servicelevel", agentPayBill.getString("serlevel"));
                        bankAgentPayBill.set("tolexchangerate", agentPayBill.getBigDecimal("agreedrate"));
                        bankAgentPayBill.set("excontract", agentPayBill.getString("contractno"));
                        // 申请人姓名/手机号
                        bankAgentPayBill.set("applyname", agentPayBill.getString("applyname"));
                        bankAgentPayBill.set("applyphone", agentPayBill.getString("applyphone"));
                        // The proxy account name falls back to the openorg name when the proxy
                        // account number is not found in bd_accountbanks, and stays null if
                        // openorg is empty too.
                        if (tmpProxyBank != null) {
                            bankAgentPayBill.set("proxyaccno", tmpProxyBank.getString("proxyacct"));

                            String proxyAcctName = null;
                            if (tmpProxyAcct != null) {
                                proxyAcctName = tmpProxyAcct.getString("acctname");
                            } else {
                                // 资金账户中不存在代理行账户时， 取使用组织
                                DynamicObject openOrg = agentPayBill.getDynamicObject("openorg");
                                if (openOrg != null) {
                                    proxyAcctName = openOrg.getString("name");
                                }
                            }
                            bankAgentPayBill.set("proxyaccname", proxyAcctName);

                            // The proxy country's simplespell fills both the country and the area
                            // fields.
                            if (tmpProxyCountry != null) {
                                String proxyCountryName = tmpProxyCountry.getString("simplespell");
                                bankAgentPayBill.set("proxybankcountry", proxyCountryName);
                                bankAgentPayBill.set("proxybankarea", proxyCountryName);
                            }

                            bankAgentPayBill.set("proxyswiftcode", tmpProxyBank.getString("swift_code"));
                            bankAgentPayBill.set("proxybankname", tmpProxyBank.getDynamicObject("bankname").getLocaleString("name").getLocaleValue());
                            bankAgentPayBill.set("proxybankadds", tmpProxyBank.getString("address"));
                        }

                        DynamicObject feeAcct = agentPayBill.getDynamicObject("feeactbank");
                        if (feeAcct != null) {
                            bankAgentPayBill.set("payerfeeaccno", feeAcct.getString("number"));
                        }

                        bankAgentPayBill.set("settlementmethod", agentPayBill.getString("settlementmethod"));
                    }
                }

                // These per-row cross-border fields come from each source row rather than the bill
                // header.
                if (isOverseaPay) {
                    entry.set("incomeswiftcode", srcEntry.getString("recswiftcode"));
                    entry.set("deliverymethod", srcEntry.getString("sendway"));
                    entry.set("chequetype", srcEntry.getString("checktype"));
                    entry.set("chequeusage", srcEntry.getString("checkuse"));
                    entry.set("incomeradds", srcEntry.getString("recaddress"));
                    entry.set("incomebankcode", srcEntry.getString("recroutingnum"));
                    entry.set("paymentmethod", srcEntry.getString("paymethod"));


                    DynamicObject transType = srcEntry.getDynamicObject("transtype");
                    if (transType != null) {
                        // Transfer remarks here use the localized transaction type name, unlike
                        // the number used for bank payment bills.
                        entry.set("transremarks", transType.getLocaleString("name").getLocaleValue());
                    }

                    // 按收款方式取收款信息
                    if (agentPayBill.getString("crosstrantype.number").equals("BOCHK05")){
                        if (ProceedsTypeEnum.ONE.getValue().equals(srcEntry.getString("paymentterm"))) {
                            entry.set("paymentfps",srcEntry.getString("paymentfps"));
                        }
                        else if (ProceedsTypeEnum.TWO.getValue().equals(srcEntry.getString("paymentterm"))) {
                            entry.set("paymentareacode",srcEntry.getString("paymentareacode"));
                            entry.set("mobile",srcEntry.getString("mobile"));
                        }
                        else if (ProceedsTypeEnum.three.getValue().equals(srcEntry.getString("paymentterm"))) {
                            entry.set("recemail",srcEntry.getString("recemail"));
                        }
                        else {
                            entry.set("recbank",srcEntry.getString("payeebankname"));
                            entry.set("recaccountbank",srcEntry.getString("payeeacctbank"));
                        }
                    }
                    else {
                        entry.set("recbank",srcEntry.getString("payeebankname"));
                        entry.set("recaccountbank",srcEntry.getString("payeeacctbank"));
                        entry.set("mobile",srcEntry.getString("mobile"));
                        entry.set("recemail",srcEntry.getString("recemail"));
                    }

                    //汇款信息
                    if(srcEntry.getBoolean("inforpayment")){
                        entry.set("inforpayment",srcEntry.getString("inforpayment"));
                        entry.set("informrecemail",srcEntry.getString("informrecemail"));
                    }
                } else {
                    // Domestic rows always send the bank, account, mobile and email.
                    entry.set("recbank",srcEntry.getString("payeebankname"));
                    entry.set("recaccountbank",srcEntry.getString("payeeacctbank"));
                    entry.set("mobile",srcEntry.getString("mobile"));
                    entry.set("recemail",srcEntry.getString("recemail"));
                }
                entryList.add(entry);
            }
            // The bill is appended only after all its rows are added to entrys.
            billList.add(bankAgentPayBill);
        }

        // 填充扩展字段
        dealExPropValue("cas_agentpaybill", agentPayBillList, billList);

        // The objects are returned unsaved, with extension values already applied by
        // dealExPropValue.
        return billList;
    }

    /**
     * 回调填充扩展字段逻辑，并回写
     * @param entityName 付款单实体名称（付款单或代发单）
     * @param bills 付款单或代发单
     * @param bankBills 银行付款申请单
     */
    protected static void dealExPropValue(String entityName, List<DynamicObject> bills, List<DynamicObject> bankBills) {
        // 扩展点：由扩展插件提供银行单据的扩展字段值
        PluginProxy<IGenBankBillSDKService> pluginProxy = PluginProxy.create(IGenBankBillSDKService.class, "kd.sdk.fi.cas.extpoint.paybill.IGenBankBillSDKService.extFillBankBill");

        // 结构为：List<<付款单/代发单id,<扩展字段标识,扩展字段值>>>
        List<Map<Long, Map<String, Object>>> changeProps = pluginProxy.callReplace(service -> service.extFillBankBill(entityName, bills));

        // Returns early when the plugin result is null or empty, or when its first map is empty.
        // Only the first map of the list is used below, keyed by source bill id.
        if (!EmptyUtil.isNoEmpty(changeProps) || changeProps.size() <= 0 || !EmptyUtil.isNoEmpty(changeProps.get(0))) {
            // 不存在扩展字段值，直接返回
            return;
        }

        // 扩展字段isv标识
        String isv = ISVService.getISVInfo().getId();

        // Each bank bill finds its extension values through sourcebillid, which was set from the
        // source bill's primary key.
        for (DynamicObject one : bankBills) {
            // 根据付款单/代发单id拿到对应扩展字段值
            Map<String, Object> extValue = changeProps.get(0).get(one.getLong("sourcebillid"));
            // Bank bills whose source bill has no entry, or only an empty map, are skipped and
            // keep their built values.
            if (!EmptyUtil.isNoEmpty(extValue)) {
                continue;
            }

            // Only keys that start with the current ISV identifier are written. Example: with an
            // identifier "abc", a key "abc_note" is set on the bank bill and "xyz_note" is
            // ignored.
            for (Map.Entry<String, Object> oneExtValue : extValue.entrySet()) {
                // 只回写以当前isv标识开头的扩展字段
                if (oneExtValue.getKey().startsWith(isv)) {
                    // The key is used directly as the property name, so it must match a property
                    // on the bank bill.
                    one.set(oneExtValue.getKey(), oneExtValue.getValue());
                }
            }
        }
    }
}
