/*
 * Checks what launching shows before and after the stream's one-second preparation. At first it
 * shows the stop button, the loading dialog and a player set to the app's stream address. After
 * that come playback, MusicService's foreground notification and the title on screen, with the
 * dialog gone.
 */
package fm.uthamiyae.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends HostedTest {

    @Test
    public void launchShowsThePlayerAndPlaysTheStream() {
        launch();
        assertEquals("SR Radio", activity.getSupportActionBar().getTitle());
        assertTrue(shows(R.drawable.stop));
        assertEquals("Loading ...", dialog());
        // The data source ends in a slash, matching the link plus "/" under which Host registered
        // the stream's media info, so the player finds that info.
        assertEquals(DataSource.toDataSource("http://localhost:8000/"), shadowOf(player()).getDataSource());

        host.advance(1000);
        assertTrue(player().isPlaying());
        Notification notification = shadowOf(music()).getLastForegroundNotification();
        assertEquals("SR Radio ", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Mira Vale - Harbour Lights", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("Mira Vale - Harbour Lights", nowPlaying().toString());
        assertNull(dialog());
    }
}
