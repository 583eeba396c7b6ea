/*
 * Turns date text into a Date by trying fixed patterns in order and returning the first one that
 * parses.
 */
package net.pririvio.quranmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds and audio tags: RFC 822 ("Tue, 02 Jun 2020 10:00:00 +0000", the zone
 * also as a name such as "GMT"), ISO 8601 dates ("2020-06-02", also read from the front of
 * "2020-06-02T10:00:00Z") and a bare year ("2020").
 */
public final class DateParser {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    /** The date, or null when the text is in none of the formats. */
    public static Date parse(String text) {
        for (String format : FORMATS) {
            // A new formatter for each pattern and call, since SimpleDateFormat keeps state while
            // parsing. Locale.US makes English day and month names match, and non-lenient parsing
            // rejects a value such as month 13.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setLenient(false);
            try {
                // parse(String) reads from the start and ignores what follows. So
                // "2020-06-02T10:00:00Z" fails the first two patterns and matches yyyy-MM-dd at
                // midnight in the default time zone. Null text throws from trim().
                return dateFormat.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
