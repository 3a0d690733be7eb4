package utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The end time of a session as it is shown and stored: characters 0-10 are the time of day and
 * 13-22 the date, which is where the history cuts it.
 */
public class SessionTimer {

    public String getEndTime() {
        return new SimpleDateFormat("hh:mm:ss a  yyyy-MM-dd", Locale.US).format(new Date());
    }
}
