/*
 * Checks that the default uncaught exception handler installed by the start screen passes a crash
 * on to the handler that was set before it. The test sets a recording handler first and builds the
 * screen, which puts its own handler in place. It then calls whatever handler is now the default
 * and expects the same throwable at the recorder.
 */
package syronor.hitpoint.mateki;

import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start screen's crash handler. */
@RunWith(RobolectricTestRunner.class)
public class SyronorAuthActivityTest {

    @Test
    public void anUncaughtExceptionStillReachesThePreviousHandler() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> reported = new AtomicReference<Throwable>();
        // This must be set before setup, so the screen captures it as the handler to chain to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> reported.set(e));
        ActivityController<SyronorAuthActivity> screen = Robolectric.buildActivity(SyronorAuthActivity.class);
        try {
            screen.setup();
            RuntimeException crash = new RuntimeException();
            // The handler is called directly instead of throwing, so the test thread keeps running
            // to the assertion.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, reported.get());
        } finally {
            // Leaving the screen cancels its 1 s timer, which would otherwise run into later tests.
            screen.pause().stop().destroy();
            // Puts the first handler back so the chained one does not reach other tests.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
