/*
 * Collects the balance rows of one org, plus sets of period start and end dates, and lets callers
 * merge, look up, replace and sort those rows. Rows are matched through Balance.equals via
 * List.indexOf. setBalance folds a matching row's amounts and log ids into the stored row, while
 * replaceBalance swaps the stored row out, and getBalance finds a row by probing with a date. The
 * getters hand out the live collections, so changes made through them act on this object's state.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BalanceData {
    private static final Log LOGGER = LogFactory.getLog(BalanceData.class);
    private Set<Date> startDates = new HashSet<Date>(16);

    private Set<Date> endDates = new HashSet<Date>(16);

    /**
     * Kept in insertion order until orderBalancesDESC sorts it; every lookup is a linear scan
     * through indexOf.
     */
    private List<Balance> balances = new ArrayList<Balance>(16);

    Long orgId;

    /**
     * Adds the row when no stored row equals it. Otherwise the argument itself is not stored, and
     * its amounts, stroke count and log ids are added onto the stored row. Null stroke and amount
     * fields count as zero on either side, e.g. stored stroke 2 plus incoming null gives 2.
     */
    public void setBalance(Balance balance){
        int index = balances.indexOf(balance);
        if(index<0){
            balances.add(balance);
        }else{
            Balance bal = balances.get(index);
            BigDecimal originAmount = bal.getMonthBalance();
            BigDecimal monthBalance = originAmount.add(balance.getMonthBalance());

            Set<Long> originLogIds = bal.getBalanceLogIds();
            // A stored row without log ids gets a new set, which is written back at the end so the
            // merged ids are kept.
            if(originLogIds==null){
                originLogIds = new HashSet<>(16);
            }
            if(balance.getBalanceLogIds()!=null && balance.getBalanceLogIds().size()>0){
                originLogIds.addAll(balance.getBalanceLogIds());
            }
            bal.setMonthBalance(monthBalance);
            int originStroke = bal.getStroke()==null?0:bal.getStroke();
            int stroke = balance.getStroke()==null?0:balance.getStroke();
            bal.setStroke(originStroke + stroke);
            BigDecimal originPayAmount = bal.getPayAmount()==null?BigDecimal.ZERO:bal.getPayAmount();
            BigDecimal originRevenueAmount = bal.getRevenueAmount()==null?BigDecimal.ZERO:bal.getRevenueAmount();
            BigDecimal originYearPayAmount = bal.getYearPayAmount()==null?BigDecimal.ZERO:bal.getYearPayAmount();
            BigDecimal originYearRecAmount = bal.getYearRecAmount()==null?BigDecimal.ZERO:bal.getYearRecAmount();
            bal.setPayAmount(originPayAmount.add(balance.getPayAmount()==null?BigDecimal.ZERO:balance.getPayAmount()));
            bal.setRevenueAmount(originRevenueAmount.add(balance.getRevenueAmount()==null?BigDecimal.ZERO:balance.getRevenueAmount()));
            bal.setYearPayAmount(originYearPayAmount.add(balance.getYearPayAmount()==null?BigDecimal.ZERO:balance.getYearPayAmount()));
            bal.setYearRecAmount(originYearRecAmount.add(balance.getYearRecAmount()==null?BigDecimal.ZERO:balance.getYearRecAmount()));
            bal.setBalanceLogIds(originLogIds);
        }
    }

    /**
     * Sorts by start date, earliest first. Collections.sort is stable, so rows with equal dates
     * keep their insertion order.
     */
    public void orderBalancesDESC(){
        if(balances.size()==0){
            return;
        }

        Collections.sort(balances, new Comparator<Balance>() {
            @Override
            public int compare(Balance b1, Balance b2) {
                try{
                    if (b1.getStartDate().getTime() < b2.getStartDate().getTime()) {
                        return -1;
                    } else if (b1.getStartDate().getTime() <= b2.getStartDate().getTime()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }catch (Exception e){
					// A missing start date makes the comparison throw; the error is logged and the
					// pair counts as equal instead of aborting the sort.
					BalanceData.LOGGER.error("error:", e);
                }
                return 0;
            }
        });
    }

    public Balance  getBalance(Date date){
        if(balances.size()==0){
            LOGGER.info("====BALANCE IS NULL");
            return null;
        }

        // The probe carries only the given date, as both start and end date, so a row is found
        // only when Balance.equals accepts the probe as equal to it.
        Balance balance = new Balance();
        balance.setStartDate(date);
        balance.setEndDate(date);
        int index = balances.indexOf(balance);
        if(index<0){
            LOGGER.info("====INDEX IS LESS THAN 0");
            return null;
        }

        return balances.get(index);
    }

    /**
     * Insert or overwrite: an equal row is replaced in place and keeps its position, otherwise the
     * new row is appended.
     */
    public void replaceBalance(Balance balance){
        if(balances.size()==0){
            balances.add(balance);
            return;
        }

        int index = balances.indexOf(balance);
        if(index<0){
            balances.add(balance);
            return;
        }

        balances.set(index,balance);
    }


    public void setStartDate(Date date){
        startDates.add(date);
    }

    public void setAllStartDates(Set<Date> date){
        startDates.addAll(date);
    }

    public void setEndDate(Date date){
        endDates.add(date);
    }

    public Set<Date> getStartDates() {
        return startDates;
    }

    /**
     * Replaces the whole set, so dates added earlier through setStartDate are dropped.
     */
    public void setStartDates(Set<Date> dates) {
        this.startDates = dates;
    }

    public List<Balance> getBalances() {
        return balances;
    }

    public void setBalances(List<Balance> balances) {
        this.balances = balances;
    }

    public Set<Date> getEndDates() {
        return endDates;
    }

    public void setEndDates(Set<Date> endDates) {
        this.endDates = endDates;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
