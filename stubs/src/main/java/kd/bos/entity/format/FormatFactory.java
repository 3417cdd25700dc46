// Stand-in for the host platform: FormatFactory, gives the java.text.Format of a format kind for a user's format settings.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FormatFactory {

    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    /** Currency: the symbol, grouped thousands and the minimum fraction digits, e.g. "¥1,234.50". */
    public Format getFormat(FormatObject formatObject) {
        if (type == FormatTypes.Date) {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
        FormatObject.CurrencyFormat currency = formatObject.getCurrencyFormat();
        String prefix = type == FormatTypes.Currency ? currency.getCurrencySymbols().replace("'", "''") : "";
        DecimalFormat format = new DecimalFormat("'" + prefix + "'#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        if (prefix.isEmpty()) {
            format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        }
        format.setMinimumFractionDigits(Math.max(currency.getMinimumFractionDigits(), 0));
        format.setMaximumFractionDigits(Math.max(currency.getMinimumFractionDigits(), 0));
        return format;
    }
}
