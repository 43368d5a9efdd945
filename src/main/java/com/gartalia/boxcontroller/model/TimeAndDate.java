/*
 * Date, time and clock settings as plain fields; the auto and 24-hour options are ints rather than
 * booleans.
 */
package com.gartalia.boxcontroller.model;

public class TimeAndDate {
    public String timezoneID;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int autoTime;
    public int autoTimezone;
    public int is24Hour;
    public String dateFormat;
}
