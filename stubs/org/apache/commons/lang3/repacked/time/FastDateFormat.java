// Stands in for the app's repackaged copy of commons-lang3 FastDateFormat: hands on to commons-lang3.
package org.apache.commons.lang3.repacked.time;

import java.util.Date;
import java.util.Locale;

public class FastDateFormat {
    private final org.apache.commons.lang3.time.FastDateFormat mFormat;

    private FastDateFormat(org.apache.commons.lang3.time.FastDateFormat format) {
        mFormat = format;
    }

    public static FastDateFormat getInstance(String pattern, Locale locale) {
        return new FastDateFormat(org.apache.commons.lang3.time.FastDateFormat.getInstance(pattern, locale));
    }

    public String format(Date date) {
        return mFormat.format(date);
    }
}
