/*
 * Updates a TextView once per second with the time left until an end date, as days, hours, minutes
 * and seconds, and shows an ended message afterwards. The view's tag holds the instance currently
 * driving it. Attach and detach events start and stop the ticking.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.Tr;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CountdownTextView implements View.OnAttachStateChangeListener {
    private Date endDate;
    private TextView countdownView;
    private Handler handler;
    /**
     * Each tick updates the text and reposts itself a second later unless the handler was cleared.
     * updateText clears it once the date has passed.
     */
    private Runnable tickRunnable = new Runnable() {
        public void run() {
            try {
                updateText();
            } finally {
                if (handler != null) {
                    handler.postDelayed(tickRunnable, 1000);
                }
            }
        }
    };

    public CountdownTextView(TextView textView, Date endDate) {
        this.endDate = endDate;
        countdownView = textView;
        // A reused TextView may still carry an earlier countdown in its tag. Stopping it and
        // removing its listener leaves this instance as the only one updating the view.
        if (textView.getTag() instanceof CountdownTextView) {
            // a recycled view: the countdown of its former product ends
            ((CountdownTextView) textView.getTag()).stop();
            textView.removeOnAttachStateChangeListener((CountdownTextView) textView.getTag());
        }
        textView.setTag(this);
        textView.addOnAttachStateChangeListener(this);
        start();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        start();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        stop();
    }

    private void stop() {
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
            handler = null;
        }
    }

    private void start() {
        stop();
        // A Handler created without a looper argument binds to the calling thread, so start needs
        // a thread with a looper. The first tick runs at once.
        handler = new Handler();
        tickRunnable.run();
    }

    @SuppressLint("SetTextI18n")
    private void updateText() {
        Date d = new Date();
        long diff = endDate.getTime() - d.getTime();
        if (diff > 0) {
            // Splits the remaining time unit by unit: 90,061,000 ms gives 1 day, 1 hour, 1 minute
            // and 1 second, shown as 01:01:01:01.
            int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
            diff -= TimeUnit.DAYS.toMillis(days);
            int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
            diff -= TimeUnit.HOURS.toMillis(hours);
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
            diff -= TimeUnit.MINUTES.toMillis(minutes);
            int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(diff);
            String timeRemaining = String.format(Locale.getDefault(), "%02d:%02d:%02d:%02d", days, hours, minutes, seconds);
            countdownView.setText(timeRemaining);
        } else {
            stop();
            countdownView.setText(Tr.trans("Offer was ended"));
        }
    }
}
