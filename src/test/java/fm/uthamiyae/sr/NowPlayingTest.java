/*
 * Robolectric tests of the now-playing title as it is polled from the fixture's shoutcast server.
 * A new title must reach both the screen and the foreground notification within 20000, and an
 * unchanged title keeps its text and a non-default cover over 60000. A server built with 1 as its
 * second argument must give its title with commas, '&' and angle brackets untouched, and the title
 * "x" must then yield the default song title. Once the metadata service is stopped, a later title
 * change must never reach the screen.
 */
package fm.uthamiyae.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import fm.uthamiyae.sr.host.Host;
import fm.uthamiyae.sr.utils.UpdateMetaInfoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest extends HostedTest {

    @Test
    public void aNewTitleReachesTheScreenAndTheNotification() {
        launch();
        host.advance(1000);
        // A nonzero id shows that the metadata service went into the foreground with a
        // notification.
        assertNotEquals(0, shadowOf(host.service(UpdateMetaInfoService.class)).getLastForegroundNotificationId());
        shoutcast.setTitle("Kavi Ensemble - Monsoon Road");
        host.advance(20000);
        assertEquals("Kavi Ensemble - Monsoon Road", nowPlaying().toString());
        assertEquals("Kavi Ensemble - Monsoon Road", notificationText());
    }

    @Test
    public void aTitleThatStaysKeepsItsTextAndCoverOverSeveralPolls() {
        launch();
        host.advance(60000);
        assertEquals("Mira Vale - Harbour Lights", nowPlaying().toString());
        assertEquals("Mira Vale - Harbour Lights", notificationText());
        // The cover must have moved off the background drawable, so a cover was set for the title.
        assertFalse(Host.shows((ImageView) activity.findViewById(R.id.cover), R.drawable.background));
    }

    @Test
    public void aV1ServerGivesItsSeventhFieldUnescapedAndAnEmptyTitleTheDefault() throws Exception {
        // The fixture's server is closed before a replacement is made on the same port 8000.
        shoutcast.close();
        shoutcast = new ShoutcastServer(8000, 1, "Mira Vale - Salt, Sand & <Sea>");
        launch();
        // The title is checked right after launch, with no advance.
        assertEquals("Mira Vale - Salt, Sand & <Sea>", nowPlaying().toString());
        shoutcast.setTitle("x");
        host.advance(20000);
        assertEquals(activity.getString(R.string.default_song_title), nowPlaying().toString());
    }

    @Test
    public void aDestroyedMetadataServiceStopsPollingWithListenersOrWithout() {
        // A separate service instance is created and destroyed before launch, so the launched one
        // runs after an earlier instance's teardown.
        Robolectric.buildService(UpdateMetaInfoService.class).create().destroy();
        launch();
        host.advance(1000);
        host.app.stopService(new Intent(host.app, UpdateMetaInfoService.class));
        shoutcast.setTitle("Kavi Ensemble - Monsoon Road");
        host.advance(20000);
        // After 20000 the text is still the starting title, so polling ended with the service.
        assertEquals("Mira Vale - Harbour Lights", nowPlaying().toString());
    }
}
