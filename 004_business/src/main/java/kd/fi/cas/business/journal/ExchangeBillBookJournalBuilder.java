/*
 * Turns one exchange bill into cash or bank journal entries. It makes a credit entry for the sold
 * side and a debit entry for the bought side, plus a credit entry for the commission when its
 * local amount is positive. Each entry starts from createBaseJournal, which copies the header
 * fields the three entries share, and the side-specific method then fills currency, account, rate,
 * amounts, direction, trade date and check flag. The bill's single accounttype field decides for
 * all three entries whether the account goes into the bank slot or the cash slot. The
 * collection-based overrides return null and an empty map.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.DynamicObjectHelper;

/**
 * 汇兑单生成日记账
 */
public class ExchangeBillBookJournalBuilder extends AbstractBookJournalBuilder {

    /**
     * Returns two or three entries in a fixed order: selling, buying, then commission. For
     * example, a commissionlocalamount of 5.00 gives three entries, while 0 or a negative value
     * gives two.
     */
    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObject exchangeBill) {
        List<JournalInfo> journalInfoList = new ArrayList<>();
        // 卖出生成一条现金（银行存款）日记账
        JournalInfo sellingInfo = bookSellingJournal(exchangeBill);
        journalInfoList.add(sellingInfo);
        // 买入生成一条现金（银行存款）日记账
        JournalInfo buyingInfo = bookBuyingJournal(exchangeBill);
        journalInfoList.add(buyingInfo);
        // 如果手续费金额大于0，生成一条日记账
        if (exchangeBill.getBigDecimal("commissionlocalamount").compareTo(BigDecimal.ZERO) > 0) {
            JournalInfo commissionInfo = bookCommissionJournal(exchangeBill);
            journalInfoList.add(commissionInfo);
        }
        return journalInfoList;
    }

    /**
     * 卖出日记账
     */
    private JournalInfo bookSellingJournal(DynamicObject exchangeBill) {
        // Only the exact value bd_accountbanks selects the bank case; any other value, null
        // included, puts the account in the cash slot.
        boolean isBankAccount = "bd_accountbanks".equals(exchangeBill.getString("accounttype"));
        DynamicObject account = exchangeBill.getDynamicObject("sellingaccount");
        // 卖出账户分银行账户和现金账户，设置日记账的两个字段
        DynamicObject bankAccount = (isBankAccount ? AccountBankHelper.getAccountBankById(account.getLong("id")) : null);
        // Exactly one of bankAccount and cashAccount is non-null, and both are passed on to the
        // entry. In the bank case the full bank account record is reloaded by the account's id, so
        // a null sellingaccount throws there.
        DynamicObject cashAccount = (isBankAccount ? null : account);
        // The selling side is the credit side: direction 2 pairs with a credit of sellamount and a
        // zero debit. The buying side mirrors this with direction 1.
        JournalInfo journalSellingInfo = createBaseJournal(exchangeBill);
        // 币别，卖出现金币别
        journalSellingInfo.setCurrency(exchangeBill.getDynamicObject("sellingcurrency"));
        // 卖出方向属银行账户
        journalSellingInfo.setAccountBank(bankAccount);
        // 卖出方向属现金账户
        journalSellingInfo.setAccountCash(cashAccount);
        // 汇率，卖出汇率
        journalSellingInfo.setExchangeRate(exchangeBill.getBigDecimal("sellingexchangerate"));
        // 卖出本位币金额
        journalSellingInfo.setLocalAmount(exchangeBill.getBigDecimal("sellinglocalamount"));
        // 借方金额
        journalSellingInfo.setDebitAmount(BigDecimal.ZERO);
        // 贷方金额：卖出金额
        journalSellingInfo.setCreditAmount(exchangeBill.getBigDecimal("sellamount"));
        // 借贷方向
        journalSellingInfo.setDirection(2);
        // 交易日期
        journalSellingInfo.setTraceDate(exchangeBill.getDate("acttradedate"));
        // Each side reads its own check flag field: sellingbankcheckflag here, buybankcheckflag
        // and feebankcheckflag in the other two builders.
        journalSellingInfo.setBankCheckFlag(exchangeBill.getString("sellingbankcheckflag"));
        return journalSellingInfo;
    }

    /**
     * 买入日记账
     */
    private JournalInfo bookBuyingJournal(DynamicObject exchangeBill) {
        boolean isBankAccount = "bd_accountbanks".equals(exchangeBill.getString("accounttype"));
        DynamicObject account = exchangeBill.getDynamicObject("buyingaccount");
        // 买入账户分银行账户和现金账户，设置日记账的两个字段
        DynamicObject bankAccount = (isBankAccount ? AccountBankHelper.getAccountBankById(account.getLong("id")) : null);
        DynamicObject cashAccount = (isBankAccount ? null : account);
        // The debit comes from actualrecamount, while the local amount comes from
        // buyinglocalamount and the rate from buyingexchangerate.
        JournalInfo journalBuyingInfo = createBaseJournal(exchangeBill);
        // 币别，买入现金币别
        journalBuyingInfo.setCurrency(exchangeBill.getDynamicObject("buyingcurrency"));
        // 买入方向属银行账户
        journalBuyingInfo.setAccountBank(bankAccount);
        // 买入方向属现金账户
        journalBuyingInfo.setAccountCash(cashAccount);
        // 汇率，买入汇率
        journalBuyingInfo.setExchangeRate(exchangeBill.getBigDecimal("buyingexchangerate"));
        // 买入本位币金额
        journalBuyingInfo.setLocalAmount(exchangeBill.getBigDecimal("buyinglocalamount"));
        // 借方金额：买入金额
        journalBuyingInfo.setDebitAmount(exchangeBill.getBigDecimal("actualrecamount"));
        // 贷方金额
        journalBuyingInfo.setCreditAmount(BigDecimal.ZERO);
        // 借贷方向
        journalBuyingInfo.setDirection(1);
        // 交易日期
        journalBuyingInfo.setTraceDate(exchangeBill.getDate("acttradedate"));
        journalBuyingInfo.setBankCheckFlag(exchangeBill.getString("buybankcheckflag"));
        return journalBuyingInfo;
    }

    /**
     * 手续费日记账
     */
    private JournalInfo bookCommissionJournal(DynamicObject exchangeBill) {
        // Uses the same accounttype field as the selling and buying sides, so the commission
        // account takes the bank or cash slot by that one setting.
        boolean isBankAccount = "bd_accountbanks".equals(exchangeBill.getString("accounttype"));
        DynamicObject account = exchangeBill.getDynamicObject("paycommissionaccount");
        // 手续费账户分银行账户和现金账户，设置日记账的两个字段
        DynamicObject bankAccount = (isBankAccount ? AccountBankHelper.getAccountBankById(account.getLong("id")) : null);
        DynamicObject cashAccount = (isBankAccount ? null : account);
        // The local journalBuyingInfo holds the commission entry. Like the selling entry, it is
        // credit-side with direction 2.
        JournalInfo journalBuyingInfo = createBaseJournal(exchangeBill);
        // 币别，手续费币别
        journalBuyingInfo.setCurrency(exchangeBill.getDynamicObject("commissioncurrency"));
        // 手续费支付账户
        journalBuyingInfo.setAccountBank(bankAccount);
        // 手续费现金账户
        journalBuyingInfo.setAccountCash(cashAccount);
        // 汇率，手续费汇率
        journalBuyingInfo.setExchangeRate(exchangeBill.getBigDecimal("commissionexchangerate"));
        // 手续费本位币金额
        journalBuyingInfo.setLocalAmount(exchangeBill.getBigDecimal("commissionlocalamount"));
        // 贷方金额：手续费金额
        journalBuyingInfo.setCreditAmount(exchangeBill.getBigDecimal("commissionamount"));
        // 借方金额
        journalBuyingInfo.setDebitAmount(BigDecimal.ZERO);
        // 借贷方向
        journalBuyingInfo.setDirection(2);
        // 交易日期
        journalBuyingInfo.setTraceDate(exchangeBill.getDate("acttradedate"));
        // The trade date is the same acttradedate as the other two entries, so all entries from
        // one bill share one trade date.
        journalBuyingInfo.setBankCheckFlag(exchangeBill.getString("feebankcheckflag"));
        return journalBuyingInfo;
    }


    /**
     * Creates a fresh JournalInfo on each call, so the three entries share no mutable state,
     * including their own empty entry lists. The cashier is the user running the request, wrapped
     * as a bos_user object, not the bill's creator.
     */
    private JournalInfo createBaseJournal(DynamicObject exchangeBill) {
        // 新建日记账对象
        JournalInfo journalBaseInfo = new JournalInfo();
        // 日记账来源：汇兑单
        journalBaseInfo.setSource(2);
        // 来源单据内码：汇兑ID
        journalBaseInfo.setSourceBillId(exchangeBill.getLong("id"));
        // 来源单据编号：汇兑编号
        journalBaseInfo.setSourceBillNumber(exchangeBill.getString("billno"));
        // Both the source bill number and the journal's own billno receive the exchange bill's
        // billno.
        journalBaseInfo.setBillno(exchangeBill.getString("billno"));
        // 来源单据类型：汇兑单
        journalBaseInfo.setSourceBillType(exchangeBill.getDataEntityType().getName());
        // 业务日期
        journalBaseInfo.setBizDate(exchangeBill.getDate("bizdate"));
        // 组织
        journalBaseInfo.setOrg(exchangeBill.getDynamicObject("org"));
        // 用途：汇兑单的摘要
        journalBaseInfo.setDescription(exchangeBill.getString("remark"));
        // 出纳：当前用户
        journalBaseInfo.setCashier(DynamicObjectHelper.wapDynamic("bos_user", Long.valueOf(RequestContext.get().getUserId())));
        // 制单日期：汇兑单的创建时间
        journalBaseInfo.setPreparationdate(exchangeBill.getDate("createtime"));
        // 创建分录列表
        journalBaseInfo.setEntry(new ArrayList<>());
        // 如果汇兑单中包含过账日期字段，就设置给日记账
        if (exchangeBill.containsProperty("bookdate")) {
            // When the bill type lacks a bookdate property, the book date stays unset instead of
            // failing on a missing field.
            journalBaseInfo.setBookDate(exchangeBill.getDate("bookdate"));
        }
        return journalBaseInfo;
    }

    /**
     * Collection input yields null rather than a list, so a caller must null-check the result.
     */
    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection exchangeBillColl) {
        return null;
    }

    /**
     * Always returns a new empty map and never writes into errorResult.
     */
    @Override
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
        return new HashMap<>();
    }
}
