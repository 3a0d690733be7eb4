package utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The end time of a session as it is shown and stored: characters 0-10 are the time of day and
 * 13-22 the date, which is where the history cuts it. It is taken at the first call and each
 * later call gives the same.
 */
public class SessionTimer {
    private String endTime;

    public String getEndTime() {
        if (endTime == null) {
            endTime = new SimpleDateFormat("hh:mm:ss a  yyyy-MM-dd", Locale.US).format(new Date());
        }
        return endTime;
    }
}
