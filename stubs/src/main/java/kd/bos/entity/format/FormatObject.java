// Stand-in for the host platform: FormatObject, a user's format settings; here its currency format (symbol, fraction digits).
package kd.bos.entity.format;

public class FormatObject {

    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }

    /** How amounts are shown: a currency symbol before them and at least so many fraction digits. */
    public static class CurrencyFormat {
        private String currencySymbols = "";
        private int minimumFractionDigits = 2;

        public String getCurrencySymbols() {
            return currencySymbols;
        }

        public void setCurrencySymbols(String currencySymbols) {
            this.currencySymbols = currencySymbols == null ? "" : currencySymbols;
        }

        public int getMinimumFractionDigits() {
            return minimumFractionDigits;
        }

        public void setMinimumFractionDigits(int minimumFractionDigits) {
            this.minimumFractionDigits = minimumFractionDigits;
        }
    }
}
