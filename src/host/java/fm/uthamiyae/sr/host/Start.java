/*
 * Drives one scripted session of the app and prints what its screen shows at each stage. The Host
 * is built before the two servers, so its constructor resets the app's singletons and reroutes
 * search API requests before anything connects. The try-with-resources closes them in reverse
 * order: the search server, then the SHOUTcast server, then the host, which destroys any service
 * still running. Between stages, Host.advance moves every looper's clock in 250 ms steps, so polls
 * that the app schedules fire as if that time had passed. The last window is drawn into a bitmap
 * and saved as a PNG.
 */
package fm.uthamiyae.sr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import fm.uthamiyae.sr.MainActivity;
import fm.uthamiyae.sr.MusicService;
import fm.uthamiyae.sr.R;
import fm.uthamiyae.sr.model.MusicProvider;
import fm.uthamiyae.sr.utils.UpdateMetaInfoService;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import search.SearchApiServer;
import shoutcast.ShoutcastServer;

/**
 * The app's start: MainActivity on a Robolectric device with the stand-in servers. It prints what
 * the screen shows after several polls of the SHOUTcast stand-in and writes a screenshot.
 * Properties: title (the first title), next (a title that follows), shoutcast (1 or 2), cast
 * (true: choose the cast button at the end).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Without a title property, the run uses the same first title as HostedTest, so both start
        // from the same stream metadata.
        String title = System.getProperty("title", "Mira Vale - Harbour Lights");
        // Integer.getInteger falls back to 2 when the shoutcast property is absent or is not a
        // decimal integer.
        try (Host host = new Host();
             ShoutcastServer shoutcast = new ShoutcastServer(8000, Integer.getInteger("shoutcast", 2), title);
             SearchApiServer search = new SearchApiServer(Host.SEARCH_API_PORT)) {
            // launch takes MainActivity through setup and visible, gives its window focus and
            // settles, so the first report already sees the services that launching started.
            MainActivity activity = host.launch().get();
            show(host, activity, "launched");
            // 60000 ms is 240 steps of 250 ms; at one poll every 20 s, three polls fall in that
            // span.
            host.advance(60000);
            show(host, activity, "after 60 s of polls every 20 s");
            // Without the next property, getProperty returns null and the title-change stage is
            // skipped.
            String next = System.getProperty("next");
            if (next != null) {
                // Only the server's title changes here; the app sees it at a later poll, and 40 s
                // leaves room for two polls at 20 s.
                shoutcast.setTitle(next);
                host.advance(40000);
                show(host, activity, "after the title changed to \"" + next + "\" and 40 s more");
            }
            // Boolean.getBoolean is true only when the cast property equals "true", ignoring case;
            // any other value skips this stage.
            if (Boolean.getBoolean("cast")) {
                ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                        .performIdentifierAction(R.id.media_route_menu_item, 0);
                // Two seconds of host time let the connection and the remote load finish, so the
                // receiver already holds media info when it is read below.
                host.advance(2000);
                MediaInfo media = VideoCastManager.getInstance().getRemoteMediaInformation();
                System.out.println("cast receiver plays " + media.getContentId() + " as " + media.getContentType()
                        + (media.getStreamType() == MediaInfo.STREAM_TYPE_LIVE ? ", live, " : ", ")
                        + media.getMetadata().getString(MediaMetadata.KEY_TITLE));
                show(host, activity, "after choosing the cast button");
            }
            // At xhdpi a dp is two pixels, so the 360 dp wide screen from the class's qualifiers
            // gives a decor view 720 pixels wide.
            View window = activity.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            // The NATIVE graphics mode makes the canvas paint real pixels into the bitmap; both
            // this screenshot and the cover colour in show() depend on that.
            window.draw(new Canvas(screen));
            // The path is relative to the working directory, and FileOutputStream does not create
            // the target directory, so it must already exist.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                // The quality of 100 has no effect on PNG, which is lossless.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        }
    }

    /**
     * Builds the whole report first and prints it once, so the lines of one stage stay together.
     */
    private static void show(Host host, MainActivity activity, String when) {
        StringBuilder out = new StringBuilder("== " + when + "\n");
        out.append("toolbar:      ").append(activity.getSupportActionBar().getTitle()).append('\n');
        out.append("now playing:  ").append(((TextView) activity.findViewById(R.id.now_playing_text)).getText()).append('\n');
        ImageView button = activity.findViewById(R.id.toggle_playing);
        // Reports hidden when the button is not visible. Otherwise it reports stop or play by
        // comparing the drawable's constant state with each resource, and ? when neither matches.
        out.append("button:       ").append(button.getVisibility() != View.VISIBLE ? "hidden"
                : Host.shows(button, R.drawable.stop) ? "stop" : Host.shows(button, R.drawable.play) ? "play" : "?").append('\n');
        ImageView cover = activity.findViewById(R.id.cover);
        // A cover counts only when it is a bitmap and not the default background. Its top-left
        // pixel is then masked to 24 bits and printed as six hex digits with the provider's image
        // URL; a pixel of 0xFF123456 prints as #123456.
        out.append("cover:        ").append(cover.getDrawable() instanceof BitmapDrawable && !Host.shows(cover, R.drawable.background)
                ? String.format("#%06X from %s", ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF,
                MusicProvider.getInstance().getAlbumCoverImageURL()) : "default").append('\n');
        // getShownDialogs also keeps dialogs shown earlier, so only the ones still showing are
        // reported.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("dialog:       ").append(Host.message(dialog)).append('\n');
            }
        }
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (n.extras.getCharSequence(Notification.EXTRA_TITLE) == null) {
                continue; // the metadata service's empty foreground notification shows nothing
            }
            out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        // Lists which of the two services the host still holds, meaning started and not yet
        // destroyed; a trailing space follows MusicService only.
        out.append("services:     ")
                .append(host.service(MusicService.class) != null ? "MusicService " : "")
                .append(host.service(UpdateMetaInfoService.class) != null ? "UpdateMetaInfoService" : "").append('\n');
        System.out.print(out);
    }
}
