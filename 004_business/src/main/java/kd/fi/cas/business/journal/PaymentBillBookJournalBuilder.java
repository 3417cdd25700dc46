/*
 * Builds cash-journal records from payment bills: an outgoing record for the payer account and, in
 * some cases, an incoming record for a payee account that belongs to the paying organization. The
 * single-bill method and the batch method follow the same path: skip settlement types "5" and "6",
 * add the payer record, stop for customer or supplier payees, then decide on the payee record.
 * That decision is either the cash-bill or own-organization cash rule, or parameter cs1047
 * combined with a non-virtual payee bank account. Both record builders start from
 * createBaseJournal, which copies bill-level amounts, rate, dates and references through
 * setBillValue and turns each bill entry line into one journal entry. setOption should be called
 * before building, because without it a missing pay date is resolved to null.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * <p>
 * 付款单-登账构建
 */
public class PaymentBillBookJournalBuilder extends AbstractBookJournalBuilder {

    /**
     * Shared logger for the decision branches below; it only writes diagnostic text and does not
     * affect the records built.
     */
    private static Log logger = LogFactory.getLog(PaymentBillBookJournalBuilder.class);
    /**
     * Operation option supplied through setOption and read only by getPayDate; while it is null,
     * getPayDate returns null for every bill.
     */
    private OperateOption option;

