/*
 * Tests playback on a device in television UI mode. The cast manager must never be set up, and
 * choosing the first drawer entry starts no activity. The music service's media session is read by
 * reflection, and its pause and play callbacks must switch the player, the session's playback
 * state and the button icon. A new title polled after 20000 must then end up as METADATA_KEY_TITLE
 * in the metadata held by the session's implementation object.
 */
package fm.uthamiyae.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.media.MediaMetadataCompat;
import android.view.ViewGroup;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvTest extends HostedTest {

    @Test
    public void onATvTheMediaSessionDrivesPlaybackAndCarriesTheTitle() throws Exception {
        // The UI mode is set before launch, so the app sees a TV from its first start.
        shadowOf((UiModeManager) host.app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch();
        host.advance(1000);
        // This depends on the stub's getInstance, which returns null when initialize was never
        // called.
        assertNull(VideoCastManager.getInstance());
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.nav_view)).getChildAt(0)).getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The session is read from a private field of MusicService, so renaming that field breaks
        // this test.
        Field field = MusicService.class.getDeclaredField("mMediaSessionCompat");
        field.setAccessible(true);
        MediaSessionCompat mediaSession = (MediaSessionCompat) field.get(music());
        MediaControllerCompat session = mediaSession.getController();

        music().mMediaCallback.onPause(); // what the session's pause control calls
        host.settle();
        assertFalse(player().isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());
        assertTrue(shows(R.drawable.play));
        music().mMediaCallback.onPlay();
        host.advance(1000);
        assertTrue(player().isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());

        shoutcast.setTitle("Kavi Ensemble - Monsoon Road");
        host.advance(20000);
        field = MediaSessionCompat.class.getDeclaredField("mImpl");
        field.setAccessible(true);
        Object impl = field.get(mediaSession);
        // Class.forName assumes the session's implementation is the API 21 class, whose private
        // mMetadata holds the last metadata set.
        field = Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImplApi21").getDeclaredField("mMetadata");
        field.setAccessible(true);
        assertEquals("Kavi Ensemble - Monsoon Road", ((MediaMetadataCompat) field.get(impl))
                .getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }
}
