// Stand-in for the cast companion library's VideoCastManager with one stand-in cast device (no
// cast device can be had here). It keeps the consumers and the UI counter, shows the cast button,
// and reports to the consumers on the main thread as a receiver would: choosing the button
// connects, loaded media plays after a second of buffering, and toggling flips remote playback.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.List;

public class VideoCastManager {
    private static final String TAG = "VideoCastManager";
    private static final long RECEIVER_BUFFERING_MS = 1000;
    private static VideoCastManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VideoCastConsumerImpl> mConsumers = new ArrayList<>();
    private int mUiCounter;
    private boolean mConnecting;
    private boolean mConnected;
    private boolean mRemotePlaying;
    private MediaInfo mRemoteMedia;

    public static VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    /**
     * Gives null before initialize, unlike the companion library, whose getInstance throws
     * IllegalStateException when no instance exists.
     */
    public static VideoCastManager getInstance() {
        return sInstance;
    }

    /**
     * Always true here, whereas the library checks that Google Play services are available.
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        return true;
    }

    /**
     * The duration is ignored here.
     */
    public void setLiveStreamDuration(long duration) {
    }

    /** The stand-in device keeps no session from an earlier run, so there is none to rejoin. */
    public void reconnectSessionIfPossible() {
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        if (!mConsumers.contains(consumer)) {
            mConsumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        mConsumers.remove(consumer);
    }

    public void incrementUiCounter() {
        mUiCounter++;
    }

    public void decrementUiCounter() {
        mUiCounter--;
    }

    /** Shows the cast button; choosing it connects to the stand-in device. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        item.setVisible(true);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                connect();
                return true;
            }
        });
        return item;
    }

    private void connect() {
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnecting = false;
                mConnected = true;
                Log.i(TAG, "Connected to the stand-in cast device");
                for (VideoCastConsumerImpl consumer : new ArrayList<>(mConsumers)) {
                    consumer.onApplicationConnected(new ApplicationMetadata(), "stand-in-session", true);
                }
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    private void checkConnectivity() throws NoConnectionException {
        if (!mConnected) {
            throw new NoConnectionException();
        }
    }

    /**
     * The receiver is not sent anything here. The media is only stored and logged, and consumers
     * get a status update after RECEIVER_BUFFERING_MS.
     */
    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        mRemoteMedia = media;
        Log.i(TAG, "Receiver loads " + media.getContentId() + " (" + media.getContentType() + ", "
                + (media.getStreamType() == MediaInfo.STREAM_TYPE_LIVE ? "live" : "buffered") + ") "
                + media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        mRemotePlaying = autoPlay;
        reportStatus(RECEIVER_BUFFERING_MS);
    }

    public MediaInfo getRemoteMediaInformation() {
        return mRemoteMedia;
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mRemotePlaying;
    }

    public void togglePlayback() throws CastException, TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        mRemotePlaying = !mRemotePlaying;
        reportStatus(0);
    }

    private void reportStatus(long delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    for (VideoCastConsumerImpl consumer : new ArrayList<>(mConsumers)) {
                        consumer.onRemoteMediaPlayerStatusUpdated();
                    }
                }
            }
        }, delayMillis);
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
        mRemotePlaying = false;
        mRemoteMedia = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumerImpl consumer : new ArrayList<>(mConsumers)) {
                    consumer.onApplicationDisconnected(0);
                    consumer.onDisconnected();
                }
            }
        });
    }

    public void disconnectDevice(boolean stopAppOnExit, boolean clearPersistedConnectionData,
                                 boolean setDefaultRoute) {
        disconnect();
    }

    /** The stand-in device runs no cast notification service. */
    public Class<?> getNotificationServiceClass() {
        return null;
    }
}
