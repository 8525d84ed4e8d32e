/*
 * Robolectric tests of what the app does when the active network goes away. In the first test, the
 * loss is announced by a connectivity broadcast and lasts 5000. The test expects the no-internet
 * dialog, music() null and the play icon, and the dialog clears once the saved network comes back.
 * In the second test, the loss reaches the app only through its registered network callbacks and
 * is undone after 3000. Playback, the stop icon and the absence of a dialog must all stay. Both
 * tests start from playing(), which fills the two fields.
 */
package fm.uthamiyae.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends HostedTest {

    private ShadowConnectivityManager network;
    private NetworkInfo connected;

    private void playing() {
        launch();
        host.advance(1000);
        network = shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The network info active while playing is kept, so a test can later put the very same
        // connection back.
        connected = ((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    private void connectivityChanges(NetworkInfo active) {
        network.setActiveNetworkInfo(active);
        // Changing the shadow's network info notifies no one by itself. The CONNECTIVITY_ACTION
        // broadcast is what tells the app's receivers.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
    }

    @Test
    public void aLossOf5sShowsTheAlertStopsPlaybackAndAReturnDismissesIt() {
        playing();
        connectivityChanges(null);
        host.advance(5000);
        assertEquals(activity.getString(R.string.no_internet_message), dialog());
        assertNull(music());
        assertTrue(shows(R.drawable.play));
        connectivityChanges(connected);
        assertNull(dialog());
    }

    @Test
    public void aShorterLossReportedByTheNetworkCallbackChangesNothing() {
        playing();
        // No broadcast is sent here, so only the callbacks below report the loss.
        network.setActiveNetworkInfo(null);
        // With no registered callback, the loop below would report nothing and the test would
        // prove nothing.
        assertFalse(network.getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) {
            callback.onLost(null);
        }
        // This loss lasts 3000, shorter than the 5000 after which the first test expects the
        // alert.
        host.advance(3000);
        network.setActiveNetworkInfo(connected);
        host.advance(3000);
        assertNull(dialog());
        assertTrue(player().isPlaying());
        assertTrue(shows(R.drawable.stop));
    }
}
