package utils;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

/**
 * The treatment countdown. Each tick sends the handler message 1 with the millis left as its obj,
 * and the end sends message 2. A stopped countdown is not resumed: callers build a new one.
 */
public class TreatmentCountdown {
    private final CountDownTimer timer;

    public TreatmentCountdown(long millisInFuture, long interval, Handler handler) {
        this.timer = new CountDownTimer(millisInFuture, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                handler.obtainMessage(1, millisUntilFinished).sendToTarget();
            }

            @Override
            public void onFinish() {
                handler.obtainMessage(2).sendToTarget();
            }
        };
    }

    public void startCountdown() {
        timer.start();
    }

    public void stopCountdown() {
        timer.cancel();
    }
}
