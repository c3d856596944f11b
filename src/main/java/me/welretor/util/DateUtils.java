package me.welretor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date tests and the date texts shown on screen, in the device's language.
 */
public class DateUtils {

    public static boolean isInPast(Date date) {
        return date.before(new Date());
    }

    /**
     * For example "Mar 3, 2026 - Mar 5, 2026".
     */
    public static String getEventPeriod(Date start, Date end) {
        return format("MMM d, yyyy", start, null) + " - " + format("MMM d, yyyy", end, null);
    }

    /**
     * For example "Tue, Mar 3, 9:00 AM - 10:30 AM", in the given time zone (the device's when null).
     */
    public static String getPeriod(Date start, Date end, String timeZone) {
        return format("EEE, MMM d, h:mm a", start, timeZone) + " - " + format("h:mm a", end, timeZone);
    }

    public static String getShortDayDateString(Date date) {
        return format("EEE, MMM d", date, null);
    }

    public static String getTimeString(Date date) {
        return format("h:mm a", date, null);
    }

    public static String getFullDateString(Date date) {
        return format("EEEE, MMMM d, yyyy", date, null);
    }

    private static String format(String pattern, Date date, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (timeZone != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.format(date);
    }
}
