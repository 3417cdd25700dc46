package kd.fi.cas.business.balancemodel.calculate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.util.DateUtils;

/**
 * Adds the movements of a batch to the stored period balances: a period not stored yet is saved
 * from the previous period's closing balance, a stored one takes the movement on top of its own
 * figures, and the later periods move by the difference. A reset balance (an opening balance set
 * for its period) starts its period fresh instead: its opening replaces the stored one and its
 * yearly figures come from the yearly debit and credit.
 */
public class CalculateBalance extends AbstractCalculateBalance {

    public CalculateBalance(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) {
        super(dataSourceBalances, dealBalanceData);
    }

    @Override
    protected void saveNonLatBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData)
            throws Exception {
        if (balance.isReset()) {
            addFieldValue(balance);
            persistBalanceData.saveBalance(balance);
            return;
        }
        doSaveBalance(sourceBalanceData, balanceData, balance);
    }

    @Override
    protected void saveNewBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData)
            throws Exception {
        if (!balance.isReset()) {
            super.saveNewBalance(balance, sourceBalanceData, balanceData);
            return;
        }
        // the closing balance the period had before, carried from the period before it
        Date startDate = balance.getStartDate();
        Date preDate = DateUtils.preDate(sourceBalanceData.getStartDates(), startDate);
        // preDate gives back the start date itself when nothing is earlier, so the strict
        // less-than keeps a period from being its own predecessor; with none before it, the old
        // closing is zero.
        Balance preBalance = preDate.getTime() < startDate.getTime() ? sourceBalanceData.getBalance(preDate) : null;
        BigDecimal oldClosing = preBalance == null ? BigDecimal.ZERO
                : BalanceUtil.dealBigDecimal(preBalance.getMonthBalance());
        addFieldValue(balance);
        persistBalanceData.saveBalance(balance);
        // The new period joins the source data, so later balances of this batch find it as stored.
        sourceBalanceData.setStartDate(startDate);
        sourceBalanceData.replaceBalance(balance);
        // Later periods move by the new closing minus the inherited one: previous closing 100 and
        // new closing 150 move them by 50.
        updateFollowBalance(sourceBalanceData, balance,
                BalanceUtil.dealBigDecimal(balance.getMonthBalance()).subtract(oldClosing));
    }

    @Override
    protected BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception {
        // The period must already be stored; a missing one throws NullPointerException at the next
        // line.
        Balance stored = sourceBalanceData.getBalance(balance.getStartDate());
        balance.setId(stored.getId());
        balance.setOrgName(stored.getOrgName());
        balance.setCurrencyName(stored.getCurrencyName());
        BigDecimal storedClosing = BalanceUtil.dealBigDecimal(stored.getMonthBalance());
        if (balance.isReset()) {
            // a new opening: the period keeps its own movements on top of it
            BigDecimal movement = storedClosing.subtract(BalanceUtil.dealBigDecimal(stored.getMonthStart()));
            addFieldValue(balance);
            balance.setMonthBalance(BalanceUtil.dealBigDecimal(balance.getMonthStart()).add(movement));
            balance.setPayAmount(stored.getPayAmount());
            balance.setRevenueAmount(stored.getRevenueAmount());
            balance.setStroke(stored.getStroke());
            persistBalanceData.updateBalance(balance);
            return balance.getMonthBalance().subtract(storedClosing);
        }
        // For a balance that is not reset, the incoming monthBalance is only the batch's movement;
        // it goes on top of the stored closing and is returned as the shift.
        BigDecimal movement = BalanceUtil.dealBigDecimal(balance.getMonthBalance());
        balance.setMonthStart(stored.getMonthStart());
        balance.setMonthBalance(storedClosing.add(movement));
        balance.setPayAmount(BalanceUtil.dealBigDecimal(stored.getPayAmount())
                .add(BalanceUtil.dealBigDecimal(balance.getPayAmount())));
        balance.setRevenueAmount(BalanceUtil.dealBigDecimal(stored.getRevenueAmount())
                .add(BalanceUtil.dealBigDecimal(balance.getRevenueAmount())));
        int strokes = stored.getStroke() == null ? 0 : stored.getStroke();
        balance.setStroke(strokes + (balance.getStroke() == null ? 0 : balance.getStroke()));
        balance.setYearStart(stored.getYearStart());
        // payAmount already holds stored plus incoming here, so the difference is just this
        // batch's pay: yearly 500, stored pay 40 and batch pay 10 give 510. Setting pay after this
        // line would break it.
        balance.setYearPayAmount(BalanceUtil.dealBigDecimal(stored.getYearPayAmount())
                .add(BalanceUtil.dealBigDecimal(balance.getPayAmount()).subtract(
                        BalanceUtil.dealBigDecimal(stored.getPayAmount()))));
        balance.setYearRecAmount(BalanceUtil.dealBigDecimal(stored.getYearRecAmount())
                .add(BalanceUtil.dealBigDecimal(balance.getRevenueAmount()).subtract(
                        BalanceUtil.dealBigDecimal(stored.getRevenueAmount()))));
        balance.setYearBalance(balance.getMonthBalance());
        // The stored reset and state flags are kept, so a plain movement never changes them.
        balance.setReset(stored.isReset());
        balance.setState(stored.isState());
        persistBalanceData.updateBalance(balance);
        return movement;
    }
}
