/*
 * Shows AsctWebDialog over a plain activity and inspects what it adds to the activity's content
 * view. show2 first opens a ProgressDialog. Once the page is up, a container with a close Button
 * and the WebView sits in android.R.id.content and the progress dialog is gone. stub.asct.down
 * makes the server fail, so an offline alert appears instead. closed counts onClosed calls from
 * either path.
 */
package game.syronor.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.server.PublisherServer;
import syronor.hitpoint.mateki.R;

/** The announcement page. */
@RunWith(RobolectricTestRunner.class)
public class AsctWebDialogTest {
    private Activity activity;
    private ViewGroup content;
    /**
     * A count rather than a flag, so a repeated onClosed would show up as 2.
     */
    private final AtomicInteger closed = new AtomicInteger();
    private AsctWebDialog page;

    @Before
    public void setUp() throws Exception {
        PublisherServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = (ViewGroup) activity.findViewById(android.R.id.content);
        page = new AsctWebDialog(activity) {
            @Override
            public void onClosed() {
                closed.incrementAndGet();
            }
        };
    }

    @After
    public void clear() {
        System.clearProperty("stub.asct.down");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void showsPageWithCloseButton() throws Exception {
        page.show2(null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> content.getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());

        // The page's container is the content view's last child; its first child is the close
        // button and its second the WebView.
        LinearLayout container = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        Button close = (Button) container.getChildAt(0);
        assertEquals(activity.getString(R.string.kb_close), close.getText().toString());
        WebView web = (WebView) container.getChildAt(1);
        assertEquals("https://www.game-publisher.example/asct/asct.html", shadowOf(web).getLastLoadedUrl());

        close.performClick();
        // Close hides the container and calls onClosed exactly once.
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(1, closed.get());
    }

    @Test
    public void serverErrorShowsOfflineAlert() throws Exception {
        System.setProperty("stub.asct.down", "true");
        // Counted before show2 so the last assertion can show that the failure path added no view.
        int views = content.getChildCount();
        page.show2(null);
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog subclass, hence the exclusion: the wait ends
            // only on the offline alert.
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.kb_offline), shadowOf(alert).getMessage().toString());
        // onClosed fires on failure too, so a caller sees one close whichever way the page ends.
        assertEquals(1, closed.get());
        assertEquals(views, content.getChildCount());
    }
}
