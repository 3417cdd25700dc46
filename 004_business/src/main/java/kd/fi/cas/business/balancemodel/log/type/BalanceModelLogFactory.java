/*
 * Maps a form id to a Balancer that knows where that form keeps its account and date, and writes
 * signed rows to the balance occurrence log. For one bill the calls must run doDelLog then
 * doAddLog: doDelLog reverses every logged row of the bill, so run after doAddLog it would cancel
 * the new row too. doAddLog also starts the balance calculation for the form when the balance
 * model is switched on. Forms not listed get a Balancer with a null type whose methods return at
 * once.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.BalanceCalInvoke;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.helper.ExtendConfigHelper;

/**
 * Gives the balance log writer of a journal or bank statement form.
 */
public class BalanceModelLogFactory {

    private static final String LOG_ENTITY = "cas_balancelog_occur";

    public static Balancer createBalancer(String formId) {
        // Matched case-insensitively; formId must not be null.
        switch (formId.toLowerCase(Locale.ROOT)) {
        case "cas_cashjournal":
        case "cas_manualcashjournal":
            return new Balancer(formId, BalanceType.CASH, "accountcash", "cashacct", "bookdate");
        case "cas_bankjournal":
        case "cas_manualbankjournal":
            return new Balancer(formId, BalanceType.JOURNAL, "accountbank", "bankacct", "bookdate");
        case "cas_bankstatement":
        case "cas_bankstatement_manual":
        case "cas_downbankstate":
            // Statement forms read bizdate, the journals bookdate; all bank forms log into
            // bankacct.
            return new Balancer(formId, BalanceType.STATE, "accountbank", "bankacct", "bizdate");
        default:
            return new Balancer(formId, null, null, null, null);
        }
    }

    /**
     * Writes the balance log rows (cas_balancelog_occur) of one form's bills. The rows of a bill
     * add up to its present effect on the balance: before a bill is logged again or deleted, its
     * earlier rows are reversed, then a saved bill gets a row with its amount. Signed amounts: a
     * journal's debit adds and its credit subtracts; a bank statement's debit (a payment)
     * subtracts and its credit adds.
     */
    public static class Balancer {
        private final String formId;
        private final BalanceType type;
        private final String accountField;
        private final String logAccountField;
        private final String dateField;

        Balancer(String formId, BalanceType type, String accountField, String logAccountField, String dateField) {
            this.formId = formId;
            this.type = type;
            this.accountField = accountField;
            this.logAccountField = logAccountField;
            this.dateField = dateField;
        }

        public void doDelLog(DynamicObject[] bills, OperateType operate) {
            if (type == null) {
                return;
            }
            // Keys by primary key; a bill passed twice is looked up once.
            Set<Object> billIds = Stream.of(bills).map(DynamicObject::getPkValue).collect(Collectors.toSet());
            DynamicObject[] logs = BusinessDataServiceHelper.load(LOG_ENTITY,
                    "id,org,bankacct,cashacct,currency,bizdate,amount,isdebit,sourcebillid,sourcebillno,count",
                    new QFilter[]{new QFilter("sourcebillid", "in", billIds),
                            new QFilter("balancetype", "=", type.getValue())});
            // the net of each bill's rows, by org, account, currency, date and direction
            Map<String, DynamicObject> nets = new LinkedHashMap<>(16);
            for (DynamicObject log : logs) {
                // Groups the rows of one bill by org, account, currency, date and direction; the
                // first row loaded for a key becomes the running total.
                String key = log.get("sourcebillid") + "_" + log.getLong("org_id") + "_"
                        + log.getLong(logAccountField + "_id") + "_" + log.getLong("currency_id") + "_"
                        + log.getDate("bizdate").getTime() + "_" + log.getBoolean("isdebit");
                DynamicObject net = nets.get(key);
                if (net == null) {
                    nets.put(key, log);
                    continue;
                }
                // The running total changes only in memory; only the new reversal rows are saved.
                net.set("amount", net.getBigDecimal("amount").add(log.getBigDecimal("amount")));
                net.set("count", net.getInt("count") + log.getInt("count"));
            }
            List<DynamicObject> reversals = new ArrayList<>(nets.size());
            for (DynamicObject net : nets.values()) {
                BigDecimal amount = net.getBigDecimal("amount");
                // A group that already nets to zero amount and zero count was reversed before, so
                // a repeated delete writes nothing. E.g. an add row of 100 with count 1 gets a
                // reversal of -100 with count -1; a second call finds 0 and 0 and skips it.
                if (amount.signum() == 0 && net.getInt("count") == 0) {
                    continue;
                }
                reversals.add(newLog(net.getDynamicObject("org"), net.getDynamicObject(logAccountField),
                        net.getDynamicObject("currency"), net.getDate("bizdate"), amount.negate(),
                        net.getBoolean("isdebit"), net.get("sourcebillid"), net.getString("sourcebillno"),
                        -net.getInt("count"), OperateType.DELETE));
            }
            // Nothing is saved when no group is left open.
            if (!reversals.isEmpty()) {
                SaveServiceHelper.save(reversals.toArray(new DynamicObject[0]));
            }
        }

        public void doAddLog(DynamicObject[] bills, OperateType operate) {
            if (type == null) {
                return;
            }
            // Only an add writes new rows; a delete still triggers the calculation below.
            if (OperateType.ADD == operate) {
                List<DynamicObject> rows = new ArrayList<>(bills.length);
                for (DynamicObject bill : bills) {
                    BigDecimal debit = bill.getBigDecimal("debitamount");
                    BigDecimal credit = bill.getBigDecimal("creditamount");
                    // A bill is a debit when its debit is non-zero, else its credit is taken, zero
                    // included.
                    boolean isDebit = debit.signum() != 0;
                    BigDecimal amount = isDebit ? debit : credit;
                    // Negates journal credits and statement debits. E.g. a journal debit of 100
                    // stays 100 and a journal credit of 50 becomes -50; a statement debit of 100
                    // becomes -100 and a statement credit of 50 stays 50.
                    if (isDebit == (BalanceType.STATE == type)) {
                        amount = amount.negate();
                    }
                    rows.add(newLog(bill.getDynamicObject("org"), bill.getDynamicObject(accountField),
                            bill.getDynamicObject("currency"), bill.getDate(dateField), amount, isDebit,
                            bill.getPkValue(), bill.getString("billno"), 1, operate));
                }
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            }
            // Runs whether or not rows were written, so a delete after doDelLog also recalculates.
            if (ExtendConfigHelper.useBalanceModel()) {
                BalanceCalInvoke.invokeBalanceCal(formId);
            }
        }

        private DynamicObject newLog(DynamicObject org, DynamicObject account, DynamicObject currency, Date bizDate,
                BigDecimal amount, boolean isDebit, Object billId, String billNo, int count, OperateType operate) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            log.set("org", org);
            log.set(logAccountField, account);
            log.set("currency", currency);
            log.set("bizdate", bizDate);
            log.set("amount", amount);
            log.set("isdebit", isDebit);
            log.set("sourcebillid", billId);
            log.set("sourcebillno", billNo);
            log.set("count", count);
            // Every row starts with isdo "0"; balancetype comes from this Balancer, whose type is
            // never null here since both callers return first on a null type.
            log.set("isdo", "0");
            log.set("operatetype", operate.getValue());
            log.set("balancetype", type.getValue());
            return log;
        }
    }
}
