/*
 * Checks which picture the cover shows for a stream title, found through the app's search API
 * lookup against the server on the search port. coverColour sets the title before launching so the
 * first poll already carries it, waits one second, and reads the low 24 bits of the cover's
 * top-left pixel. The NATIVE graphics mode is what gives that bitmap real pixels.
 */
package fm.uthamiyae.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import fm.uthamiyae.sr.host.Host;
import fm.uthamiyae.sr.model.MusicProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverTest extends HostedTest {

    private int coverColour(String title) {
        shoutcast.setTitle(title);
        launch();
        host.advance(1000);
        ImageView cover = activity.findViewById(R.id.cover);
        return ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF;
    }

    @Test
    public void theTrackSearchGivesTheCoverOfTheTrack() {
        assertEquals(0xFFB300, coverColour("Mira Vale - Harbour Lights"));
    }

    @Test
    public void anUnknownTrackOfAKnownArtistGivesTheArtistsImage() {
        assertEquals(0x00897B, coverColour("mira vale - No Such Song"));
    }

    @Test
    public void theArtistUnknownGivesNoLookupAndNoCover() {
        // The returned colour is ignored; with the artist Unknown, no image URL is stored and the
        // default background remains.
        coverColour("Unknown - Harbour Lights");
        assertEquals("", MusicProvider.getInstance().getAlbumCoverImageURL());
        assertTrue(Host.shows((ImageView) activity.findViewById(R.id.cover), R.drawable.background));
    }
}
