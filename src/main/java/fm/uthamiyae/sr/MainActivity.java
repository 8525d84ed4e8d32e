/*
 * Plays a live audio stream, either locally through MusicService or on a Cast receiver, and keeps
 * a play/stop button, the current song title and an album cover in step with it. The flag
 * mStreamIsPlaying is shared by the button listener, the Cast callbacks, the local broadcast
 * receiver and the network handlers, and each of them sets it together with the button icon.
 * onCreate detects TV mode; off TV it also sets up the navigation drawer and the Cast manager, so
 * later Cast calls are guarded by mIsRunningOnTV. onResume registers the network monitors and the
 * metadata listener and onPause unregisters them, so those calls must stay paired. Other
 * components change the UI by sending a local MODIFY_UI broadcast whose MODIFY_UI_ACTION extra
 * names the change.
 */
package fm.uthamiyae.sr;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.customview.widget.ViewDragHelper;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.squareup.picasso.Picasso;

import fm.uthamiyae.sr.model.MusicProvider;
import fm.uthamiyae.sr.utils.NetworkHelper;
import fm.uthamiyae.sr.utils.UpdateMetaInfoService;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives drawer item clicks, network state changes from NetworkHelper, and song title and cover
 * callbacks from UpdateMetaInfoService.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, NetworkHelper.NetworkStateReceiverListener, UpdateMetaInfoService.MetadataUpdatedListener {

    /**
     * Holds the one loading or buffering progress dialog; showDialogWithText cancels the previous
     * one before it replaces this reference.
     */
    private ProgressDialog mDialog;
    /**
     * Set once in onCreate; when true, the drawer and the Cast manager are never set up.
     */
    private boolean mIsRunningOnTV;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private static final String TAG = "SRApp.MainActivity";
    /**
     * True while a Cast media load has started or the Cast notification service is found running;
     * every Cast failure or disconnect callback clears it.
     */
    private boolean mCastIsActive;
    private String mCastReceiverId;
    private VideoCastManager mCastManager;
    private AlertDialog mInternetDialog;
    /**
     * Starts true, so a first launch with no saved state begins playback in onCreate.
     */
    private boolean mStreamIsPlaying = true;
    private NetworkHelper mNetworkHelper;
    private ImageView mCoverImage;
    /**
     * True only between onResume and onPause; the alert and progress dialogs are shown only while
     * it is set.
     */
    private boolean appIsInFocus;
    private TextView mNowPlayingtext;
    /**
     * Set by the drawer exit entry so that onDisconnected does not restart local playback while
     * the exit disconnects the Cast device.
     */
    private boolean mUserExited;
    /**
     * Created only on API 21 and up and otherwise left null; the register and unregister methods
     * use the same version check.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private ImageButton mPlayButton;
    private MusicProvider mMusicProvider;
    private Intent mMusicServiceIntent;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Saved-state keys for the playing flag and the play button's visibility, both restored in
     * onCreate.
     */
    private static final String KEY_WAS_PLAYING = "MainActivity.KEY_WAS_PLAYING";
    private static final String KEY_PLAY_WAS_SHOWING = "MainActivity.PLAY_WAS_SHOWING";
    /**
     * This is the only action the local receiver filters on; the change to make is carried as a
     * string extra under MODIFY_UI_ACTION.
     */
    public static final String MODIFY_UI = "MainActivity.MODIFY_UI";  //broadcast key action
    public static final String MODIFY_UI_ACTION = "MainActivity.MODIFY_UI_ACTION";
    public static final String ACTION_HIDE_PLAY_BUTTON = "MainActivity.ACTION_HIDE_PLAY_BUTTON";
    public static final String ACTION_SHOW_PLAY_BUTTON = "MainActivity.ACTION_SHOW_PLAY_BUTTON";
    public static final String ACTION_SHOW_PAUSE_BUTTON = "MainActivity.ACTION_SHOW_PAUSE_BUTTON";
    public static final String ACTION_TOGGLE_PLAY_BUTTON = "MainActivity.ACTION_TOGGLE_PLAY_BUTTON";
    public static final String ACTION_CAST_NOTIF_DESTROYED = "MainActivity.ACTION_CAST_NOTIF_DESTROYED";
    public static final String ACTION_DISMISS_LOADING_DIALOG = "MainActivity.DISMISS_LOADING_DIALOG";
    public static final String ACTION_SHOW_LOADING_DIALOG = "MainActivity.SHOW_LOADING_DIALOG";
    public static final String ACTION_UPDATE_TITLE = "MainActivity.UI_ACTION_UPDATE_TITLE";
    public static final String ACTION_SHOW_BUFFERING_DIALOG = "MainActivity.SHOW_BUFFERING_DIALOG";
    public static final String ACTION_DISMISS_BUFFERING_DIALOG = "MainActivity.DISMISS_BUFFERING_DIALOG";


    /**
     * Flips the icon first, then toggles either the Cast session or the local service. For
     * example, while playing locally, a tap shows the play icon, sends ACTION_PAUSE and clears the
     * flag; while stopped and offline, the icon stays and startMusicServiceIfOnlineOrAlert shows
     * the alert.
     */
    View.OnClickListener playbuttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mStreamIsPlaying) {
                mPlayButton.setImageResource(R.drawable.play);
            } else {
                if (NetworkHelper.isOnline(MainActivity.this)) {
                    mPlayButton.setImageResource(R.drawable.stop);
                }
            }

            // The TV check must come first, because mCastManager is never assigned on TV and the
            // short circuit keeps it from being dereferenced.
            if (!mIsRunningOnTV && (mCastManager.isConnected() || mCastManager.isConnecting())) {
                try {
                    mCastManager.togglePlayback();
                    // onRemoteMediaPlayerStatusUpdated sets the icon again from the remote player
                    // state when it runs.
                    mPlayButton.setImageResource(R.drawable.play);
                } catch (CastException e) {
                    e.printStackTrace();
                } catch (TransientNetworkDisconnectionException e) {
                    e.printStackTrace();
                } catch (NoConnectionException e) {
                    e.printStackTrace();
                }
            } else {
                if (mStreamIsPlaying) {
                    // Reuses the shared service intent, so the action set here replaces whatever
                    // action it carried before.
                    startService(mMusicServiceIntent.setAction(MusicService.ACTION_PAUSE));
                    mStreamIsPlaying = false;
                } else {
                    startMusicServiceIfOnlineOrAlert();
                }
            }
        }
    };

    /**
     * Sets the icon from the flag and shows the title currently held by MusicProvider, both of
     * which may have changed while the activity was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mStreamIsPlaying) {
            mPlayButton.setImageResource(R.drawable.stop);
        } else {
            mPlayButton.setImageResource(R.drawable.play);
        }
        mNowPlayingtext.setText(mMusicProvider.getCurrentSongTitle());
    }

    @Override
    protected void onResume() {
        appIsInFocus = true;
        super.onResume();

        // Each resume bumps the Cast UI counter, and onPause lowers it again; the consumer is
        // added here and in onCreate.
        if (!mIsRunningOnTV) {
            mCastManager = VideoCastManager.getInstance();
            mCastManager.incrementUiCounter();
            mCastManager.addVideoCastConsumer(mCastConsumer);
        }

        // Uses the connectivity broadcast on every API level, plus the NetworkCallback on API 21
        // and up.
        registerReceiver(mNetworkHelper, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerConnectivityNetworkMonitorForAPI21AndUp();

        // When already offline at resume, goes through the 5-second recheck in networkUnavailable
        // rather than alerting at once.
        if (!NetworkHelper.isOnline(getApplicationContext())) {
            networkUnavailable();
        }

        startListeningForMetaUpdates();

    }

    /**
     * Undoes what onResume registered; unregisterReceiver throws if the receiver was not
     * registered, so these calls must match onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        appIsInFocus = false;
        if (!mIsRunningOnTV) {
            mCastManager.decrementUiCounter();
        }

        unregisterReceiver(mNetworkHelper);
        unregisterConnectivityNetworkMonitorForAPI21AndUp();

        stopListeningForMetaUpdates();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            onCoverImageUpdated();  //refresh the cover whenever the window regains focus
        }
    }

    /**
     * Restoring the play button's visibility keeps a button hidden by ACTION_HIDE_PLAY_BUTTON
     * hidden after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_WAS_PLAYING, mStreamIsPlaying);
        outState.putBoolean(KEY_PLAY_WAS_SHOWING, mPlayButton.getVisibility() == View.VISIBLE);
    }

    /**
     * mPlayButton and mMusicServiceIntent must be assigned before the saved state is restored and
     * playback starts; mNetworkHelper and mMusicProvider are created last, but before onStart and
     * onResume use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //For Crashlytics use.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mCoverImage = (ImageView) findViewById(R.id.cover);

        //TV devices get no drawer and no casting
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // TV mode skips the drawer, the drawer sensitivity change and the whole Cast setup.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            mIsRunningOnTV = true;
        } else {
            mIsRunningOnTV = false;

            //Navigation drawer
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Redraws the options menu on each open and close; the exit listener is attached on
            // each open because the exit view is looked up only then.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();

                    RelativeLayout exitLayout =
                            (RelativeLayout) findViewById(R.id.exit_app);

                    if (exitLayout != null) {
                        /* The exit entry stops playback and casting
                        * and closes the app*/
                        exitLayout.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Set before the disconnect so that the onDisconnected
                                        // callback leaves local playback stopped.
                                        mUserExited = true;

                                        // Stops the Cast notification service only when the
                                        // manager has one configured, then the local stream and
                                        // the metadata listener, before disconnecting and
                                        // finishing.
                                        if (mCastManager.getNotificationServiceClass() != null) {
                                            stopService(new Intent(MainActivity.this, mCastManager.getNotificationServiceClass()));
                                        }
                                        stopService(new Intent(getApplication(), MusicService.class));
                                        stopListeningForMetaUpdates();
                                        mCastManager.disconnectDevice(true, true, true);
                                        finish();
                                    }
                                });
                    }
                }
            };

            if (mDrawer != null) {
                mDrawer.setDrawerListener(mDrawerToggle);
            }

            // Brings the toolbar's drawer indicator in line with the drawer's current open or
            // closed state.
            mDrawerToggle.syncState();

            //To alter the sliding sensitivity of the drawer
            try {
                // Reads DrawerLayout's private left drag helper by reflection and multiplies its
                // edge size by 15; for example, a 20 px edge becomes 300 px. If either field
                // cannot be found, the exception is logged and the default edge stays.
                Field mDragger = mDrawer.getClass().getDeclaredField(
                        "mLeftDragger");//mRightDragger for right obviously
                mDragger.setAccessible(true);
                ViewDragHelper draggerObj = (ViewDragHelper) mDragger
                        .get(mDrawer);

                Field mEdgeSize = draggerObj.getClass().getDeclaredField(
                        "mEdgeSize");
                mEdgeSize.setAccessible(true);
                int edge = mEdgeSize.getInt(draggerObj);
                mEdgeSize.setInt(draggerObj, edge * 15); //widen the touch edge

            } catch (Exception e) {
                e.printStackTrace();
            }

            //Navigation view header
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            if (navigationView != null) {
                navigationView.setNavigationItemSelectedListener(this);
            }

            mCastReceiverId = getString(R.string.cast_app_id);

            //Cast Configuration
            CastConfiguration options = new CastConfiguration.Builder(mCastReceiverId)
                    .enableAutoReconnect()
                    .setCastControllerImmersive(false)
                    .enableLockScreen()
                    .enableNotification()
                    .enableWifiReconnection()
                    .setTargetActivity(MainActivity.class)
                    .setNextPrevVisibilityPolicy(1)
                    .addNotificationAction(1, true)
                    .addNotificationAction(4, true)
                    .build();
            // The manager singleton is initialized with these options before getInstance is called
            // here and in onResume.
            VideoCastManager.initialize(this, options);
            mCastManager = VideoCastManager.getInstance();
            VideoCastManager.checkGooglePlayServices(this);
            mCastManager.setLiveStreamDuration(359640000L);

            // Resumes an earlier Cast session when one can be restored; the consumer added next
            // receives its connection and status callbacks.
            mCastManager.reconnectSessionIfPossible();
            mCastManager.addVideoCastConsumer(mCastConsumer);
        }

        mPlayButton = (ImageButton) findViewById(R.id.toggle_playing);
        mMusicServiceIntent = new Intent(getApplication(), MusicService.class);

        // A restored state overrides the default true flag, so a stream that was stopped before
        // the activity was recreated stays stopped.
        if (savedInstanceState != null) {
            mStreamIsPlaying = savedInstanceState.getBoolean(KEY_WAS_PLAYING);
            mPlayButton.setVisibility(savedInstanceState.getBoolean(KEY_PLAY_WAS_SHOWING)
                    ? View.VISIBLE : View.GONE);
        }

        if (mStreamIsPlaying) {
            // isCastServiceRunning also sets mCastIsActive as a side effect.
            if (!isCastServiceRunning()) {  //play locally only while no cast notification service is running
                startMusicServiceIfOnlineOrAlert();
            }
        }

        // Setting onclick listener for play Button
        mPlayButton.setOnClickListener(playbuttonListener);

        // Setting marquee for TextView
        mNowPlayingtext = (TextView) findViewById(R.id.now_playing_text);
        // A TextView only runs its marquee while it is selected.
        mNowPlayingtext.setSelected(true);

        // Registered here and removed in onDestroy, so UI broadcasts are applied even while the
        // activity is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MODIFY_UI);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);

        mNetworkHelper = new NetworkHelper();
        mNetworkHelper.addListener(this);
        // Only builds the callback object; it is registered in onResume.
        initNetworkCallback();

        mMusicProvider = MusicProvider.getInstance();

        // Loads whatever cover URL MusicProvider already holds.
        onCoverImageUpdated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);

        // The media route button that lets the user pick a Cast device exists only off TV.
        if (!mIsRunningOnTV) {
            mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
        return true;
    }

    /******* MEDIA PLAYER ********/

    private void startMusicServiceIfOnlineOrAlert() {
        // The flag becomes true only when the service was actually asked to play; offline, the
        // alert shows and the flag is cleared.
        if (NetworkHelper.isOnline(getApplicationContext())) {
            startService(new Intent(this, MusicService.class).setAction(MusicService.ACTION_PLAY));
            mStreamIsPlaying = true;
        } else {
            showNoInternetAlertDialog();
            mStreamIsPlaying = false;
        }
    }

    /**
     * Builds the alert once and reuses it for every later loss of connection. The first build
     * shows it, and the isShowing check keeps an already visible alert from being shown again.
     */
    private void showNoInternetAlertDialog() {
        if (appIsInFocus) {
            if (mInternetDialog == null) {

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(
                                new ContextThemeWrapper(this, R.style.AppTheme_AlertDialog))
                                .setTitle(getString(R.string.no_internet_title))
                                .setMessage(getString(R.string.no_internet_message))
                                .setCancelable(false)
                                .setPositiveButton("Ok", null);

                mInternetDialog = builder.create();
                // setAlphaComponent takes 0 to 255, so an alpha of 180 gives a partly see-through
                // primary color.
                mInternetDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(
                                ColorUtils.setAlphaComponent(
                                        getResources().getColor(R.color.colorPrimary), 180)));
                mInternetDialog.getWindow().setTitleColor(getResources().getColor(R.color.colorAccent));

                mInternetDialog.show();
            }

            if (!mInternetDialog.isShowing()) {
                mInternetDialog.show();
                Log.d(TAG, "Internet Connection Lost");
            }
        }
    }

    /**
     * Cancels the alert but keeps the object, so showNoInternetAlertDialog can show it again.
     */
    private void dismissInternetAlertDialog() {
        if (mInternetDialog != null) {
            mInternetDialog.cancel();
        }
    }

    /**
     * Back first closes an open drawer. On a first press with the play button visible, it sends
     * the task to the background and playback continues. If the button is hidden, it stops the
     * service and ends the process instead, and a repeated back press goes to onBackPressed. Both
     * media keys go through the play button listener, so each one toggles playback.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START) && !mIsRunningOnTV) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    if (event.getRepeatCount() == 0) {
                        if (mPlayButton == null || mPlayButton.getVisibility() != View.GONE) {
                            moveTaskToBack(true); //sends the app to the background
                            handled = false;
                        } else {
                            mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
                            Intent intent = new Intent(getApplication(), MusicService.class);
                            stopService(intent);
                            android.os.Process.killProcess(android.os.Process.myPid());
                            handled = true;
                        }
                    } else {
                        super.onBackPressed();
                        handled = false;
                    }
                }
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                mPlayButton.performClick();
                handled = true;
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                mPlayButton.performClick();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    /******* NAVIGATION DRAWER ********/

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each drawer item opens its URL with whatever app handles ACTION_VIEW.
        Intent i = new Intent(Intent.ACTION_VIEW);

        if (id == R.id.nav_facebook) {
            i.setData(Uri.parse(getString(R.string.facebook_url)));
        } else if (id == R.id.twitter) {
            i.setData(Uri.parse(getString(R.string.twitter_url)));
        } else if (id == R.id.youtube) {
            i.setData(Uri.parse(getString(R.string.youtube_url)));
        } else if (id == R.id.website) {
            i.setData(Uri.parse(getString(R.string.app_website)));
        }
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, e.getMessage());
            presentAutocancealableNoActivityAlert("Cannot perform action", "Check if you have an application installed that supports this action");
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows a cancelable alert with a background alpha of 150 out of 255, and a Timer dismisses it
     * after 5000 ms. The task also cancels the timer, so its thread ends after the single run.
     */
    private void presentAutocancealableNoActivityAlert(String title, String message) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.AppTheme_AlertDialog))
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(true);

        final AlertDialog noActivityDialog = builder.create();
        noActivityDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(
                        ColorUtils.setAlphaComponent(
                                getResources().getColor(R.color.colorPrimary), 150)));
        noActivityDialog.getWindow().setTitleColor(getResources().getColor(R.color.colorAccent));
        noActivityDialog.show();

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                noActivityDialog.dismiss();
                timer.cancel();
            }
        }, 5000);
    }

    /******* LOADING DIALOG ********/

    private void showDialogWithText(String textToBeShown, boolean canBeCanceled) {
        // Any current dialog is cancelled first, even when no new one can be shown because the
        // activity is out of focus.
        dismissDialog();
        if (appIsInFocus) {
            mDialog = new ProgressDialog(this, R.style.AppTheme_AlertDialog);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setMessage(textToBeShown);
            mDialog.setIndeterminate(false);
            // The buffering dialog passes true and can be closed by touching outside it; the
            // loading dialog passes false.
            mDialog.setCanceledOnTouchOutside(canBeCanceled);
            mDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(
                            ColorUtils.setAlphaComponent(
                                    getResources().getColor(R.color.colorPrimary), 180)));
            mDialog.show();
        }
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.cancel();
        }
    }

    /******* CASTING ********/

    private MediaInfo buildMediaInfo() {
        // Describes the live stream for the receiver: the app name as title, a fixed image added
        // twice, the app_shoutcast_link URL as content and audio/mpeg as type.
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, getString(R.string.app_name));

        //Fixed Cast Image
        Uri logoFromInternet = Uri.parse(getString(R.string.cast_background));
        WebImage image = new WebImage(logoFromInternet);

        mediaMetadata.addImage(image);
        mediaMetadata.addImage(image);

        return new MediaInfo.Builder(
                getString(R.string.app_shoutcast_link))
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("audio/mpeg")
                .setMetadata(mediaMetadata)
                .build();
    }

    /**
     * After a device connects, onApplicationConnected loads the stream behind a loading dialog.
     * Status updates then stop local playback and set the icon from the remote state.
     * onDisconnected falls back to local playback if the stream was playing.
     */
    private final VideoCastConsumerImpl mCastConsumer = new VideoCastConsumerImpl() {

        @Override
        public void onFailed(int resourceId, int statusCode) {
            // Any Cast failure resets everything to stopped and disconnects, so the user must
            // start playback again.
            super.onFailed(resourceId, statusCode);
            Log.d(TAG, "Cast receiver failed w code " + resourceId);

            Toast.makeText(MainActivity.this, "Casting failed.", Toast.LENGTH_SHORT).show();

            dismissDialog();
            mCastManager.disconnect();
            mPlayButton.setImageResource(R.drawable.play);
            mCastIsActive = false;
            mStreamIsPlaying = false;
        }

        @Override
        public void onConnectionSuspended(int cause) {
            super.onConnectionSuspended(cause);
            Log.d(TAG, "Cast receiver connection suspended");
            Toast.makeText(MainActivity.this, "Cast receiver connection suspended", Toast.LENGTH_SHORT).show();
            mPlayButton.setImageResource(R.drawable.play);
            mCastIsActive = false;
            mStreamIsPlaying = false;
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            mCastIsActive = false;
            Log.d(TAG, "You've disconnected from VIDEO.");

            // For example, when the remote stream was playing, status updates left the flag true,
            // so a disconnect restarts the stream locally; after the exit entry or a stop, nothing
            // restarts.
            if (!mUserExited) {
                if (mStreamIsPlaying) {
                    //Fall back to local playback
                    startMusicServiceIfOnlineOrAlert();
                }
            }
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                           boolean wasLaunched) {
            super.onApplicationConnected(appMetadata, sessionId, wasLaunched);

            try {
                // The non-cancelable loading dialog stays up until a status update reports remote
                // playback, or until the load throws.
                showDialogWithText(getString(R.string.ccl_loading), false);
                // Starts playback on load at position 0.
                mCastManager.loadMedia(buildMediaInfo(), true, 0);
                mCastIsActive = true;
            } catch (Exception e) {
                dismissDialog();
                Toast.makeText(MainActivity.this, "Casting failed.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            Log.d(TAG, "Disconnected from receiver");
            super.onApplicationDisconnected(errorCode);
            mCastIsActive = false;
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            super.onRemoteMediaPlayerStatusUpdated();
            //Stop local playback once the receiver reports its status
            if (mStreamIsPlaying) {
                stopService(new Intent(getApplication(), MusicService.class));
                mStreamIsPlaying = false;
            }


            try {
                if (mCastManager.isRemoteMediaPlaying()) {
                    mPlayButton.setImageResource(R.drawable.stop);
                    mStreamIsPlaying = true;
                    dismissDialog();
                } else {
                    mPlayButton.setImageResource(R.drawable.play);
                    mStreamIsPlaying = false;
                }
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
        }
    };

    /******* CAST/MUSIC SERVICE CHECKER ********/

    private boolean isCastServiceRunning() {
        // Scans running services for the Cast library's notification service class;
        // Integer.MAX_VALUE means no limit on how many services are returned.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {    //Integer.MAXVALUE for No preference
            if ("com.google.android.libraries.cast.companionlibrary.notification.VideoCastNotificationService".equals(service.service.getClassName())) {
                mCastIsActive = true;
                return true;
            }
        }
        mCastIsActive = false;
        return false;
    }

    /******* NETWORK HELPER ******/

    @Override
    public void networkAvailable() {
        // Called by NetworkHelper and by the API 21 onAvailable callback; it only cancels the
        // alert and leaves playback stopped.
        dismissInternetAlertDialog();
    }

    @Override
    public void networkUnavailable() {
        // Waits 5000 ms and rechecks, so a short drop does not stop playback. The Handler binds to
        // the calling thread's looper, which is why onLost posts this call to the UI thread. If
        // still offline, the stream is stopped and the icon set to play.
        final Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!NetworkHelper.isOnline(getApplicationContext())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoInternetAlertDialog();
                            if (mStreamIsPlaying) {
                                startService(mMusicServiceIntent.setAction(MusicService.ACTION_STOP));
                            }
                            mStreamIsPlaying = false;
                            mPlayButton.setImageResource(R.drawable.play);
                        }
                    });
                }
            }
        }, 5000);
    }


    private void initNetworkCallback() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // onLost runs on a connectivity thread, so it posts to the UI thread before
            // networkUnavailable creates its Handler.
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    networkAvailable();
                }

                @Override
                public void onLost(Network network) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            networkUnavailable();
                        }
                    });
                }
            };
        }
    }

    public void registerConnectivityNetworkMonitorForAPI21AndUp() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // A NetworkRequest built with default settings and no extra filters.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            connectivityManager.registerNetworkCallback(builder.build(), mNetworkCallback);
        }
    }

    public void unregisterConnectivityNetworkMonitorForAPI21AndUp() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The local receiver lives from onCreate to here, unlike the network receivers, which
        // follow onResume and onPause.
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);

        if (!mIsRunningOnTV) {
            mCastManager.removeVideoCastConsumer(mCastConsumer);
        }
        dismissDialog();
    }

    /******BROADCAST RECEIVER*****/

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only MODIFY_UI is handled, and an extra value that matches no case changes nothing.
            // The play and pause cases set the flag along with the icon so that later taps toggle
            // the right way.
            if (intent.getAction().equals(MODIFY_UI)) {
                switch (intent.getStringExtra(MODIFY_UI_ACTION)) {
                    case ACTION_DISMISS_LOADING_DIALOG: {
                        dismissDialog();
                        break;
                    }
                    case ACTION_SHOW_LOADING_DIALOG: {
                        showDialogWithText("Loading ...", false);
                        break;
                    }
                    case ACTION_SHOW_PLAY_BUTTON: {
                        mPlayButton.setImageResource(R.drawable.play);
                        mStreamIsPlaying = false;
                        break;
                    }
                    case ACTION_SHOW_PAUSE_BUTTON: {
                        mPlayButton.setImageResource(R.drawable.stop);
                        mStreamIsPlaying = true;
                        break;
                    }
                    case ACTION_HIDE_PLAY_BUTTON: {
                        mPlayButton.setVisibility(View.GONE);
                        break;
                    }
                    case ACTION_UPDATE_TITLE: {
                        mNowPlayingtext.setText(mMusicProvider.getCurrentSongTitle());
                        break;
                    }
                    case ACTION_SHOW_BUFFERING_DIALOG: {
                        showDialogWithText("Buffering...", true);
                        break;
                    }
                    case ACTION_DISMISS_BUFFERING_DIALOG: {
                        dismissDialog();
                        break;
                    }
                }
            }
        }
    };

    public void startListeningForMetaUpdates() {
        // Starts the metadata service on each resume and registers through the service's static
        // listener list; the removal in onPause limits callbacks to the foreground.
        startService(new Intent(this, UpdateMetaInfoService.class)); //Starts the service
        UpdateMetaInfoService.addListener(this);    //Adds listener for callback methods
    }

    public void stopListeningForMetaUpdates() {
        UpdateMetaInfoService.removeListener(this); //removes the metadata listener
    }

    @Override
    public void onSongTitleUpdated() {
        // The callback may arrive off the UI thread, so view updates are posted. The cover falls
        // back to the default background until onCoverImageUpdated loads a new one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNowPlayingtext.setText(mMusicProvider.getCurrentSongTitle());
                mCoverImage.setImageResource(R.drawable.background);
            }
        });

    }

    @Override
    public void onCoverImageUpdated() {
        // An empty cover URL leaves the current image in place. Otherwise Picasso shows the
        // background as placeholder and on error, and fit() defers the load until the ImageView
        // has been measured.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mMusicProvider.getAlbumCoverImageURL().isEmpty()) {

                    try {
                        Picasso
                                .with(MainActivity.this)
                                .load(mMusicProvider.getAlbumCoverImageURL())
                                .placeholder(R.drawable.background)
                                .error(R.drawable.background)
                                .fit()
                                .centerInside()
                                .into(mCoverImage);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        });
    }

    /**
     * Extra info is not used by this screen.
     */
    @Override
    public void onExtraInfoPrepared() { }
}
