package com.priteno.cameraremotes2.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper utilities for working with dates
 */
public final class DateHelper {
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String EXCEPTION_FORMATING_DATE = "Exception formating date =";

    private static final String CAN_T_GET_YEAR_FOR_NULL_DATE = "Can't get year for null date";

    private static final char TIME_DELIMITER = ':';
    private static final char TIME_ZONE_DELIMITER_1 = '+';
    private static final char TIME_ZONE_DELIMITER_2 = '-';

    /**
     * Milliseconds: ONE_HOUR is 3,600,000 and DAY is 86,400,000, which fits in an int.
     */
    public static final int ONE_HOUR = 60 * 60 * 1000;
    public static final int DAY = 24 * ONE_HOUR;

    private DateHelper() {
    }

    /**
     * SimpleDateFormat and Calendar keep mutable state, so each thread gets its own instance
     * instead of sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> ISO_DATE_FORMAT_LOCAL =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(ISO_DATE_FORMAT, Locale.getDefault());
                }
            };

    private static final ThreadLocal<Calendar> CALENDAR_LOCAL =
            new ThreadLocal<Calendar>() {
                @Override
                protected Calendar initialValue() {
                    return Calendar.getInstance();
                }
            };

    /**
     * Parses text and returns true if possible to create date according
     * text formating format "dd.MM.yyyy"
     *
     * @param text for parsing
     * @return parsing result boolean
     */
    public static boolean isDateDDMMYYY(String text) {
        // Empty text returns false. Null text throws NullPointerException, which is not caught
        // here.
        try {
            // SimpleDateFormat is lenient by default and parse(String) ignores trailing text. A
            // true result means a date could be read, not that the text strictly matches
            // dd.MM.yyyy.
            if (text.length() > 0)
                parseDDMMYYY(text);
            else
                throw new ParseException("Date is null", 0);
            return true;
        } catch (ParseException pex) {
            return false;
        }
    }

    /**
     * Formats date according to ISO format, which includes timezone
     *
     * @param date date to be formatted
     * @return formatted date string representation
     * @throws ParseException - if any error occurred during parsing
     */
    public static String format(Object date) throws ParseException {
        // The "Z" pattern yields an offset like +0600. updateTimeZone turns it into +06:00.
        return date == null ? null : updateTimeZone(ISO_DATE_FORMAT_LOCAL.get().format(date));
    }

