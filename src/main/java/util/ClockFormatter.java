/*
 * Keeps the widget's time, date and weekday patterns and one captured instant, and formats that
 * instant on request. A caller sets the patterns, calls update to capture the current time, then
 * reads each field. Every field of a face therefore comes from the same instant, even if a minute
 * turns between the reads.
 */
package util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the time and date patterns that the widget sets and formats the time of the last update
 * with them, in the default locale. One instance is shared by every widget.
 */
public class ClockFormatter {

    private static final ClockFormatter instance = new ClockFormatter();

    private String hourPattern;
    private String minutePattern;
    private String monthPattern;
    private String datePattern;
    private String yearPattern;
    private String weekPattern;
    private Locale weekLocale;
    private Date time;

    public static ClockFormatter getInstance() {
        return instance;
    }

    public void setTimeFormat(String hourPattern, String minutePattern) {
        this.hourPattern = hourPattern;
        this.minutePattern = minutePattern;
    }

    public void setDateFormat(String monthPattern, String datePattern, String yearPattern) {
        this.monthPattern = monthPattern;
        this.datePattern = datePattern;
        this.yearPattern = yearPattern;
    }

    public void setWeekFormat(String weekPattern, Locale locale) {
        this.weekPattern = weekPattern;
        this.weekLocale = locale;
    }

    /** 记录当前时间 */
    public void update(Context context) {
        // The context is not used. Each getter reads this instant until the next update, so update
        // must run before any getter.
        time = new Date();
    }

    private String format(String pattern) {
        // The default locale is read on each call, so a locale change shows on the next format
        // without resetting the patterns.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
    }

    public String getHour() {
        return format(hourPattern);
    }

    public String getMinute() {
        return format(minutePattern);
    }

    public String getAmPm() {
        return format("a");
    }

    public String getMonth() {
        return format(monthPattern);
    }

    public String getDate() {
        return format(datePattern);
    }

    public String getYear() {
        return format(yearPattern);
    }

    public String getWeekday() {
        // Unlike the other fields, the weekday uses the locale given with its pattern rather than
        // the default one.
        return new SimpleDateFormat(weekPattern, weekLocale).format(time);
    }
}
