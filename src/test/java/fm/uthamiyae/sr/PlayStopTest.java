/*
 * Robolectric tests of the play/stop control. Pressing the button pauses playback, drops the
 * notification text and shows the play icon. A paused music service must still exist 29000 later
 * and be gone at 30000, and a second press brings back playback, the stop icon and the title.
 * Media pause/play keys sent to the activity act like the button. Pressing play while offline
 * gives the no-internet dialog, and a press while the stream still prepares keeps it from
 * starting. Restarts with a null intent or an action-less intent leave playback running.
 */
package fm.uthamiyae.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayStopTest extends HostedTest {

    @Test
    public void theButtonPausesAndResumesAndAPausedServiceStopsItself30sLater() {
        launch();
        host.advance(1000);
        button().performClick();
        host.settle();
        assertTrue(shows(R.drawable.play));
        assertFalse(player().isPlaying());
        assertNull(notificationText());
        // 29000 after the pause the service must still be there. The next 1000 makes 30000, when
        // it must be gone, which pins the delay between the two.
        host.advance(29000);
        assertNotNull(music());
        host.advance(1000);
        assertNull(music());

        button().performClick();
        host.advance(2000);
        assertTrue(shows(R.drawable.stop));
        assertTrue(player().isPlaying());
        assertEquals("Mira Vale - Harbour Lights", notificationText());
    }

    @Test
    public void theMediaKeysPressTheButton() {
        launch();
        host.advance(1000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        host.settle();
        assertFalse(player().isPlaying());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        host.advance(1000);
        assertTrue(player().isPlaying());
        assertTrue(shows(R.drawable.stop));
    }

    @Test
    public void offlinePlayShowsTheAlertAndStaysOnPlay() {
        launch();
        host.advance(1000);
        button().performClick();
        host.settle();
        // Playback is paused first and the network is then removed without a broadcast. So only a
        // check made on the next press can find it offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        button().performClick();
        host.settle();
        assertEquals(activity.getString(R.string.no_internet_message), dialog());
        assertTrue(shows(R.drawable.play));
        assertFalse(player().isPlaying());
    }

    @Test
    public void aPauseWhileTheStreamStillPreparesKeepsItFromStarting() {
        launch();
        // The press comes right after launch with no time advanced, while the stream is still
        // preparing. Even 2000 later, playback must not have begun.
        button().performClick();
        host.advance(2000);
        assertFalse(player().isPlaying());
        assertTrue(shows(R.drawable.play));
    }

    @Test
    public void aRestartWithoutAnIntentOrAnActionLeavesPlaybackAsItIs() {
        launch();
        host.advance(1000);
        // A null intent and an intent with no action are each handed to onStartCommand, and
        // neither may stop the player.
        music().onStartCommand(null, 0, 0);
        music().onStartCommand(new Intent(), 0, 0);
        assertTrue(player().isPlaying());
    }
}
