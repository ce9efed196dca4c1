/*
 * Shows a live days/hours/minutes/seconds countdown to a fixed end date inside a given view, and
 * hides that view once the date passes. The constructor binds the child text views, colours them
 * from the app configuration and starts a one-second tick. Attach and detach events on the root
 * view restart and stop the tick. The handler field doubles as the running flag, because the
 * ticker reposts itself only while it is non-null.
 */
package ir.torravel.prestashop.Classes;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ProductCountdown implements View.OnAttachStateChangeListener {
    private TextView daysView;
    private TextView daysSuffixView;
    private TextView hoursView;
    private TextView hoursSuffixView;
    private TextView minutesView;
    private TextView minutesSuffixView;
    private TextView secondsView;
    private TextView label;
    private Date endDate;
    /**
     * Null whenever the tick is stopped. startTimer creates it on the calling thread's looper, and
     * the ticker runs there.
     */
    private Handler handler;
    private View rootView;

    public ProductCountdown(View rootView, Date endDate) {
        this.endDate = endDate;
        this.rootView = rootView;
        bindViews();
        applyTheme();
        // Registering here lets the tick pause while the view is detached and start again with a
        // fresh handler when it is reattached.
        rootView.addOnAttachStateChangeListener(this);
        // Started at once as well, so the digits are filled in without waiting for an attach
        // event.
        startTimer();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        startTimer();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        stopTimer();
    }

    private void bindViews() {
        daysView = rootView.findViewById(R.id.productPageCountdownD);
        daysSuffixView = rootView.findViewById(R.id.productPageCountdownDS);
        hoursView = rootView.findViewById(R.id.productPageCountdownH);
        hoursSuffixView = rootView.findViewById(R.id.productPageCountdownHS);
        minutesView = rootView.findViewById(R.id.productPageCountdownM);
        minutesSuffixView = rootView.findViewById(R.id.productPageCountdownMS);
        secondsView = rootView.findViewById(R.id.productPageCountdownS);
        label = rootView.findViewById(R.id.productPageCountdownLabel);
        label.setText(Tr.trans("Special offer"));
    }

    private void applyTheme() {
        rootView.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_bg));
        // With no digit background configured, the suffix labels take the digit text colour and
        // the digits get no box. Otherwise the suffixes take the box colour and every digit view
        // gets a rounded box.
        if (ToolsCore.isNullOrEmpty(G.getConfiguration().colors.countdown_digits_bg)) {
            daysSuffixView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg).intValue());
            hoursSuffixView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg).intValue());
            minutesSuffixView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg).intValue());
        } else {
            daysSuffixView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg).intValue());
            hoursSuffixView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg).intValue());
            minutesSuffixView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg).intValue());
            // A single drawable with 4 dp corners is shared by all four digit views.
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setCornerRadius(ToolsCore.dpToPx(4));
            gd.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg).intValue());
            daysView.setBackground(gd);
            hoursView.setBackground(gd);
            minutesView.setBackground(gd);
            secondsView.setBackground(gd);
        }
        daysView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg).intValue());
        hoursView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg).intValue());
        minutesView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg).intValue());
        secondsView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg).intValue());
        label.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_fg).intValue());
    }

    private void stopTimer() {
        if (handler != null) {
            handler.removeCallbacks(ticker);
            handler = null;
        }
    }

    private void startTimer() {
        // Clearing any earlier handler first means an attach after the constructor's start cannot
        // leave two tick chains running.
        stopTimer();
        handler = new Handler();
        ticker.run();
    }

    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            try {
                updateCountdown();
            } finally {
                // The repost sits in finally so a failing update does not end the tick. It is
                // skipped once stopTimer has nulled the handler, which is how the expired branch
                // ends the loop.
                if (handler != null)
                    handler.postDelayed(ticker, 1000);
            }
        }
    };

    private void updateCountdown() {
        long diff = endDate.getTime() - new Date().getTime();
        if (diff > 0) {
            // Each unit is taken as a whole count and subtracted before the next is computed. For
            // example, 90,061,000 ms gives 1 day, then 3,661,000 ms gives 1 hour, 61,000 ms gives
            // 1 minute and 1,000 ms gives 1 second, shown as 01 01 01 01.
            int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
            // Under one day the day digits and suffix are hidden, and this class never sets them
            // visible again.
            if (days < 1) {
                daysView.setVisibility(View.GONE);
                daysSuffixView.setVisibility(View.GONE);
            } else
                daysView.setText(String.format(Locale.getDefault(), "%02d",
                        days));
            diff -= TimeUnit.DAYS.toMillis(days);
            int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
            hoursView.setText(String.format(Locale.getDefault(), "%02d",
                    hours));
            diff -= TimeUnit.HOURS.toMillis(hours);
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
            minutesView.setText(String.format(Locale.getDefault(), "%02d",
                    minutes));
            diff -= TimeUnit.MINUTES.toMillis(minutes);
            int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(diff);
            secondsView.setText(String.format(Locale.getDefault(), "%02d",
                    seconds));
        } else {
            // Zero or negative time left hides the whole countdown view and stops the tick.
            rootView.setVisibility(View.GONE);
            stopTimer();
        }
    }
}
