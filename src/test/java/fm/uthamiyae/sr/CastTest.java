/*
 * Checks that choosing the cast button moves the stream to the cast receiver, that the play button
 * then drives the remote player, and how the app reacts when the connection is dropped, suspended
 * or fails. castToTheReceiver launches the app, waits a second for local playback, chooses the
 * cast button and settles, then returns the cast manager singleton that Host reset for this run.
 * music() shows whether MusicService is still running in the host.
 */
package fm.uthamiyae.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CastTest extends HostedTest {

    /**
     * Triggers the media route item through the toolbar's menu as a tap would, without locating or
     * drawing its view.
     */
    private void chooseTheCastButton() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.media_route_menu_item, 0);
    }

    private VideoCastManager castToTheReceiver() {
        launch();
        host.advance(1000);
        chooseTheCastButton();
        host.settle();
        return VideoCastManager.getInstance();
    }

    @Test
    public void theCastButtonMovesTheStreamToTheReceiverAndThePlayButtonDrivesIt() throws Exception {
        VideoCastManager cast = castToTheReceiver();
        assertTrue(cast.isConnected());
        // Right after connecting, the dialog reads "Loading..."; one more second lets the remote
        // load finish, after which MusicService is gone and the dialog is closed.
        assertEquals("Loading...", dialog());
        host.advance(1000);
        assertNull(music());
        MediaInfo media = cast.getRemoteMediaInformation();
        // The receiver gets the stream address without the trailing slash that the local player's
        // data source carries.
        assertEquals("http://localhost:8000", media.getContentId());
        assertEquals("audio/mpeg", media.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertTrue(cast.isRemoteMediaPlaying());
        assertTrue(shows(R.drawable.stop));
        assertNull(dialog());

        // Each click is settled before it is checked, and resuming remote play must not bring
        // MusicService back.
        button().performClick();
        host.settle();
        assertFalse(cast.isRemoteMediaPlaying());
        assertTrue(shows(R.drawable.play));
        button().performClick();
        host.settle();
        assertTrue(cast.isRemoteMediaPlaying());
        assertTrue(shows(R.drawable.stop));
        assertNull(music());
    }

    @Test
    public void aDisconnectFallsBackToLocalPlaybackUnlessTheUserExited() {
        VideoCastManager cast = castToTheReceiver();
        host.advance(1000);
        // A disconnect the user did not ask for restores local playback within two seconds: a
        // player is playing and MusicService runs again.
        cast.disconnect();
        host.advance(2000);
        assertTrue(player().isPlaying());
        assertNotNull(music());

        // Casting again stops MusicService; after that, the exit entry must also end the cast
        // session and leave nothing playing.
        chooseTheCastButton();
        host.advance(2000);
        assertNull(music());
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        activity.findViewById(R.id.exit_app).performClick();
        host.advance(1000);
        assertFalse(cast.isConnected());
        assertNull(music());
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFailureOrASuspendedConnectionResetsTheButtonToPlay() throws Exception {
        VideoCastManager cast = castToTheReceiver();
        host.advance(1000);
        // The consumer list is private, so reflection reads it, and the test uses its first
        // element as the app's listener.
        Field consumers = VideoCastManager.class.getDeclaredField("mConsumers");
        consumers.setAccessible(true);
        VideoCastConsumerImpl consumer = ((List<VideoCastConsumerImpl>) consumers.get(cast)).get(0);

        // This is checked without settling, so the button must change inside the callback itself.
        consumer.onConnectionSuspended(1);
        assertTrue(shows(R.drawable.play));
        // The button is set back to stop by hand, so the next check shows that onFailed resets it
        // on its own.
        button().setImageResource(R.drawable.stop);

        consumer.onFailed(0, 1);
        host.settle();
        assertEquals("Casting failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.drawable.play));
        assertFalse(cast.isConnected());
        assertNull(music());
    }
}