    /**
     * Formats date according to ISO format, which includes timezone
     *
     * @param date date to be formatted
     * @return formatted date string representation, null if date is null,
     * or an empty string if formatting fails
     */
    public static String formatSilent(Object date) {
        try {
            return format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Parses date string in ISO format
     *
     * @param date date string
     * @return parsed date
     * @throws ParseException - if any error occurred during parsing
     */
    public static Date parse(String date) throws ParseException {
        if (date.length() > 0) {
            // Searching starts at 'T' so the hyphens in the date part are not taken as an offset
            // sign.
            int timeZonePos = -1;
            int tMarkPos = date.indexOf('T');
            // '+' is checked before '-'.
            if (date.indexOf(TIME_ZONE_DELIMITER_1, tMarkPos) > 0)
                timeZonePos = date.indexOf(TIME_ZONE_DELIMITER_1, tMarkPos);
            else
                timeZonePos = date.indexOf(TIME_ZONE_DELIMITER_2, tMarkPos);

            if (timeZonePos > 0) {
                // drop the colon from the offset so the "Z" pattern can parse it
                int tzDelimPos = date.indexOf(TIME_DELIMITER, timeZonePos);
                if (tzDelimPos > 0) {
                    // For example, "2020-01-02T03:04:05+06:00" becomes "...05+0600".
                    date = date.substring(0, tzDelimPos) + date.substring(tzDelimPos + 1);
                }
                return ISO_DATE_FORMAT_LOCAL.get().parse(date);
            } else {
                // With no offset, one is appended and the result is parsed again, this time taking
                // the branch above.
                return parse(updateTimeZone(getWithIsoOffset(date)));
            }
        } else {
            return null;
        }
    }

    /**
     * Inserts a colon into the time zone offset (e.g. +0600 -> +06:00),
     * or appends the default offset if the string has none
     *
     * @param date date string
     * @return formated date string
     */
    public static String updateTimeZone(String date) throws ParseException {
        if (date.length() > 0) {
            int timeZoneStart = -1;
            // A '+' anywhere takes precedence over any '-'.
            if (date.lastIndexOf(TIME_ZONE_DELIMITER_1) > 0) {
                timeZoneStart = date.lastIndexOf(TIME_ZONE_DELIMITER_1);
            } else {
                timeZoneStart = date.lastIndexOf(TIME_ZONE_DELIMITER_2);
            }

            if (timeZoneStart > 0) {
                if (date.indexOf(TIME_DELIMITER, timeZoneStart) < 0) {
                    // Keeps the sign and two hour digits, then inserts ':'. For example, "+0600"
                    // becomes "+06:00". Offsets that already contain ':' are left alone.
                    date = date.substring(0, timeZoneStart + 3) + ":" + date.substring(timeZoneStart + 3);
                }
            } else {
                date = getWithIsoOffset(date);
            }
        }
        return date;
    }

    public static String getWithIsoOffset(String date) {
        StringBuilder res = new StringBuilder(date);
        if (date.length() > 0) {
            // Raw offset excludes daylight saving, so the appended offset does not change with
            // summer time.
            int offset = Calendar.getInstance().getTimeZone().getRawOffset();
            res.append(offset >= 0 ? TIME_ZONE_DELIMITER_1 : TIME_ZONE_DELIMITER_2);
            res.append(getDefaultIsoOffset());
        }
        return res.toString();
    }

    public static String getDefaultIsoOffset() {
        // Integer division drops partial hours. An offset of +3h gives "03:00", and -5h "05:00":
        // the sign is the caller's.
        int offset = Calendar.getInstance().getTimeZone().getRawOffset() / ONE_HOUR;
        StringBuilder isoOffset = new StringBuilder();
        if (Math.abs(offset) < 10) isoOffset.append("0");
        isoOffset.append(Math.abs(offset)).append(TIME_DELIMITER).append("00");
        return isoOffset.toString();
    }

    /**
     * Increments date with passed number of days
     *
     * @param date  date to increment
     * @param delta number of days to increment
     * @return date incremented by delta days
     */
    public static Date getIncrementedDate(Date date, int delta) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries across month and year ends, and a negative delta moves back.
        calendar.add(Calendar.DAY_OF_MONTH, delta);
        return calendar.getTime();
    }

    /**
     * Sets date time to 00:00:00
     *
     * @param date date for trimming
     * @return trimmed date with 00:00:00 time
     */
    public static Date trimTime(Date date) {
        // The calendar is reused per thread. getTime returns a new Date, so callers never share
        // it.
        Calendar calendar = CALENDAR_LOCAL.get();
        calendar.setTime(date);
        // Midnight in the default time zone, not UTC.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Retrieves year for passed date
     *
     * @param date date to retrieve year for
     * @return year for passed date
     * @throws Exception if passed value is null
     */
    public static int getYear(Date date) throws Exception {
        if (date != null) {
            Calendar calendar = CALENDAR_LOCAL.get();
            calendar.setTime(date);
            return calendar.get(Calendar.YEAR);
        } else {
            // Null input throws a plain Exception rather than returning a sentinel year.
            throw new Exception(CAN_T_GET_YEAR_FOR_NULL_DATE);
        }
    }

    private static final ThreadLocal<SimpleDateFormat> DDMMYYYY_DATE_FORMAT_LOCAL =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                }
            };

    private static final ThreadLocal<SimpleDateFormat> DDMMYYYYHHMM_DATE_FORMAT_LOCAL =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                }
            };

    private static final ThreadLocal<SimpleDateFormat> HHMM_TIME_FORMAT_LOCAL =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("HH:mm", Locale.getDefault());
                }
            };

    /**
     * Formats the time of the given date in HH:mm format
     *
     * @param date - date for time formating
     * @return time string with format "HH:mm"
     */
    public static String formatHHMM(Date date) {
        return HHMM_TIME_FORMAT_LOCAL.get().format(date);
    }

    public static String formatDDMMYYYY(Date date) {
        return DDMMYYYY_DATE_FORMAT_LOCAL.get().format(date);
    }

    public static String formatDDMMYYYYHHMM(Date date) {
        return DDMMYYYYHHMM_DATE_FORMAT_LOCAL.get().format(date);
    }

    /**
     * Parsing input string according to following formating "dd.MM.yyyy"
     *
     * @throws ParseException if the string can't be parsed
     */
    public static Date parseDDMMYYY(String date) throws ParseException {
        return DDMMYYYY_DATE_FORMAT_LOCAL.get().parse(date);
    }

    /**
     * Input is "dd-MM-yyyy" with hyphens, unlike the dotted formats above. A missing part throws
     * ArrayIndexOutOfBoundsException and non-digits throw NumberFormatException.
     */
    public static Map<String, Long> getDayRange(String day) {
        Map<String, Long> rowData = new HashMap<>();
        String[] dateArr = day.split("-");
        int dayOfMonth = Integer.parseInt(dateArr[0]);
        // GregorianCalendar months are zero-based. For example, "05-03-2024" yields month 2, which
        // is March.
        int month = Integer.parseInt(dateArr[1]) - 1;
        int year = Integer.parseInt(dateArr[2]);
        GregorianCalendar from = new GregorianCalendar(year, month, dayOfMonth, 0, 0, 0);
        // Milliseconds stay 0, so "to" is 23:59:59.000 local time and a later instant within that
        // last second falls outside the range.
        GregorianCalendar to = new GregorianCalendar(year, month, dayOfMonth, 23, 59, 59);
        rowData.put("from", from.getTimeInMillis());
        rowData.put("to", to.getTimeInMillis());
        return rowData;
    }
}
