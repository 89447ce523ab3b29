package com.evlenex.vhscamcorder;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks a typed date for the spoofed date stamp.
 */
public final class DateValidator {
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})");

    private DateValidator() {
    }

    /**
     * Returns the date as MM/dd/yyyy (month/day/four-digit year, e.g. "7/4/1986" gives "07/04/1986"),
     * or null when the text is no real calendar date in that form.
     */
    public static String validate(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = DATE.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        int month = Integer.parseInt(m.group(1));
        int day = Integer.parseInt(m.group(2));
        int year = Integer.parseInt(m.group(3));
        if (year < 1 || month < 1 || month > 12 || day < 1) {
            return null;
        }
        Calendar cal = new GregorianCalendar(year, month - 1, 1);
        if (day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return null;
        }
        return String.format(Locale.US, "%02d/%02d/%04d", month, day, year);
    }
}
