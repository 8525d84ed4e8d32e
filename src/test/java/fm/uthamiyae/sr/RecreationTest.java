/*
 * Checks that the paused state and the play button's visibility survive activity recreation. After
 * a pause and a recreate, the play icon and a visible button remain, and a press resumes playback.
 * Then a button hidden by hand stays hidden through another recreate, still with the stop icon.
 */
package fm.uthamiyae.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecreationTest extends HostedTest {

    @Test
    public void thePlayingFlagAndThePlayButtonsVisibilitySurviveRecreation() {
        launch();
        host.advance(1000);
        button().performClick();
        host.settle();
        activity = controller.recreate().get();
        host.advance(1000);
        assertTrue(shows(R.drawable.play));
        assertEquals(View.VISIBLE, button().getVisibility());
        button().performClick();
        host.advance(1000);
        assertTrue(shows(R.drawable.stop));
        assertTrue(player().isPlaying());

        // The visibility is changed directly, not through the app, so what is checked is that the
        // view's own visibility is restored.
        button().setVisibility(View.GONE);
        activity = controller.recreate().get();
        host.settle();
        assertEquals(View.GONE, button().getVisibility());
        assertTrue(shows(R.drawable.stop));
    }
}
