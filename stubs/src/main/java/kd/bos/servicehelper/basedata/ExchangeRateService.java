// Stand-in for the host platform: ExchangeRateService (exchange rate table settings; no table here uses expiry dates).
package kd.bos.servicehelper.basedata;

public class ExchangeRateService {

    /**
     * Whether the rates of the table have expiry dates; the stand-in's tables have none.
     */
    public static boolean isEnableExchangeRateExpiryDate(Long exchangeTableId) {
        return false;
    }
}
