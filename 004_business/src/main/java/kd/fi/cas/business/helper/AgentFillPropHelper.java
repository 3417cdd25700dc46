package kd.fi.cas.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.util.StringUtils;

/**
 * Fills derived fields of the agent pay bill (cas_agentpaybill): the payees' province and city,
 * and the amounts.
 */
public class AgentFillPropHelper {

    /**
     * Fills what the bill derives from its rows: the rows' province and city, and the amounts.
     */
    public static void fillProp(DynamicObject agentBill) {
        setDefaultProviceCity(new DynamicObject[]{agentBill});
        calculateAmt(agentBill);
    }

    /**
     * A row without province and city takes those of its payee bank; cross-border bills are left
     * as they are.
     */
    public static void setDefaultProviceCity(DynamicObject[] agentBills) {
        for (DynamicObject agentBill : agentBills) {
            // Cross-border bills keep their rows' province and city as they are, even when both
            // are empty.
            if (agentBill.getBoolean("iscrosspay")) {
                continue;
            }
            for (DynamicObject row : agentBill.getDynamicObjectCollection("entry")) {
                // A row with either province or city already set is skipped, so a half-filled row
                // keeps its gap.
                if (StringUtils.isNotEmpty(row.getString("recprovince"))
                        || StringUtils.isNotEmpty(row.getString("reccity"))) {
                    continue;
                }
                DynamicObject payeeBank = row.getDynamicObject("payeebank");
                if (payeeBank == null) {
                    continue;
                }
                // One query per row that needs filling. When the bank is not found, the row is
                // left as it is.
                DynamicObject bank = QueryServiceHelper.queryOne("bd_bebank", "id,provincetxt,citytxt",
                        new QFilter("id", "=", payeeBank.getPkValue()).toArray());
                if (bank != null) {
                    row.set("recprovince", bank.get("provincetxt"));
                    row.set("reccity", bank.get("citytxt"));
                }
            }
        }
    }

    /**
     * The total (payamount) and its local amount (localamt, each row's e_localamt at the bill's
     * rate); with an agreed rate the amount paid in the paying currency (dpamt), its local amount
     * (dplocalamt) and the exchange difference (lossamt).
     */
    public static void calculateAmt(DynamicObject agentBill) {
        // Local amounts round to the base currency's amount precision, or to
        // QuotationHelper.DF_ROUND when no base currency is set.
        int round = precision(agentBill.getDynamicObject("basecurrency"));
        BigDecimal exchangeRate = agentBill.getBigDecimal("exchangerate");
        String quotation = agentBill.getString("payquotation");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        DynamicObjectCollection rows = agentBill.getDynamicObjectCollection("entry");
        for (DynamicObject row : rows) {
            // sumAmt.add throws on a null e_amount, so every row needs an amount.
            BigDecimal amount = row.getBigDecimal("e_amount");
            BigDecimal localAmt = QuotationHelper.callToCurrency(amount, exchangeRate, quotation, round);
            row.set("e_localamt", localAmt);
            sumAmt = sumAmt.add(amount);
            // The local total is the sum of the rounded row amounts, so it can differ by rounding
            // from converting payamount once.
            sumLocalAmt = sumLocalAmt.add(localAmt);
        }
        agentBill.set("payamount", sumAmt);
        agentBill.set("localamt", sumLocalAmt);

        BigDecimal agreedRate = agentBill.getBigDecimal("agreedrate");
        // agreedrate must not be null. Zero means no agreed rate, and then dpamt, dplocalamt and
        // lossamt keep their previous values.
        if (agreedRate.signum() == 0) {
            return;
        }
        DynamicObject currency = agentBill.getDynamicObject("currency");
        if (currency != null) {
            // The total is rounded to the paying currency's precision before it is converted;
            // without a currency it stays unrounded.
            sumAmt = sumAmt.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
        }
        BigDecimal dpAmt = QuotationHelper.callToCurrency(sumAmt, agreedRate, agentBill.getString("agreedquotation"),
                precision(agentBill.getDynamicObject("dpcurrency")));
        BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, agentBill.getBigDecimal("dpexchangerate"),
                agentBill.getString("dppayquotation"), round);
        agentBill.set("dpamt", dpAmt);
        agentBill.set("dplocalamt", dpLocalAmt);
        // The difference is localamt minus dplocalamt; for example, 700.00 against 695.50 gives
        // 4.50.
        agentBill.set("lossamt", sumLocalAmt.subtract(dpLocalAmt));
    }

    private static int precision(DynamicObject currency) {
        return currency == null ? QuotationHelper.DF_ROUND : currency.getInt("amtprecision");
    }
}
