package fm.uthamiyae.sr;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import fm.uthamiyae.sr.model.MusicProvider;
import fm.uthamiyae.sr.utils.NetworkHelper;
import fm.uthamiyae.sr.utils.UpdateMetaInfoService;

import java.io.IOException;

/**
 * Service that handles playback of the radio stream. Stream metadata is received from
 * {@link UpdateMetaInfoService}.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener,
        UpdateMetaInfoService.MetadataUpdatedListener {
    // constants
    private static final String TAG = "SRApp.MusicService";

    public static final String RADIO_IS_PLAYING = "MusicService.RADIO_IS_PLAYING";
    public static final String RADIO_IS_PAUSED = "MusicService.RADIO_IS_PAUSED";
    public static final float DUCK_VOLUME = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;
    public static final String ACTION_PLAY = "MusicService.ACTION_PLAY";
    public static final String ACTION_PAUSE = "MusicService.ACTION_PAUSE";
    public static final String ACTION_TOGGLE_PLAYBACK = "MusicService.ACTION_TOGGLE_PLAYBACK";
    public static final String ACTION_STOP = "MusicService.ACTION_STOP";
    private static LocalBroadcastManager sLocalBroadcastManager;

    // delay before the service stops itself after playback was paused
    private int mInterval = 30000;
    private boolean mPlayOnFocusGain = true;
    private Handler mHandler;
    private Boolean mWasOnDestroyCalled = false;
    private volatile boolean mAudioNoisyReceiverRegistered;
    private boolean mMediaPlayerIsPrepared = false;
    // The media player
    private MediaPlayer mPlayer = null;
    /**
     * The true state of the media player
     */
    State mState = State.Retrieving;
    // if in retrieving mode, this flag indicates whether we should start playing immediately
    // when we are ready or not.
    boolean mStartPlayingAfterRetrieve = true;
    // Reason for pausing the playback:
    PauseReason mPauseReason = PauseReason.UserRequest;
    // Do we have audio focus?
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    Notification.Builder mNotificationBuilder = null;
    final int NOTIFICATION_ID = 1;
    // wifi lock that we hold when streaming files from the internet
    WifiManager.WifiLock mWifiLock;
    // The media metadata
    MusicProvider mMusicProvider;
    Bitmap mDummyAlbumArt;
    // our AudioManager
    AudioManager mAudioManager;
    // our NotificationManager
    NotificationManager mNotificationManager;
    boolean mIsTheFirstTime = true;
    MediaSessionCompat.Callback mMediaCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            processPlayRequest();
            updatePlaybackState();
            broadcastAction(MainActivity.ACTION_SHOW_PAUSE_BUTTON);
        }

        @Override
        public void onPause() {
            super.onPause();
            processPauseRequest();
            updatePlaybackState();
            broadcastAction(MainActivity.ACTION_SHOW_PLAY_BUTTON);
        }
    };
    // Our ComponentName in the system
    ComponentName mMediaButtonReceiverComponent;
    private final IntentFilter mAudioNoisyIntentFilter = new IntentFilter(AudioManager.
            ACTION_AUDIO_BECOMING_NOISY);
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.d(TAG, "Headphones disconnected.");
                if (mState == State.Playing) {
                    processPauseRequest();
                    broadcastAction(MainActivity.ACTION_SHOW_PLAY_BUTTON);
                }
            }
        }
    };
    private MediaSessionCompat mMediaSessionCompat;
    private boolean mIsRunningOnTV;
    Runnable mStopThisService = new Runnable() {

        @Override
        public void run() {
            try {
                if (isMyServiceRunning()) {
                    stopSelf();
                }
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
    };

    public MusicService() {
    }

    /**
     * Called when radio service is created.
     */
    @Override
    public void onCreate() {
        // Create the Wifi lock (this does not acquire the lock, this just creates it)
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "SRApp wifi lock");

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        sLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        mHandler = new Handler();

        mMusicProvider = MusicProvider.getInstance();
        mMusicProvider.setStreamAddress(getResources().getString(R.string.app_shoutcast_link));

        // The service starts in Retrieving with start-after-retrieve set, so the UI shows the
        // loading dialog as soon as the service is created.
        if (mState != State.Playing && mStartPlayingAfterRetrieve) {
            broadcastAction(MainActivity.ACTION_SHOW_LOADING_DIALOG);
        }

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // The media session and its transport controls are set up only on TV. Phones use the
        // notification and the broadcast UI instead.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            mIsRunningOnTV = true;
            mMediaSessionCompat = new MediaSessionCompat(this, "MusicService");
            mMediaSessionCompat.setCallback(mMediaCallback);
            mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                    activityIntent, 0);
            mMediaSessionCompat.setSessionActivity(pi);

            if (!mMediaSessionCompat.isActive()) {
                Log.d(TAG, "set MediaSession active");
                mMediaSessionCompat.setActive(true);
                updatePlaybackState();
            }
        }
    }

    /**
     * Makes sure the media player exists and has been reset. This will create the media player
     * if needed, or reset the existing media player if one already exists.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(this);
        } else {
            mPlayer.reset();
        }
    }

    /**
     * Reconfigures the MediaPlayer according to the current audio focus state and starts it if
     * playback should resume.
     */
    void configAndStartMediaPlayer() {
        // Without any focus the player pauses. With duck-only focus it keeps playing at
        // DUCK_VOLUME (0.2). With full focus it plays at 1.0.
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause,
            if (mState == State.Playing) {
                processPauseRequest();
            }
        } else {
            // we have audio focus:
            if (mPlayer != null && mAudioFocus == AudioFocus.NoFocusCanDuck) {
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively quiet
            } else if (mPlayer != null) {
                mPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL); // we can be loud
            }

            // If we were playing when we lost focus, we need to resume playing.
            if (mPlayOnFocusGain) {
                if (mPlayer != null && !mPlayer.isPlaying() && mMediaPlayerIsPrepared) {
                    mPlayer.start();
                    if (!mWifiLock.isHeld()) {
                        mWifiLock.acquire();
                    }
                    mState = State.Playing;
                    startUpdateStreamInfo();
                    // Starting playback means the service must go foreground again, because
                    // pausing called stopForeground.
                    setUpAsForeground(" ");
                    // The flag is cleared only once the player started. While it is unprepared
                    // the flag stays, so that onPrepared starts it.
                    mPlayOnFocusGain = false;
                }
            }
        }
    }

    /**
     * Sends a local broadcast asking the UI to perform the given action.
     */
    public static void broadcastAction(String actionToTake) {
        Intent intent = new Intent();
        intent.setAction(MainActivity.MODIFY_UI);
        intent.putExtra(MainActivity.MODIFY_UI_ACTION, actionToTake);
        // sLocalBroadcastManager is assigned in onCreate, so calling this before any service
        // instance has been created throws NullPointerException.
        sLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles requests sent through Intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The switch has no case for ACTION_TOGGLE_PLAYBACK, so that action falls through to
        // START_NOT_STICKY with no effect, as does a null Intent, which the system can pass when
        // it restarts a sticky service, or one without an action.
        switch (intent == null || intent.getAction() == null ? "" : intent.getAction()) {
            case ACTION_PLAY:
                if (mPlayer != null && mPlayer.isPlaying()) {
                    // if we are already playing, there is nothing to do.
                    return START_STICKY_COMPATIBILITY;
                }
                startListeningForMetaUpdates();

                // This branch never runs, because the same condition already returned above. Every
                // path therefore ends in processPlayRequest, directly or through the TV session
                // callback.
                if ((mPlayer != null && mPlayer.isPlaying())) {
                    processPlayRequest();

                } else if (mIsTheFirstTime) {
                    mIsTheFirstTime = false;
                    processPlayRequest();
                } else if (mIsRunningOnTV) {
                    mMediaCallback.onPlay();
                } else {
                    processPlayRequest();
                }
                break;
            case ACTION_PAUSE:
                stopListeningForMetaUpdates();
                if (mIsRunningOnTV) {
                    mMediaCallback.onPause();
                } else {
                    processPauseRequest();
                }
                mState = State.Paused;
                break;
            case ACTION_STOP:
                processStopRequest(true);
                mState = State.Stopped;
                break;
        }
        return START_NOT_STICKY;
    }

    void processTogglePlaybackRequest() {
        if (mState == State.Paused || mState == State.Stopped) {
            processPlayRequest();
        } else {
            processPauseRequest();
        }
    }

    void processPlayRequest() {
        // This marks that playback is wanted, so configAndStartMediaPlayer starts the player once
        // focus and preparation allow it.
        mPlayOnFocusGain = true;
        // Clearing this allows stopUpdateStreamInfo to schedule a self-stop again after a later
        // pause.
        mWasOnDestroyCalled = false;

        tryToGetAudioFocus();

        registerAudioNoisyReceiver();

        if (mState == State.Retrieving) {
            // If we are still retrieving media, just set the flag to start playing when we're
            // ready
            mStartPlayingAfterRetrieve = true;
        }

        // The existing player is resumed only when it is still present after a Stopped or Paused
        // state. In every other state, including Preparing and Playing, the stream restarts from
        // scratch.
        if ((mState == State.Stopped || mState == State.Paused) && mPlayer != null) {
            // we stopped playing at some point, so just resume playback
            configAndStartMediaPlayer();

        } else { // otherwise start the stream from scratch
            playStream();
        }
        broadcastAction(MusicService.RADIO_IS_PLAYING);
    }

    void processPauseRequest() {
        broadcastAction(MusicService.RADIO_IS_PAUSED);

        // While Retrieving, only the start-after-retrieve flag changes. The state stays Retrieving
        // and the noisy receiver stays registered.
        if (mState == State.Retrieving) {
            // If we are still retrieving media, just set the flag to stop playing when we're ready
            mStartPlayingAfterRetrieve = false;
            return;
        }

        if (mState == State.Playing) {

            // Pause media player and cancel the 'foreground service' state.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            // Passing false keeps the prepared player, so a resume can call start without
            // preparing again. Foreground status and the Wifi lock are released.
            relaxResources(false);
            giveUpAudioFocus();

            // This also schedules the delayed self-stop, so a long pause ends the service.
            stopUpdateStreamInfo();
        }
        if (mState == State.Preparing) {
            // A pause while the stream is still preparing keeps onPrepared from starting it.
            mPlayOnFocusGain = false;
            giveUpAudioFocus();
        }
        stopListeningForMetaUpdates();
        mState = State.Paused;
        unregisterAudioNoisyReceiver();
    }

    void processStopRequest(boolean force) {
        // With force set to false, the service stops only when it is Playing or Paused.
        if (mState == State.Playing || mState == State.Paused || force) {
            // Let go of all resources...
            relaxResources(true);
            giveUpAudioFocus();
            unregisterAudioNoisyReceiver();

            stopSelf();
        }
    }

    /**
     * Releases resources used by the service for playback. This includes the "foreground service"
     * status, the wake locks and possibly the MediaPlayer.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    void relaxResources(boolean releaseMediaPlayer) {
        // stop being a foreground service:
        stopForeground(true);

        // stop and release the Media Player, if it's available
        if (mPlayer != null && releaseMediaPlayer) {
            // reset comes before release so the player is taken out of any active state first.
            // Setting the field to null marks it for recreation in createMediaPlayerIfNeeded.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        // we can also release the Wifi lock, if we're holding it
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    void giveUpAudioFocus() {
        // Focus is marked lost only when it was fully held and the abandon request succeeded. A
        // ducked focus is left in its current state.
        if (mAudioFocus == AudioFocus.Focused
                && mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Requests audio focus for music playback if we don't already have it.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused) {
            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AudioFocus.Focused;
            } else {
                Log.d(TAG, "Still don't have audio focused");
            }
        }
    }

    void playStream() {
        Message msg = new Message();
        // The state is set to Stopped before the reset, so a failure in the try block leaves the
        // service Stopped rather than Preparing.
        mState = State.Stopped;
        // Passing false keeps the MediaPlayer object so createMediaPlayerIfNeeded can reset and
        // reuse it. The foreground state and the Wifi lock are dropped here and taken again below.
        relaxResources(false);
        // The reset or new player below is unprepared until onPrepared.
        mMediaPlayerIsPrepared = false;

        try {
            createMediaPlayerIfNeeded();

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(mMusicProvider.getStreamAddress());

            mState = State.Preparing;
            // The service goes foreground before the asynchronous prepare, so it is not killed
            // while buffering.
            setUpAsForeground(" ");

            // starts preparing the stream in the background and call onPrepared when it's ready
            mPlayer.prepareAsync();
            // The Wifi lock is taken only after prepareAsync is issued. If setDataSource throws,
            // the lock is never acquired.
            mWifiLock.acquire();

        } catch (IOException e) {
            if (!NetworkHelper.isOnline(getApplication())) {
                msg.obj = "No internet access!";
            } else if (e.getMessage().contains("Prepare failed.: status=0x1")) {
                msg.obj = "Stream offline";
            } else {
                msg.obj = e.getMessage() + " " + e.getCause();
            }
            e.printStackTrace();
            Toast.makeText(this, String.valueOf(msg.obj),
                    Toast.LENGTH_SHORT).show();
            broadcastAction(MainActivity.ACTION_DISMISS_LOADING_DIALOG);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // For a live stream, completion means the connection ended, so a play request reconnects
        // and starts the stream again.
        processPlayRequest();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        updateNotification(" ");

        // configAndStartMediaPlayer starts the player only after this flag is set. Calling start
        // before preparation finishes is an illegal MediaPlayer state.
        mMediaPlayerIsPrepared = true;
        configAndStartMediaPlayer();
        broadcastAction(MainActivity.ACTION_DISMISS_LOADING_DIALOG);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            broadcastAction(MainActivity.ACTION_SHOW_BUFFERING_DIALOG);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            broadcastAction(MainActivity.ACTION_DISMISS_BUFFERING_DIALOG);
        }
        return true;
    }

    /**
     * This requires mNotificationBuilder to be set already by setUpAsForeground, or it throws
     * NullPointerException.
     */
    void updateNotification(String newInfo) {
        mNotificationBuilder.setContentTitle(getResources()
                .getString(R.string.app_name) + newInfo)
                .setContentText(mMusicProvider.getCurrentSongTitle());
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    void setUpAsForeground(String text) {
        // Tapping the notification opens the main activity.
        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                activityIntent, 0);

        mNotificationBuilder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.radio_icon_128px)
                .setTicker(text)
                .setWhen(0)
                .setContentTitle(getResources().getString(R.string.app_name) + text)
                .setContentText(mMusicProvider.getCurrentSongTitle())
                .setContentIntent(pi).setOngoing(true);
        startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getApplicationContext(), "Media player error!", Toast.LENGTH_SHORT).show();
        Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));
        // The player is released, so the next play request must call playStream and rebuild it.
        mState = State.Stopped;
        relaxResources(true);
        giveUpAudioFocus();
        mMusicProvider.setCurrentSongTitle("Stream not available");
        broadcastAction(MainActivity.ACTION_UPDATE_TITLE);
        stopListeningForMetaUpdates();
        broadcastAction(MainActivity.ACTION_HIDE_PLAY_BUTTON);
        broadcastAction(MainActivity.ACTION_DISMISS_LOADING_DIALOG);
        // Returning true keeps MediaPlayer from also calling onCompletion after the error.
        return true; // true indicates we handled the error
    }

    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;

        // restart media player with new focus settings
        if (mState == State.Playing) {
            configAndStartMediaPlayer();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mPlayer != null && mPlayer.isPlaying()) {
            configAndStartMediaPlayer();
        }
    }

    /**
     * Called when phone rings / SMS arrives / etc. Used to provide good user experience when
     * playing together with other apps.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus callbacks can arrive after the service has stopped. They are ignored then so the
        // player is not touched or restarted.
        if (isMyServiceRunning()) {
            Log.d(TAG, "onAudioFocusChange. focusChange= " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                mAudioFocus = AudioFocus.Focused;

                if (mPlayOnFocusGain) {
                    broadcastAction(MainActivity.ACTION_SHOW_PAUSE_BUTTON);
                }

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

                if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                        focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // The UI switches to the play button on a full or transient loss only when
                    // playback was active or still pending.
                    if (mState == State.Playing || mState == State.Retrieving) {

                        broadcastAction(MainActivity.ACTION_SHOW_PLAY_BUTTON);
                        if (mIsRunningOnTV) {
                            mMediaCallback.onPause();
                        }

                    }
                }

                boolean canDuck = (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);

                mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

                // If we are playing, we need to reset media player by calling configAndStartMediaPlayer
                // with mAudioFocus properly set.
                if (mState == State.Playing && !canDuck) {
                    // If we don't have audio focus and can't duck, we save the information that
                    // we were playing, so that we can resume playback once we get the focus back.
                    mPlayOnFocusGain = true;
                }
            } else {
                Log.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
            }
            // This runs for every focus change, including unsupported ones, so the volume and play
            // state always match mAudioFocus.
            configAndStartMediaPlayer();
        }
    }

    private void registerAudioNoisyReceiver() {
        // The registration flag prevents double registration, and the matching check prevents the
        // IllegalArgumentException that comes from unregistering a receiver twice.
        if (!mAudioNoisyReceiverRegistered) {
            registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWasOnDestroyCalled = true;
        mState = State.Stopped;             // cease playback
        mNotificationManager.cancelAll();   // remove notification
        relaxResources(true);               // release resources.
        unregisterAudioNoisyReceiver();     // unregister audio noisy receiver
        mAudioManager.abandonAudioFocus(this); //release audio focus, ducked or lost for a while too
        stopListeningForMetaUpdates();
        stopUpdateStreamInfo();
        if (mIsRunningOnTV) {
            // mMediaSessionCompat exists only on TV, so it is touched only when mIsRunningOnTV is
            // true.
            mMediaSessionCompat.setActive(false);
            releaseMediaSession();

        }
    }

    private void releaseMediaSession() {
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();

        }
    }

    /**
     * This is called only on TV, where mMediaSessionCompat has been created. Elsewhere it would
     * throw NullPointerException.
     */
    private void updatePlaybackState() {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE);
        // mIsTheFirstTime counts as playing, so the session shows "playing" while the first stream
        // is still being prepared.
        int state = mIsTheFirstTime || mState == State.Playing ?
                PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        stateBuilder.setState(state,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        mMediaSessionCompat.setPlaybackState(stateBuilder.build());
    }

    public void updateMetadata() {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                mMusicProvider.getCurrentSongTitle());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                mMusicProvider.getCurrentSongTitle());
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.background));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                "android.resource://" + getPackageName() + "/" + R.drawable.radio_icon_128px);
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.setMetadata(metadataBuilder.build());
        }
    }

    /**
     * Cancels the pending self-stop and starts listening for stream info updates.
     */
    void startUpdateStreamInfo() {
        if (mHandler != null) {
            // A pending self-stop from an earlier pause is cancelled here, so resumed playback is
            // not cut off by it.
            mHandler.removeCallbacks(mStopThisService);
            startListeningForMetaUpdates();
         }
    }

    /**
     * Stop updating stream info and schedule the service to stop itself.
     */
    void stopUpdateStreamInfo() {
        // After onDestroy no new self-stop may be scheduled, because it would run against a
        // destroyed service. Only a pending one is cancelled.
        if (!mWasOnDestroyCalled) {

            if (mHandler != null) {
                stopListeningForMetaUpdates();
                // With the 30000 ms default this is 30 seconds on a phone and 300 seconds on a TV
                // before the service stops itself.
                mHandler.postDelayed(mStopThisService, mInterval * (mIsRunningOnTV ? 10 : 1));
            }
        } else if (mHandler != null) {
            mHandler.removeCallbacks(mStopThisService);
        }
    }

    /**
     * Query the system to see if the service is running.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            // The service matches by package name plus ".MusicService", so this check only works
            // while the package name equals this class's package.
            if ((getPackageName() + ".MusicService")
                    .equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void startListeningForMetaUpdates() {
        startService(new Intent(this, UpdateMetaInfoService.class));
        // The metadata service is started before this service registers as a listener, so updates
        // begin flowing as soon as registration completes.
        UpdateMetaInfoService.addListener(this);
    }

    public void stopListeningForMetaUpdates() {
        UpdateMetaInfoService.removeListener(this);
    }

    @Override
    public void onCoverImageUpdated() {
    }

    @Override
    public void onExtraInfoPrepared() {
    }

    @Override
    public void onSongTitleUpdated() {
        // The notification is refreshed only while audio is playing, since a paused service has
        // already left the foreground.
        if (mPlayer != null && mPlayer.isPlaying()) {
            updateNotification("");
        }
        if (mIsRunningOnTV) {
            updateMetadata();
        }
    }

    /**
     * The possible states of the service
     */
    enum State {
        Retrieving, // the MediaRetriever is retrieving music
        Stopped,    // media player is stopped and not prepared to play
        Preparing,  // media player is preparing...
        Playing,    // playback active (media player ready!)
        Paused      // playback paused (media player ready!)
    }

    /**
     * The possible reasons for pausing playback:
     */
    enum PauseReason {
        UserRequest,  // paused by user request
        FocusLoss,    // paused because of audio focus loss
    }

    /**
     * Audio Focus states-
     */
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }
}
