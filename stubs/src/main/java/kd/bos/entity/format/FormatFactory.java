// Stand-in for the host platform: formats for numbers, money, dates and times.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class FormatFactory {
    public static IFormat get(FormatTypes type) {
        switch (type) {
            case Date:
                return f -> new SimpleDateFormat(f.getDatePattern());
            case Time:
                return f -> new SimpleDateFormat(f.getTimePattern());
            case DateTime:
                return f -> new SimpleDateFormat(f.getDatePattern() + " " + f.getTimePattern());
            case Currency:
                return f -> decimal(f.getCurrencyFormat().getCurrencySymbols(), f.getCurrencyFormat().getMinimumFractionDigits());
            default:
                return f -> decimal("", f.getNumberFormat().getMinimumFractionDigits());
        }
    }

    private static DecimalFormat decimal(String symbol, int digits) {
        DecimalFormat d = new DecimalFormat((symbol == null ? "" : symbol) + "#,##0");
        d.setMinimumFractionDigits(digits);
        d.setMaximumFractionDigits(Math.max(digits, 10));
        return d;
    }

    /** Format settings of a user (every user has the defaults here). */
    public static FormatObject getFormat(long userId) {
        return new FormatObject();
    }
}
