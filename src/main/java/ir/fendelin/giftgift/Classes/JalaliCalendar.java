/*
 * Converts a Gregorian Date to a Persian-calendar "yyyy/MM/dd" string by day arithmetic alone.
 */
package ir.fendelin.giftgift.Classes;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates in the Persian (Jalali) calendar.
 */
public class JalaliCalendar {

    /**
     * Days before each Gregorian month in a common year, for example 59 before March; a leap day
     * is added through gy2.
     */
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /** The given day as year/month/day in the Persian calendar, e.g. 2015-03-21 gives "1394/01/01". */
    public String getJalaliDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int gy = c.get(Calendar.YEAR), gm = c.get(Calendar.MONTH) + 1, gd = c.get(Calendar.DAY_OF_MONTH);
        // Days since the Persian epoch, counted through the Gregorian leap-year rules.
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + DAYS_BEFORE_MONTH[gm - 1];
        // Tracing 2015-03-21: days is 1091710 and jy is 1375, with 6940 days left. The next steps
        // give 1391 with 1096 days left, then 1394 with 0 left, so the result is 1394/01/01.
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        // For example, 366 adds one more year and leaves day 0 of it.
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm, jd;
        // Days 0 to 185 make six 31-day months, so 185 is 06/31; from 186 on, the months have 30
        // days.
        if (days < 186) {
            jm = 1 + days / 31;
            jd = 1 + days % 31;
        } else {
            jm = 7 + (days - 186) / 30;
            jd = 1 + (days - 186) % 30;
        }
        return String.format(Locale.US, "%04d/%02d/%02d", jy, jm, jd);
    }
}
