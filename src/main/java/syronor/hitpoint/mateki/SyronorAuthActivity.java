/*
 * Acts as a gate before the game. onStart logs uncaught exceptions and sets up ActivationManager
 * in Disabled mode. One second later it either launches activation or starts Mateki_Android. Back,
 * pause or destroy cancels the timer, and back and pause also finish the activity, so leaving
 * within that second starts neither.
 */
package syronor.hitpoint.mateki;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import game.syronor.activation.ActivationManager;

import java.util.Timer;
import java.util.TimerTask;

public class SyronorAuthActivity extends Activity {

    /**
     * Kept so that the TimerTask, where this refers to the task, can pass the activity.
     */
    private final SyronorAuthActivity activity = this;

    private ActivationManager activation;

    private Timer timer;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (timer != null) {
                    timer.cancel();
                }
                finish();
                // On key down, back cancels the timer and finishes; the matching key up is
                // swallowed by returning true.
                return false;
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (timer != null) {
            timer.cancel();
        }
        // Finishing in onPause ends the gate whenever it leaves the foreground, including after it
        // has started the game.
        finish();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // This wraps the process-wide default handler: uncaught exceptions on any thread are
        // logged, then handed to the previous handler.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Each onStart wraps whichever handler is current, so repeated starts nest wrappers.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("Uncaught Exception", e.getMessage(), e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });

        activation = ActivationManager.getInstance();
        activation.init(activity, ActivationManager.ActivationMode.Disabled);

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer's thread, and the check happens only after the 1000 ms
                // delay.
                if (!activation.isActivated()) {
                    Log.d("SyronorAuthActivity", "認証開始します");
                    activation.launchActivation();
                } else {
                    Intent intent = new Intent(activity, Mateki_Android.class);
                    startActivity(intent);
                }
            }
        }, 1000L);
    }

}
