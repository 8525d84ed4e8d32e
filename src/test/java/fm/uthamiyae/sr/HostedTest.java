/*
 * Gives each test a fresh Host, a SHOUTcast server on port 8000 with the same 2 and first title
 * that Start uses by default, and a search API server. After each test it closes all three, the
 * host first, so the app's services are destroyed before the servers go away. A MediaPlayer create
 * listener collects every player the app makes, letting player() return the newest one. launch
 * must run before the view helpers, because they read activity, which is null until then.
 */
package fm.uthamiyae.sr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.TextView;

import fm.uthamiyae.sr.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import search.SearchApiServer;
import shoutcast.ShoutcastServer;

/** The app on its host with both stand-in servers, as the start runs it. */
public abstract class HostedTest {
    protected Host host;
    protected ShoutcastServer shoutcast;
    protected SearchApiServer search;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        host = new Host();
        shoutcast = new ShoutcastServer(8000, 2, "Mira Vale - Harbour Lights");
        search = new SearchApiServer(Host.SEARCH_API_PORT);
        // setCreateListener is static, so it is set again for each test to point at that test's
        // own list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stopHost() throws Exception {
        host.close();
        shoutcast.close();
        search.close();
    }

    protected MainActivity launch() {
        controller = host.launch();
        activity = controller.get();
        return activity;
    }

    protected MusicService music() {
        return host.service(MusicService.class);
    }

    protected MediaPlayer player() {
        // Throws IndexOutOfBoundsException when no player has been created yet.
        return players.get(players.size() - 1);
    }

    protected ImageButton button() {
        return activity.findViewById(R.id.toggle_playing);
    }

    protected CharSequence nowPlaying() {
        return ((TextView) activity.findViewById(R.id.now_playing_text)).getText();
    }

    /** The text of MusicService's notification, or null when there is none. */
    protected CharSequence notificationText() {
        Notification notification = shadowOf((NotificationManager) host.app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    protected boolean shows(int drawable) {
        return Host.shows(button(), drawable);
    }

    /** The message of the dialog shown last, or null when it is not showing. */
    protected CharSequence dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is considered: if a newer dialog was dismissed, an older one
        // still showing behind it still gives null.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return Host.message(dialog);
    }
}
