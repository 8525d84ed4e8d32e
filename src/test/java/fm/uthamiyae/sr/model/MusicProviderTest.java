/*
 * Checks how MusicProvider splits a stream title into artist and title. A spaced " - " is tried
 * first, so a hyphenated artist stays whole. Without one, a bare "-" splits the title and both
 * parts are trimmed. A title with two spaced dashes keeps the full string but leaves the artist
 * from the previous call, which depends on getInstance returning the same provider each time.
 */
package fm.uthamiyae.sr.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicProviderTest {

    @Test
    public void titlesSplitOnASpacedDashFirstThenABareDashAndOtherwiseKeepTheLastArtist() {
        MusicProvider provider = MusicProvider.getInstance();
        provider.setCurrentSongTitle("Anne-Marie Vale - Slow Tide");
        assertEquals("Anne-Marie Vale", provider.getSongArtist());
        assertEquals("Slow Tide", provider.getSongTitle());
        provider.setCurrentSongTitle(" Kavi Ensemble-Monsoon Road ");
        assertEquals("Kavi Ensemble", provider.getSongArtist());
        assertEquals("Monsoon Road", provider.getSongTitle());
        provider.setCurrentSongTitle("One - Two - Three");
        assertEquals("One - Two - Three", provider.getCurrentSongTitle());
        assertEquals("Kavi Ensemble", provider.getSongArtist());
    }
}
