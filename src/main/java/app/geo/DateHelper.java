/*
 * Provides date arithmetic, formatting and time-left texts measured against a server-corrected
 * clock. syncServerTime stores the server-minus-device difference in a static field shared by all
 * callers, and now() adds it to the device time. today, startOfMonth, secondsUntil and every
 * time-left and relative-date method build on now(). Before any sync the offset is zero, so they
 * use raw device time. Formatting and calendar math use the default locale and time zone.
 */
package app.geo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.quanenor.tma.lomzampt.R;

import org.joda.time.Interval;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

    // Difference between server and device clock, in milliseconds
    private static long serverOffset = 0;

    public static Date addSeconds(Date date, int sec) {
        // The 1000L literal makes the multiplication long, so large second counts can't overflow
        // int.
        return new Date(date.getTime() + sec * 1000L);
    }


    public static Date now() {
        Date clientDate = new Date();
        return new Date(clientDate.getTime() + serverOffset);
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // AM together with the 12-hour HOUR field set to 0 yields local midnight, the same as
        // HOUR_OF_DAY 0.
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date date, String pattern) {
        DateFormat df = new SimpleDateFormat(pattern);
        return df.format(date);
    }

    public static long secondsUntil(Context context, Date date) {
        Date current = now();
        long diff = (date.getTime() - current.getTime());
        // Integer division truncates toward zero, and past dates give negative results: 1500 ms
        // ago becomes -1, which falls into the under-a-minute branch of the callers.
        return diff / 1000;
    }

    public static Date startOfMonth() {
        Date clientDate = DateHelper.now();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(clientDate.getTime());
        // Only the day changes; the current time of day is kept.
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        return new Date(calendar.getTimeInMillis());
    }


    public static String timeLeftText(Context context, Date date, boolean isStatistics) {
        long seconds = secondsUntil(context, date);
        if (seconds < 60) {
            return context.getString(R.string.less_then_a_minute);
        }
        if (seconds < 120) {
            return context.getString(R.string.one_minute);
        }
        // 7140 s is 119 minutes; beyond that, statistics callers get the unknown text.
        if (isStatistics && seconds > 7140) {
            return context.getString(R.string.unknown);
        }

        long val = seconds / 60;
        long lastDigit = val % 10;
        // The last digit of the minute count picks the word: 185 s gives 3 minutes, last digit 3,
        // so minutes_1; 600 s gives 10 minutes, last digit 0, so minutes_2.
        if (lastDigit != 2 && lastDigit != 3 && lastDigit != 4) {
            return String.valueOf(val) + " " + context.getString(R.string.minutes_2);
        } else {
            return String.valueOf(val) + " " + context.getString(R.string.minutes_1);
        }
    }

    public static String timeLeftRange(Context context, Date date) {
        long seconds = secondsUntil(context, date);
        if (seconds < 60) {
            return context.getString(R.string.less_then_a_minute);
        }
        if (seconds < 120) {
            return context.getString(R.string.one_minute);
        }
        if (seconds > 7140) {
            return context.getString(R.string.unknown);
        }
        long fullMin = seconds / 60;
        Pair timeLeftPair = GeoUtils.computeAmountPair(fullMin);
        // == compares the pair's ends by identity; if they match, a single count is shown,
        // otherwise both ends are shown as a range with the min_abbr text.
        if (timeLeftPair.first == timeLeftPair.second) {
            long lastDigit = fullMin % 10;
            if (lastDigit != 2 && lastDigit != 3 && lastDigit != 4) {
                return String.valueOf(fullMin) + " " + context.getString(R.string.minutes_2);
            } else {
                return String.valueOf(fullMin) + " " + context.getString(R.string.minutes_1);
            }
        }
        return timeLeftPair.first + " - " + timeLeftPair.second + " " + context.getString(R.string.min_abbr);
    }


    public static String timeLeftShort(Date date) {
        // Same thresholds as timeLeftRange but returns bare numbers: anything under 120 s, past
        // dates included, gives 1, and anything over 7140 s gives ?.
        long seconds = (date.getTime() - now().getTime()) / 1000;
        if (seconds < 60) {
            return "1";
        }
        if (seconds < 120) {
            return "1";
        }

        if (seconds > 7140) {
            return "?";
        }

        long val = seconds / 60;

        Pair timeLeftPair = GeoUtils.computeAmountPair(val);
        if (timeLeftPair.first == timeLeftPair.second) {
            long lastDigit = val % 10;
            if (lastDigit != 2 && lastDigit != 3 && lastDigit != 4) {
                return String.valueOf(val);
            } else {
                return String.valueOf(val);
            }
        }

        // Distinct pair ends are joined with a hyphen and no spaces.
        return timeLeftPair.first + "-" + timeLeftPair.second;
    }

    public static Date today() {
        return startOfDay(now());
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatRelative(Context context, Date date) {
        Date today = today();
        Date startOfDay = DateHelper.startOfDay(date);

        if (startOfDay.equals(today)) {
            return context.getString(R.string.today) + ", " + new SimpleDateFormat("HH:mm").format(date);
        } else if (date.compareTo(today) < 0) {
            // The interval runs from the date's midnight to today's midnight, so its start is
            // never after its end, as Joda's Interval requires.
            Interval interval1 = new Interval(DateHelper.startOfDay(date).getTime(), DateHelper.today().getTime());
            // Counts whole 24-hour periods. A date two days back at 14:05 gives 2, so the weekday
            // name and time are shown in lowercase.
            long dayDiff = interval1.toDuration().getStandardDays();
            if (dayDiff == 1) {
                return context.getString(R.string.yesterday) + ", " + new SimpleDateFormat("HH:mm").format(date);
            }
            if (dayDiff > 1 && dayDiff <= 6) {
                return new SimpleDateFormat("EEEE, HH:mm").format(date).toLowerCase();
            }
        } else {
            // For later days, only exactly one day ahead gets the tomorrow text; later dates fall
            // through to the full format.
            Interval interval2 = new Interval(DateHelper.today().getTime(), DateHelper.startOfDay(date).getTime());
            long dayDiff = interval2.toDuration().getStandardDays();
            if (dayDiff == 1) {
                return context.getString(R.string.tomorrow) + ", " + new SimpleDateFormat("HH:mm").format(date);
            }

        }
        // Fallback for past dates seven or more days back and for dates beyond tomorrow.
        return new SimpleDateFormat("dd.MM.yyyy, HH:mm").format(date);
    }

    public static void syncServerTime(Date serverTime) {
        Date clientDate = new Date();
        // Example: server 12:00:05 against device 12:00:00 gives an offset of 5000 ms; a server
        // behind the device gives a negative offset.
        serverOffset = serverTime.getTime() - clientDate.getTime();
        Log.i("DateHelper", "ServerDate = " + serverTime +" (offset = "+serverOffset+")");
    }


    public static Date withTime(Date date, int hourOfDay, int minute, int intSecond) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Milliseconds keep their value from the input date.
        calendar.set(Calendar.SECOND, intSecond);
        return calendar.getTime();
    }

    @SuppressLint("SimpleDateFormat")
    public static Date parseDate(String strDate, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(strDate);
        } catch (Exception e) {

        }
        // Any parse error or invalid pattern yields null, so callers must check the result.
        return null;
    }

}
