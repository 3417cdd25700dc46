package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The balances of one org, account and currency, one a period, with the periods' start and end
 * dates.
 */
public class ResponseBalance {
    private final List<Balance> balances = new ArrayList<>(16);
    /**
     * Insertion order is kept and a date already present is not added twice.
     */
    private final Set<Date> startDates = new LinkedHashSet<>(16);
    private final Set<Date> endDates = new LinkedHashSet<>(16);

    /**
     * Adds the balance of a period; one of the same period is replaced.
     */
    public void setBalances(Balance balance) {
        // indexOf goes by Balance.equals, which compares only start dates, so one balance is kept
        // per period. A balance of another account with the same start would replace it.
        int index = balances.indexOf(balance);
        if (index < 0) {
            balances.add(balance);
        } else {
            balances.set(index, balance);
        }
    }

    public List<Balance> getBalances() {
        return balances;
    }

    public Balance getBalance(Date startDate) {
        // A probe holding only a start date is enough, since equality looks at nothing else.
        Balance probe = new Balance();
        probe.setStartDate(startDate);
        int index = balances.indexOf(probe);
        return index < 0 ? null : balances.get(index);
    }

    public void setStartDates(Date startDate) {
        startDates.add(startDate);
    }

    public Set<Date> getStartDates() {
        return startDates;
    }

    public void setEndDates(Date endDate) {
        endDates.add(endDate);
    }

    public Set<Date> getEndDates() {
        return endDates;
    }
}