    /**
     * 根据付款单数据构建流水
     *
     * @param info 付款单数据
     * @return 流水信息
     */
    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObject info) {
        // Returned as is, and left empty when the settlement type is "5" or "6".
        List<JournalInfo> journalInfoList = new ArrayList<>();
        // 结算方式类型为5、6时不生成流水
        DynamicObject settleType = info.getDynamicObject("settletype");
        // The bill must carry a settletype here, because it is dereferenced without a null check;
        // the batch method tolerates a missing one.
        String settlementType = settleType.getString("settlementtype");
        // Despite the variable name, only the two codes "5" and "6" are tested; any other code, or
        // null, continues to build records.
        boolean isDraft = "5".equals(settlementType) || "6".equals(settlementType);
        if (isDraft) {
            return journalInfoList;
        }

        // 生成付款方账户记录
        JournalInfo payerJournal = bookPayerJournal(info);
        // When a list is returned non-empty, the payer record is always its first element.
        journalInfoList.add(payerJournal);

        // 生成收款方账户记录
        String payeeType = info.getString("payeetype");
        // 客户/供应商不需要生成对方账户流水
        if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)
                || AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)) {
            logger.info("CUSTOMER || SUPPLIER:" + payeeType);
            // For customer or supplier payees the list holds only the payer record.
            return journalInfoList;
        }


        // 收款方为本组织、结算方式为现金且关联其他流程时，生成收款方流水
        boolean needBookOppJournal = (AsstActTypeEnum.COMPANY.getValue().equals(payeeType) &&
                SettleMentTypeEnum.MONEY.getValue().equals(settlementType)) &&
                EmptyUtil.isNoEmpty(info.getDynamicObject("org")) &&
                info.getDynamicObject("org").getLong("id") == info.getLong("payee") &&
                info.getBoolean("relateotherflow");
        DynamicObject billType = info.getDynamicObject("billtype");
        // Because && binds tighter than ||, a null billtype still reaches this branch when
        // needBookOppJournal is true.
        if (billType != null && BillTypeConstants.PAYBILL_CASH.equals(billType.getLong("id")) || needBookOppJournal) {
            // A payee bank or cash account must be present; otherwise no payee record is added and
            // the list holds only the payer record.
            if (CasHelper.isNotEmpty(info.get("payeeacctbank")) || CasHelper.isNotEmpty(info.get("payeeacctcash"))) {
                JournalInfo oppJournal = bookOppJournal(info);
                journalInfoList.add(oppJournal);
            }
        } else {
            // 内转账生成收款方流水处理
            boolean cs1047 = SystemParameterHelper.getParameterBoolean(info.getDynamicObject("org").getLong("id"), "cs1047");
            logger.info("cs1047 is:" + cs1047);
            if (cs1047) {
                // 收款方为本组织时生成收款方流水
                String orgName = info.getDynamicObject("org").getString("name") == null ? "" : info.getDynamicObject("org").getString("name");
                logger.info("orgName:{}", orgName);
                // The payee counts as the own organization when its id matches the org key or its
                // name matches the org name.
                if (info.getDynamicObject("org").getPkValue().equals(info.getLong("payee")) || orgName.equals(info.getString("payeename"))) {
                    logger.info(CasHelper.isNotEmpty(info.get("payeeacctbank")) ? "payeeacctbank not null" : "payeeacctbank is null");
                    // 收款银行账户不属于虚拟账户时才生成收款方流水
                    logger.info(String.format("sourcebilltype:[%1$s]", info.getString("sourcebilltype")));
                    // Only a payee bank account is considered in this branch; a bill with only a
                    // payee cash account gets no payee record here.
                    if (CasHelper.isNotEmpty(info.get("payeeacctbank"))) {
                        // Bills whose sourcebilltype is fca_transdownbill or fca_transupbill,
                        // compared without case, never get a payee record in this branch.
                        if (!"fca_transdownbill".equalsIgnoreCase(info.getString("sourcebilltype"))
                                && !"fca_transupbill".equalsIgnoreCase(info.getString("sourcebilltype"))) {
                            // If the account cannot be loaded, no payee record is added.
                            DynamicObject accountBank = AccountBankHelper.getAccountBankById(info.getLong("payeeacctbank"));
                            logger.info(accountBank != null ? "accountBank != null" : "accountBank == null");
                            if (accountBank != null) {
                                logger.info("account id:" + accountBank.getPkValue());
                                DynamicObject bank = accountBank.getDynamicObject("bank");
                                // The first virtual check uses the account's own isvirtual flag;
                                // the bank category is checked afterwards.
                                boolean isVirtual = accountBank.getBoolean("isvirtual");
                                logger.info(!isVirtual ? "isVirtual != null" : "isVirtual == null");
                                if (!isVirtual) {  // 非虚拟户
                                    // Loads the account's financial institution with only the
                                    // bank_cate field, which is all the check below needs.
                                    DynamicObject bankLoad = BusinessDataServiceHelper.loadSingle(bank.getPkValue(),
                                            "bd_finorginfo", // 金融机构
                                            "bank_cate");  // 银行类别
                                    DynamicObject bankCate = bankLoad.getDynamicObject("bank_cate");
                                    // The payee record is added when the institution has no bank
                                    // category, or when checkVirtualAcct returns false for that
                                    // category id.
                                    if ((CasHelper.isEmpty(bankCate)) ||
                                            (!VisibleVirtualAcctHelper.checkVirtualAcct(bankCate.getLong("id")))) {
                                        JournalInfo oppJournal = bookOppJournal(info);
                                        journalInfoList.add(oppJournal);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return journalInfoList;
    }

    /**
     * 内转流水
     *
     * @param list 流水
     * @param info 付款单据
     */
    private void getBankJournalInner(List<JournalInfo> list, DynamicObject info) {
        //内转流水生成
        DynamicObject innerAccount = info.getDynamicObject("inneraccount");
        if (innerAccount == null) {
            return;
        }

        // Passing true means that, on bills with isdiffcur set, entry amounts are converted with
        // the agreed and payment rates, unlike in bookOppJournal.
        JournalInfo journal = createBaseJournal(info, true);
        journal.setOrg(info.getDynamicObject("org"));
        journal.setAccountBank(innerAccount);
        // These two lines replace the credit-side amounts that setBillValue wrote, turning the
        // record into an incoming one.
        journal.setCreditAmount(BigDecimal.ZERO);
        journal.setDebitAmount(info.getBigDecimal("actpayamt"));
        // 收入
        journal.setDirection(1);
        // The counterparty is the paying organization itself.
        journal.setOppUnit(CasHelper.getLocalValue(info.getDynamicObject("org"), "name"));
        // The counterparty account number comes from the payer bank account first, then from the
        // payer cash account; with neither, it stays unset.
        DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
        if (payerAcctBank != null) {
            journal.setOppAcctNumber(payerAcctBank.getString("bankaccountnumber"));
        } else {
            DynamicObject payerAcctCash = info.getDynamicObject("payeracctcash");
            if (payerAcctCash != null) {
                journal.setOppAcctNumber(payerAcctCash.getString("number"));
            }
        }
        DynamicObject payerBank = info.getDynamicObject("payerbank");
        if (payerBank != null) {
            journal.setOppBank(CasHelper.getLocalValue(payerBank, "name"));
        }
        journal.setBatchNo(info.getString("bankcheckflag_tag"));
        list.add(journal);
    }

    /**
     * Builds the incoming record for a payee account of the paying organization. It passes false
     * so entry amounts keep e_actamt and e_localamt, and it takes the currency from "currency"
     * rather than "dpcurrency".
     */
    private JournalInfo bookOppJournal(DynamicObject info) {
        JournalInfo journalInfo = createBaseJournal(info, false);
        journalInfo.setOrg(info.getDynamicObject("org"));
        journalInfo.setCurrency(info.getDynamicObject("currency"));
        long payeeAcctBank = info.getLong("payeeacctbank");
        long payeeAcctCash = info.getLong("payeeacctcash");
        // A payee bank account takes precedence: when both ids are set, only the bank account is
        // used, and with neither, no account is attached.
        if (CasHelper.isNotEmpty(payeeAcctBank)) {
            // 银行账号
            DynamicObject accountBankById = AccountBankHelper.getAccountBankById(payeeAcctBank);
            if (accountBankById != null) {
                logger.info("account id:" + accountBankById.getPkValue());
            }
            // A bank account that fails to load is still set, as null.
            journalInfo.setAccountBank(accountBankById);
        } else if (CasHelper.isNotEmpty(payeeAcctCash)) {
            // 现金账号
            DynamicObject accountCashById = AccountCashHelper.getAccountCashById(payeeAcctCash);
            if (accountCashById != null) {
                logger.info("account id:" + accountCashById.getPkValue());
            }
            journalInfo.setAccountCash(accountCashById);
        }

        // Replaces setBillValue's credit-side amounts: credit becomes zero and debit becomes
        // actpayamt.
        journalInfo.setCreditAmount(BigDecimal.ZERO);
        journalInfo.setDebitAmount(info.getBigDecimal("actpayamt"));
        // 收入
        journalInfo.setDirection(1);
        journalInfo.setOppUnit(CasHelper.getLocalValue(info.getDynamicObject("org"), "name"));
        // The counterparty account number uses the same fallback as in getBankJournalInner: payer
        // bank number, else payer cash number.
        DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
        if (payerAcctBank != null) {
            journalInfo.setOppAcctNumber(payerAcctBank.getString("bankaccountnumber"));
        } else {
            DynamicObject payerAcctCash = info.getDynamicObject("payeracctcash");
            if (payerAcctCash != null) {
                journalInfo.setOppAcctNumber(payerAcctCash.getString("number"));
            }
        }
        if (info.getDynamicObject("payerbank") != null) {
            journalInfo.setOppBank(info.getDynamicObject("payerbank").getLocaleString("name").getLocaleValue());
        }
        journalInfo.setBatchNo(info.getString("bankcheckflag_tag"));
        // Payer and payee records both use the same receipt/payment base type, with the bill's
        // payment type.
        journalInfo.setRpBaseType("cas_paymentbilltype");
        journalInfo.setRpType(info.getDynamicObject("paymenttype"));
        return journalInfo;
    }

    /**
     * Builds the outgoing record. It keeps the credit and local amounts from setBillValue and
     * copies both payer accounts exactly as the bill holds them.
     */
    private JournalInfo bookPayerJournal(DynamicObject info) {
        JournalInfo journalInfo = createBaseJournal(info, true);
        journalInfo.setOrg(info.getDynamicObject("org"));
        journalInfo.setCurrency(info.getDynamicObject("dpcurrency"));
        journalInfo.setAccountBank(info.getDynamicObject("payeracctbank"));
        journalInfo.setAccountCash(info.getDynamicObject("payeracctcash"));
        journalInfo.setOppUnit(info.getString("payeename"));
        journalInfo.setOppAcctNumber(info.getString("payeebanknum"));

        // The counterparty bank is the payee bank object's localized name when present, else the
        // free-text payeebankname.
        DynamicObject payeeBank = info.getDynamicObject("payeebank");
        if (payeeBank != null) {
            journalInfo.setOppBank(payeeBank.getLocaleString("name").getLocaleValue());
        } else {
            journalInfo.setOppBank(info.getString("payeebankname"));
        }
        // 支出
        journalInfo.setDirection(2);
        journalInfo.setBatchNo(info.getString("bankcheckflag_tag"));

        // All three parameters are read for the bill's organization, so the org must be present.
        boolean isBillBookJournal = SystemParameterHelper.isBillBookJournal(info.getDynamicObject("org").getLong("id"));
        boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournal(info.getDynamicObject("org").getLong("id"));
        boolean isBookInner = SystemParameterHelper.getParameterBoolean(info.getDynamicObject("org").getLong("id"), "is_book_inner");
        DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");
        // 凭证混合登账和单据登账模式，关联支付身份登账
        if (isBookInner && (isBillBookJournal || isVoucherMixBookJournal)) {
            // 关联支付且支付身份类型为0时，付款账户取内部账户
            boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(info);
            if (isLinkagePayment && paymentIdentify != null) {
                String type = paymentIdentify.getString("type");
                DynamicObject innerAccount = info.getDynamicObject("inneraccount");
                if ("0".equals(type) && innerAccount != null) {
                    // Reloads the inner account as a bank account by its id; a failed load leaves
                    // the bank account null.
                    journalInfo.setAccountBank(AccountBankHelper.getAccountBankById(innerAccount.getLong("id")));
                }
            }
        }

        journalInfo.setRpBaseType("cas_paymentbilltype");
        journalInfo.setRpType(info.getDynamicObject("paymenttype"));
        return journalInfo;
    }

    /**
     * Creates a record with the bill-level values and one entry per bill entry line. isPay selects
     * whether foreign-currency conversion is applied to the entries.
     */
    private JournalInfo createBaseJournal(DynamicObject info, boolean isPay) {
        JournalInfo journalInfo = new JournalInfo();
        // setBillValue sets the source bill type to the entity name; the two checks below override
        // it for the synonym and cash bill types only.
        setBillValue(journalInfo, info);

        DynamicObject billType = info.getDynamicObject("billtype");
        if (billType != null) {
            long type = billType.getLong("id");
            if (BillTypeConstants.PAYBILL_SYN.equals(type)) {
                journalInfo.setSourceBillType("cas_paybill_synonym");
            }
            if (BillTypeConstants.PAYBILL_CASH.equals(type)) {
                journalInfo.setSourceBillType("cas_paybill_cash");
            }
        }

        // 付款单分录
        DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
        // Entries keep the order of the bill's entry lines, and an empty entry collection gives an
        // empty entry list.
        List<JournalEntryInfo> entryList = new ArrayList<>(entryColl.size());
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject entry = entryColl.get(i);
            JournalEntryInfo entryInfo = new JournalEntryInfo();
            // 分录的付款金额是付款币别
            BigDecimal e_actamt = entry.getBigDecimal("e_actamt");
            // By default the entry carries the bill entry's own amount and local amount without
            // conversion.
            entryInfo.setAmount(e_actamt);
            entryInfo.setLocalAmount(entry.getBigDecimal("e_localamt"));

            // 外币公式：付款金额 = 结算金额 * 约定汇率
            if (info.getBoolean("isdiffcur") && isPay) {
                DynamicObject dpCurrency = info.getDynamicObject("dpcurrency");
                String agreedquotation = info.getString("agreedquotation");
                // 按付款币别的金额精度计算，付款币别为空时精度取10
                if (dpCurrency != null) {
                    // The rounding precision is the payment currency's amtprecision, or 10 when
                    // that currency is missing.
                    entryInfo.setAmount(QuotationHelper.callToCurrency(e_actamt, info.getBigDecimal("agreedrate"), agreedquotation, dpCurrency.getInt("amtprecision")));
                } else {
                    entryInfo.setAmount(QuotationHelper.callToCurrency(e_actamt, info.getBigDecimal("agreedrate"), agreedquotation, 10));
                }


                // 获取本位币的金额精度计算 ：本位币金额 = 付款金额 * 付款汇率
                DynamicObject baseCurrency = info.getDynamicObject("basecurrency");
                String dppayquotation = info.getString("dppayquotation");
                if (baseCurrency != null) {
                    // The local amount is derived from the already converted amount set just
                    // above, so the two steps must stay in this order.
                    entryInfo.setLocalAmount(QuotationHelper.callToCurrency(entryInfo.getAmount(), info.getBigDecimal("dpexchangerate"), dppayquotation, baseCurrency.getInt("amtprecision")));
                } else {
                    entryInfo.setLocalAmount(QuotationHelper.callToCurrency(entryInfo.getAmount(), info.getBigDecimal("dpexchangerate"), dppayquotation, 10));
                }

            }

            // The fund flow item is copied from each entry whether or not conversion ran.
            entryInfo.setFundFlowItem(entry.getDynamicObject("e_fundflowitem"));
            entryList.add(entryInfo);
        }
        journalInfo.setEntry(entryList);

        return journalInfo;
    }

    private void setBillValue(JournalInfo journalInfo, DynamicObject info) {
        // The rate starts as dpexchangerate, and exchangerate replaces it for fee-paying bills
        // that carry both fields.
        BigDecimal rate = info.getBigDecimal("dpexchangerate");
        // containsProperty guards these reads, because not every bill entity passed in has feepay
        // or exchangerate.
        if (info.containsProperty("feepay") && info.containsProperty("exchangerate") && info.getBoolean("feepay")) {
            rate = info.getBigDecimal("exchangerate");
        }

        // 汇率为0时按1处理
        if (rate.compareTo(BigDecimal.ZERO) == 0)
            rate = BigDecimal.ONE;

        // Without singlestream, credit is totalpayamt, the fee is set and the local amount is
        // computed with dppayquotation. With singlestream, dpamt and dplocalamt are taken directly
        // and no fee is set.
        if (!info.getBoolean("singlestream")) {
            DynamicObject baseCurrency = info.getDynamicObject("basecurrency");
            String quotation = info.getString("dppayquotation");
            BigDecimal totalpayamt = info.getBigDecimal("totalpayamt");
            journalInfo.setCreditAmount(totalpayamt);
            journalInfo.setFee(info.getBigDecimal("fee"));
            BigDecimal localAmount = BigDecimal.ZERO;
            // 获取本位币的金额精度计算
            if (baseCurrency != null) {
                localAmount = QuotationHelper.callToCurrency(totalpayamt, rate, quotation, baseCurrency.getInt("amtprecision"));
            } else {
                localAmount = QuotationHelper.callToCurrency(totalpayamt, rate, quotation, 10);
            }
            journalInfo.setLocalAmount(localAmount);
        } else {
            journalInfo.setCreditAmount(info.getBigDecimal("dpamt"));
            journalInfo.setLocalAmount(info.getBigDecimal("dplocalamt"));
        }
        // For fee-paying bills that have all four fields, the local amount is recomputed with
        // payquotation, replacing the value from either branch above, while the rate stays as
        // chosen.
        if (info.containsProperty("feepay") && info.containsProperty("basecurrency") && info.containsProperty("payquotation") && info.containsProperty("totalpayamt") && info.getBoolean("feepay")) {
            DynamicObject baseCurrency = info.getDynamicObject("basecurrency");
            String quotation = info.getString("payquotation");
            BigDecimal totalpayamt = info.getBigDecimal("totalpayamt");
            BigDecimal localAmount = BigDecimal.ZERO;
            // 获取本位币的金额精度计算
            if (baseCurrency != null) {
                localAmount = QuotationHelper.callToCurrency(totalpayamt, rate, quotation, baseCurrency.getInt("amtprecision"));
            } else {
                localAmount = QuotationHelper.callToCurrency(totalpayamt, rate, quotation, 10);
            }
            journalInfo.setLocalAmount(localAmount);
        }
        // Debit is zero for the base record; the incoming builders replace it afterwards.
        journalInfo.setDebitAmount(BigDecimal.ZERO);
        journalInfo.setExchangeRate(rate);
        journalInfo.setBizDate(info.getDate("bizdate"));
        journalInfo.setDescription(info.getString("description"));
        journalInfo.setSource(2);
        journalInfo.setSettlementType(info.getDynamicObject("settletype"));
        journalInfo.setSettlementNumber(info.getString("settletnumber"));
        if (info.containsProperty("bookdate")) {
            journalInfo.setBookDate(info.getDate("bookdate"));
        }
        logger.info("出纳：" + info.get("cashier"));
        // The cashier value is wrapped as a bos_user object before it is set.
        journalInfo.setCashier(DynamicObjectHelper.wapDynamic("bos_user", info.get("cashier")));

        // The entity name serves as a default that createBaseJournal may override for two bill
        // types.
        journalInfo.setSourceBillType(info.getDataEntityType().getName());
        journalInfo.setSourceBillNumber(info.getString("billno"));
        journalInfo.setBillno(info.getString("billno"));
        journalInfo.setSourceBillId(info.getLong("id"));

        journalInfo.setBankCheckFlag(info.getString("bankcheckflag_tag"));
        // The bank check entity is the bankcheckentity collection when it has rows, otherwise the
        // bankcheckflag_tag string.
        if (info.containsProperty("bankcheckentity")) {
            DynamicObjectCollection bankEntry = info.getDynamicObjectCollection("bankcheckentity");
            if (bankEntry.size() > 0) {
                journalInfo.setBankCheckEntity(info.getDynamicObjectCollection("bankcheckentity"));
            } else {
                journalInfo.setBankCheckEntity(info.getString("bankcheckflag_tag"));
            }
        } else {
            journalInfo.setBankCheckEntity(info.getString("bankcheckflag_tag"));
        }

        // Pay date and pd both start from paydate; the block below fills them only when paydate is
        // empty.
        journalInfo.setPayDate(info.getDate("paydate"));
        journalInfo.setPaychannel(info.getString("paymentchannel"));
        journalInfo.setTraceDate(info.getDate("acttradedate"));
        journalInfo.setPd(info.getDate("paydate"));
        journalInfo.setAvd(info.getDate("expectdate"));
        journalInfo.setFeepayer(info.getString("feepayer"));
        journalInfo.setPreparationdate(info.getDate("createtime"));

        // 单据付款日期为空时按参数确定付款日期，支付渠道在cs109中时同时更新付款日期
        String payChannel = info.getString("paymentchannel");
        // cs109 is read for every bill, even when paydate is present and the set is not used.
        Set<String> cs109 = SystemParameterHelper.getParameterComboxs(info.getDynamicObject("org").getLong("id"), "cs109");
        // With an empty paydate, pd takes the resolved date, which is null without an option.
        // payDate is set too only when the channel is in cs109; otherwise it stays empty.
        if (EmptyUtil.isEmpty(info.getDate("paydate"))) {
            DynamicObject org = info.getDynamicObject("org");

            Set<Long> setOrfIds = new HashSet<>(2);
            // getPayDate reads the selectpaydate parameter for this single organization.
            setOrfIds.add(org.getLong("id"));
            // 获取付款日期
            Date payDate = getPayDate(info, setOrfIds);
            journalInfo.setPd(payDate);
            if (cs109.contains(payChannel)) {
                journalInfo.setPayDate(payDate);
            }
        }
    }

    /**
     * 判断是否为BEI支付渠道
     */
    private boolean isBeiPay(DynamicObject info) {
        // Returns true only when paymentchannel equals the BEI value; a null channel returns
        // false.
        String paymentchannel = info.getString("paymentchannel");
        if (PaymentChannelEnum.BEI.getValue().equals(paymentchannel))
            return true;
        return false;
    }


    /**
     * 付款单不支持批量登账，调用时抛出异常
     *
     * @param billColl 付款单数据
     * @return 不返回
     */
    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
        // Batch building of payment bills goes through getJournalInfoLists; this overload always
        // throws with a localized message.
        throw new RuntimeException(ResManager.loadKDString("付款单暂不支持批量登账。", "PaymentBillBookJournalBuilder_0", "fi-cas-business", new Object[0]));
    }

    /**
     * Applies the single-bill rules to many bills, but fetches cs1047 and the virtual flags of
     * payee bank accounts once for all of them. It returns a map from bill id to that bill's
     * records, and every processed bill gets an entry, possibly an empty list.
     */
    @Override
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {

        Map<Long, List<JournalInfo>> listMap = new HashMap<>(); // 所有的

        // Only bills with an org add to the parameter query; bills without one are still processed
        // below.
        Set<Long> orgIds = billColl.stream()
                .filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org")))
                .map(d -> d.getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());

        // The result is keyed by the organization id as a string, which is why the lookup below
        // uses String.valueOf.
        Map<String, Object> cs1047Map = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs1047");

        // Payee bank ids are deduplicated, so several bills that share an account cause one lookup
        // row.
        Set<Long> acctIds = billColl.stream()
                .filter(d -> CasHelper.isNotEmpty(d.getLong("payeeacctbank")))
                .map(d -> d.getLong("payeeacctbank"))
                .collect(Collectors.toSet());

        // 收款银行账户是否为虚拟户
        Map<Long, Boolean> acctBankMap = new HashMap<>(acctIds.size());
        // With no payee bank ids the query is skipped and the map stays empty.
        if (acctIds.size() > 0) {
            // Only the account's own isvirtual flag is fetched; unlike the single-bill path, no
            // bank-category check is made.
            DynamicObjectCollection acctBanks = QueryServiceHelper.query("bd_accountbanks", "id,isvirtual", new QFilter[]{new QFilter("id", "in", acctIds)});
            acctBankMap = acctBanks.stream()
                    .collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getBoolean("isvirtual")));
        }

        for (DynamicObject info : billColl) {

            List<JournalInfo> list = new ArrayList<>();
            // Bill ids are the map keys, so a repeated id in billColl keeps only the last bill's
            // list.
            Long id = info.getLong("id");

            // 结算方式类型为5、6时不生成流水
            DynamicObject settleTypeObj = info.getDynamicObject("settletype");
            // Unlike the single-bill method, a null settletype is tolerated here and simply goes
            // on to build records.
            String settlementType = settleTypeObj == null ? null : settleTypeObj.getString("settlementtype");
            if ("5".equals(settlementType) || "6".equals(settlementType)) {
                // Skipped bills still get an entry, with an empty list.
                listMap.put(id, list);
                continue;
            }

            // 生成付款方账户记录
            JournalInfo payerJournal = bookPayerJournal(info);
            list.add(payerJournal);

            // 生成收款方账户记录
            String payeeType = info.getString("payeetype");
            // 客户/供应商不需要生成对方账户流水
            if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType) ||
                    AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)) {
                // The customer or supplier case stores only the payer record.
                listMap.put(id, list);
                logger.info("CUSTOMER || SUPPLIER:" + payeeType);
                continue;
            }


            DynamicObject org = info.getDynamicObject("org");
            DynamicObject billType = info.getDynamicObject("billtype");
            Long payeeacctbank = info.getLong("payeeacctbank");
            String sourcebilltype = info.getString("sourcebilltype");
            Long payee = info.getLong("payee");
            String payeename = info.getString("payeename");

            // 收款方为本组织、结算方式为现金且关联其他流程时，生成收款方流水
            boolean needBookOppJournal = AsstActTypeEnum.COMPANY.getValue().equals(payeeType) &&
                    EmptyUtil.isNoEmpty(info.getDynamicObject("settletype")) &&
                    SettleMentTypeEnum.MONEY.getValue().equals(info.getDynamicObject("settletype").getString("settlementtype")) &&
                    EmptyUtil.isNoEmpty(info.getDynamicObject("org")) &&
                    info.getDynamicObject("org").getLong("id") == payee &&
                    info.getBoolean("relateotherflow");

            // A missing billtype counts as not a cash payment bill.
            boolean isCashPayBill = CasHelper.isEmpty(billType) ? false :
                    BillTypeConstants.PAYBILL_CASH.longValue() == (billType.getLong("id"));

            if (isCashPayBill || needBookOppJournal) {
                if (CasHelper.isNotEmpty(info.get("payeeacctbank")) || CasHelper.isNotEmpty(info.get("payeeacctcash"))) {
                    JournalInfo oppJournal = bookOppJournal(info);
                    list.add(oppJournal);
                } else
                    logger.info("payeeacctbank is empty || payeeacctcash is empty");
            } else {
                // 内转账生成收款方流水处理
                Long orgId = CasHelper.isEmpty(org) ? 0L : org.getLong("id");
                boolean cs1047 = (Boolean) cs1047Map.get(String.valueOf(orgId));
                logger.info("---> PaymentBillBookJournalBuilder.getJournalInfoLists(): billno=[{}], cs1047=[{}]", info.getString("billno"), cs1047);
                if (cs1047) {
                    // 收款方为本组织时生成收款方流水
                    String orgName = org.getString("name") == null ? "" : org.getString("name");

                    boolean sameName = orgName.equals(payeename);
                    // The payee counts as the own organization by id match or by name match.
                    if (orgId.compareTo(payee) == 0 || sameName) {
                        // 收款银行账户不属于虚拟账户时才生成收款方流水
                        if (CasHelper.isNotEmpty(payeeacctbank)) {
                            if (!"fca_transdownbill".equalsIgnoreCase(sourcebilltype)
                                    && !"fca_transupbill".equalsIgnoreCase(sourcebilltype)) {

                                // Accounts missing from the query result count as virtual and get
                                // no payee record. For example, account 55 with isvirtual false
                                // gets a record, while an id absent from the result does not.
                                boolean isVirtAcct;
                                if (acctBankMap.get(payeeacctbank) == null) {
                                    isVirtAcct = true;
                                } else {
                                    // A non-null lookup means the map is not empty, so this always
                                    // takes the stored flag.
                                    isVirtAcct = acctBankMap.size() > 0 ? acctBankMap.get(payeeacctbank) : true;
                                }

                                if (!isVirtAcct) {  // 非虚拟户
                                    JournalInfo oppJournal = bookOppJournal(info);
                                    list.add(oppJournal);
                                }
                            }
                        }
                    }
                }

            } // else

            // Every bill that reaches the end stores its payer record and, if one was built, its
            // payee record.
            listMap.put(id, list);
        }

        return listMap;
    }

    /**
     * Stores the option that getPayDate needs; without it, bills with an empty paydate keep a null
     * pd.
     */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /**
     * 根据操作参数和"选择付款日期"参数确定付款日期，未设置操作选项时返回null
     */
    private Date getPayDate(DynamicObject paybill, Set<Long> setOrg) {
        // Without an option no pay date can be resolved, and the caller sets null.
        if (option == null) {
            return null;
        }
        Map<String, String> params = option.getVariables();
        // cs1046 comes from the operation variables, or "" when absent.
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
        //参数批量取值，参数：选择付款日期
        Map<String, Object> paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(setOrg), "selectpaydate");

        // The choice of date among the bill, cs1046, the operation variables and the parameter map
        // is made entirely by PaymentPayHelper.confirmPayDate.
        return PaymentPayHelper.confirmPayDate(paybill, cs1046, params, paydateMap);
    }
}
