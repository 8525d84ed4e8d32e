/*
 * Tests of the UI under scripted stream events. An error at offset 500 must give the "Media player
 * error!" toast, the "Stream not available" title, a hidden button and no dialog. A buffer
 * underrun from 500, lasting 2000, must show "Buffering..." at 1750 and nothing once 2000 more
 * have passed.
 */
package fm.uthamiyae.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaPlayer;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StreamTest extends HostedTest {

    @Test
    public void aPlayerErrorSaysSoHidesThePlayButtonAndDismissesTheDialogs() {
        // The event is scheduled before launch, so it is in place when the stream is opened.
        host.stream.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        launch();
        host.advance(2000);
        assertEquals("Media player error!", ShadowToast.getTextOfLatestToast());
        assertEquals("Stream not available", nowPlaying().toString());
        assertEquals(View.GONE, button().getVisibility());
        assertNull(dialog());
    }

    @Test
    public void bufferingShowsTheBufferingDialogUntilItEnds() {
        host.stream.scheduleBufferUnderrunAtOffset(500, 2000);
        launch();
        host.advance(1750);
        assertEquals("Buffering...", dialog());
        host.advance(2000);
        assertNull(dialog());
    }
}
