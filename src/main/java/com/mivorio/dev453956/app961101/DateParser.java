package com.mivorio.dev453956.app961101;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates found in feeds (RFC 822 pubDate, ISO 8601) and the app's own time stamps.
 */
public final class DateParser {

    /** The form of now(); it sorts as text, so stamps can be compared in SQL. */
    private static final String STAMP = "yyyy-MM-dd HH:mm:ss";

    private static final String[] FORMATS = {
            STAMP,
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    public static String now() {
        return new SimpleDateFormat(STAMP, Locale.US).format(new Date());
    }

    /**
     * Returns null when no known format takes the whole text.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // ISO 8601 zones ("Z", "+01:00") become the RFC 822 form ("+0000", "+0100").
        String value = text.trim().replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : FORMATS) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Relative text such as "5 min. ago", or the date for older times.
     */
    public static String timeAgo(Date then, Date now) {
        return DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
    }
}
