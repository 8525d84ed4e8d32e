/*
 * Checks the navigation drawer's entries and the back key. openDrawer opens the start drawer
 * without animation, so its entries can be clicked at once. entries returns the navigation view's
 * first child, whose children the tests click by position.
 */
package fm.uthamiyae.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends HostedTest {

    private DrawerLayout openDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        return drawer;
    }

    private ViewGroup entries() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.nav_view)).getChildAt(0);
    }

    @Test
    public void eachLinkOpensItsAddress() {
        launch();
        // Each address's index matches the row that is clicked, so the first four rows must be
        // these links in this order.
        int[] links = {R.string.facebook_url, R.string.twitter_url, R.string.youtube_url, R.string.app_website};
        for (int i = 0; i < links.length; i++) {
            openDrawer();
            // The drawer is opened again before every click, so a click that closes it does not
            // block the next one.
            entries().getChildAt(i).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
            // only the activity its own click started.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(activity.getString(links[i]), opened.getDataString());
        }
    }

    @Test
    public void withNoAppForALinkAnAlertShowsAndClosesItselfAfter5s() throws Exception {
        launch();
        // checkActivities(true) makes startActivity fail when no activity resolves the intent,
        // which is what brings up the alert.
        shadowOf(host.app).checkActivities(true);
        openDrawer();
        entries().getChildAt(3).performClick();
        assertEquals("Check if you have an application installed that supports this action", dialog());
        // Waits on the real clock, 500 ms beyond the alert's 5 s, and then settles so whatever has
        // become due gets run.
        Thread.sleep(5500);
        host.settle();
        assertNull(dialog());
    }

    @Test
    public void theExitEntryStopsPlaybackAndCastingAndFinishes() {
        launch();
        host.advance(1000);
        openDrawer();
        activity.findViewById(R.id.exit_app).performClick();
        host.settle();
        assertNull(music());
        assertFalse(VideoCastManager.getInstance().isConnected());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBackKeyClosesTheDrawerThenSendsTheAppBack() {
        launch();
        DrawerLayout drawer = openDrawer();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Twenty steps of 50 ms give the closing slide one second of host time.
        for (int frame = 0; frame < 20; frame++) {
            host.advance(50);
            drawer.computeScroll(); // the drawer slides as the screen draws it
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer; the second sends the task back without
        // killing the process.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void theBackKeyEndsTheProcessOnceAStreamErrorHidThePlayButton() {
        // Playback starts after the 1000 ms preparation, so the error 500 ms in falls at 1500 ms,
        // inside the 2000 ms advanced.
        host.stream.scheduleErrorAtOffset(500, 1, 0);
        launch();
        host.advance(2000);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
        assertNull(music());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
