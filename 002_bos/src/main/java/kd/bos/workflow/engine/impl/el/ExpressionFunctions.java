package kd.bos.workflow.engine.impl.el;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Functions offered to expressions: amountdateformat and standardformat turn amounts and dates
 * of a bill into display text for message and subject templates.
 */
public final class ExpressionFunctions {

    private ExpressionFunctions() {
    }

    /** Amounts without trailing zeros, dates as "yyyy-MM-dd HH:mm:ss" (date only at midnight). */
    public static String amountdateformat(Object value) {
        return format(value);
    }

    /** The standard text of a value: plain amounts, "yyyy-MM-dd HH:mm:ss" dates. */
    public static String standardformat(Object value) {
        return format(value);
    }

    /**
     * Examples: 12.500 gives "12.5" and 1.2E+3 gives "1200". Zero of any scale, such as 0.00,
     * gives "0" directly.
     */
    private static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            BigDecimal amount = (BigDecimal)value;
            return amount.signum() == 0 ? "0" : amount.stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            Date date = (Date)value;
            // A new SimpleDateFormat per call, as that class is not thread-safe. It uses the JVM's
            // default time zone.
            String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            // A value exactly at midnight keeps only the first 10 characters, the date part.
            return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString)value).getLocaleValue();
        }
        // A base-data object shows its "name", else its primary key.
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject)value;
            if (obj.containsProperty("name")) {
                Object name = obj.get("name");
                return name instanceof ILocaleString ? ((ILocaleString)name).getLocaleValue() : String.valueOf(name);
            }
            return String.valueOf(obj.getPkValue());
        }
        return String.valueOf(value);
    }
}
