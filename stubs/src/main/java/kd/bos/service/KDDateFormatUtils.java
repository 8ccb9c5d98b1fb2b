// Stand-in for the host platform: date formats of the user's and the system's time zone (users
// have no own zone here, so both use the system zone).
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class KDDateFormatUtils {
    public static DateFormat getUserZoneDateFormat() {
        return getSystemTimeZoneDateFormat();
    }

    public static DateFormat getSystemTimeZoneDateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getDefault());
        return f;
    }
}
