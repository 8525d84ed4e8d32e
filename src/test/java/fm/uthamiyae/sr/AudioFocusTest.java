/*
 * Checks how the app responds to audio focus changes and to the becoming-noisy broadcast. It calls
 * the focus listener that the app last handed to AudioManager directly, then inspects the newest
 * MediaPlayer and the play button. Each test first launches the app and lets one second pass, the
 * stream's preparation time, so playback has begun and focus has been requested.
 */
package fm.uthamiyae.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import fm.uthamiyae.sr.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest extends HostedTest {

    private AudioManager.OnAudioFocusChangeListener focus() {
        launch();
        host.advance(1000);
        // getLastAudioFocusRequest keeps the listener of the latest focus request; calling it
        // directly acts as the system would.
        return shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
    }

    @Test
    public void duckingLowersTheVolumeALossPausesAndAGainRestoresAndResumes() {
        AudioManager.OnAudioFocusChangeListener focus = focus();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A delta of 0 demands exactly 0.2 while ducking, with no allowance for rounding.
        assertEquals(0.2f, shadowOf(player()).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // After a full loss the loopers are run before asserting, so any work the app posts in
        // reply has been done.
        host.settle();
        assertFalse(player().isPlaying());
        assertTrue(shows(R.drawable.play));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.settle();
        assertTrue(player().isPlaying());
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0);
        assertTrue(shows(R.drawable.stop));
    }

    @Test
    public void unpluggedHeadphonesPause() {
        focus();
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.settle();
        assertFalse(player().isPlaying());
        assertTrue(shows(R.drawable.play));
    }

    @Test
    public void duckingWhileAReconnectedStreamBuffersLetsItStartOncePrepared() {
        // the connection ends after 3 s of playing, and the service connects again
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app.getString(R.string.app_shoutcast_link) + "/"),
                new ShadowMediaPlayer.MediaInfo(3000, Host.STREAM_PREPARATION_MS));
        // The three-second media info registered above replaces the host's endless one for the
        // same data source, so the stream stops after 3 s of playing.
        AudioManager.OnAudioFocusChangeListener focus = focus();
        // EMULATE makes calls in an invalid player state behave as on a device instead of
        // throwing, which lets the reconnect path run.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Playing ends at 3000 ms, and the extra 250 ms step lets the service connect again; the
        // player is still within its 1000 ms preparation when checked.
        host.advance(3250);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // One more second covers the preparation, so ducking during buffering must not keep
        // playback from starting.
        host.advance(1000);
        assertEquals("Mira Vale - Harbour Lights", nowPlaying().toString());
        assertTrue(player().isPlaying());
    }
}
