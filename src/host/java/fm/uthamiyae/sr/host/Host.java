package fm.uthamiyae.sr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.common.util.concurrent.MoreExecutors;
import com.squareup.picasso.Picasso;

import fm.uthamiyae.sr.MainActivity;
import fm.uthamiyae.sr.R;
import fm.uthamiyae.sr.model.MusicProvider;
import fm.uthamiyae.sr.utils.UpdateMetaInfoService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part for the app under Robolectric, and no more: each run starts as a fresh
 * process; the services that the app starts are created and given their intents, and destroyed
 * when the app or they stop them; the system reports the services that run; the stream at
 * app_shoutcast_link is known to the MediaPlayer; requests for the search API's host go to its
 * stand-in on this machine; and time passes for every looper.
 */
public class Host implements AutoCloseable {
    /**
     * Only requests whose host is exactly this are redirected; SEARCH_API_PORT must be the port
     * the search server listens on.
     */
    public static final String SEARCH_API_HOST = "api.spotify.com";
    public static final int SEARCH_API_PORT = 8001;
    /** A live stream never completes; it is prepared after a second of buffering. */
    public static final int STREAM_PREPARATION_MS = 1000;
    /**
     * advance() moves time in whole steps of this size: advance(1) passes 250 ms, advance(300)
     * passes 500 ms, advance(0) passes none.
     */
    private static final long STEP_MS = 250;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * A duration of Integer.MAX_VALUE ms means the stream never reaches its end within a run.
     */
    public final ShadowMediaPlayer.MediaInfo stream =
            new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, STREAM_PREPARATION_MS);
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private int mStartId;

    /**
     * Statics are reset and the stream registered here, before launch(), so the activity's first
     * player already finds its media info.
     */
    public Host() throws Exception {
        // a fresh process: no singleton or listener of an earlier run is left
        setStatic(MusicProvider.class, "sMusicProvider", null);
        setStatic(MusicProvider.class, "mStreamAddress", null);
        setStatic(UpdateMetaInfoService.class, "mListeners", null);
        setStatic(VideoCastManager.class, "sInstance", null);
        // images are fetched on Picasso's dispatcher thread, so that settle() waits for them
        setStatic(Picasso.class, "singleton",
                new Picasso.Builder(app).executor(MoreExecutors.newDirectExecutorService()).build());
        // The key must equal the player's data source exactly, trailing slash included, or the
        // player finds no media info for the stream.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app.getString(R.string.app_shoutcast_link) + "/"), stream);
        redirectSearchApi();
    }

    private static void setStatic(Class<?> owner, String staticField, Object value) throws Exception {
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void redirectSearchApi() throws IOException {
        // When this call installs the factory, this URL already exists and so carries the JVM's
        // default https handler; resolving through it keeps other hosts away from the factory and
        // out of endless recursion.
        final URL defaultHttps = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // Returning null leaves every other protocol to the JVM's default handler.
                    if (!protocol.equals("https")) {
                        return null;
                    }
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            if (url.getHost().equals(SEARCH_API_HOST)) {
                                return new URL("http", "localhost", SEARCH_API_PORT, url.getFile()).openConnection();
                            }
                            return new URL(defaultHttps, url.toString()).openConnection();
                        }
                    };
                }
            });
        } catch (Error alreadySetByAnEarlierRun) {
            // the JVM takes one factory; the one that an earlier run set does the same
        }
    }

    public ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup().visible();
        // Focus is reported explicitly, so that what the activity does on gaining focus happens
        // before the first settle().
        controller.get().onWindowFocusChanged(true);
        settle();
        return controller;
    }

    /** Runs what is due on every looper and the services' comings and goings, until all is done. */
    public void settle() {
        // Ends only after a pass that neither starts nor stops a service and leaves the main
        // looper idle.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only background loopers whose thread is still alive are run.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Tasks on the loopers start and stop services, and onStartCommand or onDestroy may
            // post more work, so each such change forces another pass.
            busy = runServices() || !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** Lets the given time pass, a quarter second at a time. */
    public void advance(long millis) {
        for (long passed = 0; passed < millis; passed += STEP_MS) {
            // The clock moves with the main looper; settle() then runs whatever became due on the
            // other loopers and among the services.
            shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
            settle();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean changed = false;
        Intent intent;
        // A service is created once per class name; every later start reuses that instance and
        // only delivers onStartCommand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mServices.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                mServices.put(name, service);
                // Reported before onStartCommand, so the service already appears among the running
                // services while it handles its first start.
                reportRunningServices();
            }
            // Start ids count up from 1 across all services.
            service.withIntent(intent).startCommand(0, ++mStartId);
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // A stop intent for a service that is not running changes nothing.
            changed |= stop(intent.getComponent().getClassName());
        }
        // Copied, because stop() removes entries from the map while it is iterated.
        for (String name : new ArrayList<>(mServices.keySet())) {
            // stopSelf() only marks the service; it is destroyed here.
            if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) {
                changed |= stop(name);
            }
        }
        return changed;
    }

    private boolean stop(String name) {
        ServiceController<? extends Service> service = mServices.remove(name);
        if (service == null) {
            return false;
        }
        // Reported before destroy(), so onDestroy already sees the service missing from the
        // running list.
        reportRunningServices();
        service.destroy();
        return true;
    }

    private void reportRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : mServices.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        // Replaces the whole list each time; it always mirrors mServices.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * Null when a service of this class is not running.
     */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = mServices.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    public static boolean shows(ImageView view, int drawable) {
        Drawable shown = view.getDrawable();
        // Drawables loaded from the same resource share one constant state, so this tells which
        // resource is shown without comparing pixels.
        return shown != null && shown.getConstantState()
                .equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    /** The message that a dialog shows: a progress dialog's, or an alert's. */
    public static CharSequence message(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog) {
            return shadowOf((android.app.AlertDialog) dialog).getMessage();
        }
        // Any other dialog must hold a TextView with id android.R.id.message, as a progress dialog
        // does.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Override
    public void close() {
        // Services are destroyed in the order they were first started.
        for (String name : new ArrayList<>(mServices.keySet())) {
            stop(name);
        }
    }
}
