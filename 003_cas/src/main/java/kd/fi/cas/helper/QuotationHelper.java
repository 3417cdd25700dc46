/*
 * Converts an amount by an exchange rate. A quotation type of "0" multiplies by the rate, and any
 * other non-empty type divides by it, with HALF_UP rounding to the given scale. The two methods
 * share this logic. The deprecated one turns a scale of 0 into 10.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;

import kd.fi.cas.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class QuotationHelper {
    public static final String INDIRECT_PARITY = "1";
    public static final String DIRECT_PARITY = "0";
    /**
     * Scale used by callToCurrency when 0 is passed.
     */
    public static final int DF_ROUND = 10;

    @SdkDeprecated
    /**
     * 按汇率折算金额
     *
     * @param baseAmount
     * @param exchangeRate
     * @param exchangerateType
     * @param quotationRound   折算后金额精度，0为默认精度10
     * @return
     */
    public static BigDecimal callToCurrency(BigDecimal baseAmount, BigDecimal exchangeRate, String exchangerateType, int quotationRound) {
        if (quotationRound == 0) {
            quotationRound = DF_ROUND;
        }
        // A missing input, or a rate of 1 or 0, returns the amount unchanged and unscaled. This
        // also keeps a zero rate from reaching divide.
        if (StringUtils.isEmpty(exchangerateType) || baseAmount == null || exchangeRate == null
            || BigDecimal.ONE.compareTo(exchangeRate) == 0 || BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
            return baseAmount;
        }
        // Example at scale 2: 100 at rate 6.5 with type "0" gives 650.00, and 100 at rate 3 with
        // type "1" gives 33.33.
        if (DIRECT_PARITY.equals(exchangerateType)) {
            // 直接标价
            return baseAmount.multiply(exchangeRate).setScale(quotationRound, BigDecimal.ROUND_HALF_UP);
        } else {
            // 间接标价
            return baseAmount.divide(exchangeRate, quotationRound, BigDecimal.ROUND_HALF_UP);
        }
    }

    /**
     * 按汇率折算金额
     * @param baseAmount
     * @param exchangeRate
     * @param exchangerateType
     * @param quotationRound 折算后金额精度
     * @return
     */
    public static BigDecimal calAmtByRate(BigDecimal baseAmount, BigDecimal exchangeRate, String exchangerateType, int quotationRound) {
        // Here the scale is used as given, so 0 rounds to whole units. For example, 100 divided by
        // rate 3 gives 33.
        if (StringUtils.isEmpty(exchangerateType) || baseAmount == null || exchangeRate == null
                || BigDecimal.ONE.compareTo(exchangeRate) == 0 || BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
            return baseAmount;
        }
        if (DIRECT_PARITY.equals(exchangerateType)) {
            // 直接标价
            return baseAmount.multiply(exchangeRate).setScale(quotationRound, BigDecimal.ROUND_HALF_UP);
        } else {
            // 间接标价
            return baseAmount.divide(exchangeRate, quotationRound, BigDecimal.ROUND_HALF_UP);
        }
    }

}
