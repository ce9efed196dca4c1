/*
 * Counts down on a button once per second with the seconds left in its label. At zero it restores
 * the label, restyles and re-enables the button, and stops.
 */
package ir.torravel.prestashop.Classes;

import android.os.Handler;

import ir.torravel.prestashop.CoreClasses.Tr;

public class ResendCodeTimer {

    private Handler handler;
    private CustomButton button;
    private int secondsRemaining;

    public ResendCodeTimer(CustomButton sendCodeBtn) {
        this.button = sendCodeBtn;
    }
    private Runnable tickRunnable = new Runnable() {
        public void run() {
            try {
                tick();
            } finally {
                if (handler != null) {
                    handler.postDelayed(tickRunnable, 1000);
                }
            }
        }
    };

    /**
     * start(3) shows 3, 2 and 1 on the first three ticks and restores the button on the fourth,
     * three seconds after start.
     */
    private void tick(){
        if(secondsRemaining>0){
            String txt = String.format(Tr.trans("Resend verification code (%s)"), secondsRemaining+"");
            button.setText(txt);
        }else{
            button.setText(Tr.trans("Resend verification code"));
            HomeLayoutRenderer.styleDefaultButton(button, true);
            button.setEnabled(true);
            stop();
        }
        secondsRemaining--;
    }

    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
            handler = null;
        }
    }

    public void start(int secondsMax) {
        // The count is set before the first tick, which runs immediately. The Handler binds to the
        // calling thread's looper.
        secondsRemaining = secondsMax;
        stop();
        handler = new Handler();
        tickRunnable.run();
    }

}
