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
                return f -> new DecimalFormat(f.getCurrencySymbol() + "#,##0.00");
            default:
                return f -> new DecimalFormat("#,##0.##########");
        }
    }

    /** Format settings of a user (every user has the defaults here). */
    public static FormatObject getFormat(long userId) {
        return new FormatObject();
    }
}
