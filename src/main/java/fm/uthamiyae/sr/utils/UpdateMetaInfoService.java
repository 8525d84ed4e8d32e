/*
 * Runs as a foreground service that polls a SHOUTcast server every twenty seconds on its own
 * handler thread, stores the current song title in MusicProvider and, when the title changes,
 * looks up a cover image through the Spotify search API. Listeners live in a static set and are
 * told about title and cover changes; removing the last one sets a stop flag that makes the next
 * poll stop the service. On creation it derives host and port from the configured stream link
 * before the first poll, which detects the server version by probing the version 2 stats page.
 */
package fm.uthamiyae.sr.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import fm.uthamiyae.sr.R;
import fm.uthamiyae.sr.model.MusicProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMetaInfoService extends Service {

    public interface MetadataUpdatedListener {
        void onSongTitleUpdated();
        void onCoverImageUpdated();
        void onExtraInfoPrepared();
    }

    //private static fields should be the first
    private static final String TAG = "SRApp.UpdateMusic";
    private static final int NOTIF_ID = 2;
    /**
     * Static and copy-on-write, so listeners can be added or removed from any thread while a poll
     * is iterating over them.
     */
    private static volatile Set<MetadataUpdatedListener> mListeners;
    /**
     * Milliseconds. The delay is counted from the end of each poll, so the real period is twenty
     * seconds plus the request time.
     */
    private static final int mInterval = 20000;//twenty seconds
    /**
     * Read by the polling runnable on its own thread; set by removeListener, onDestroy and the
     * first addListener.
     */
    private static boolean mStopUpdatingMeta;
    //regular fields
    private MusicProvider mMusicProvider;
    private Handler mHandler;
    private Runnable mRunnable;
    private HandlerThread mHandlerThread;

    private static void notifyTitleUpdateToAll() {
        if (mListeners != null && mListeners.size() != 0) {
            for (MetadataUpdatedListener mcl : mListeners) {
                mcl.onSongTitleUpdated();
            }
        }
    }
    private static void notifyImageUpdateToAll() {
        if (mListeners != null && mListeners.size() != 0) {
            for (MetadataUpdatedListener mcl : mListeners) {
                mcl.onCoverImageUpdated();
            }
        }
    }

    //Application should be responsible for add and remove listeners
    public static void addListener(MetadataUpdatedListener newListener) {
        // The first registration creates the set and clears the stop flag. Every call then
        // notifies all registered listeners, not just the new one, so each gets the current title
        // and cover straight away.
        if (mListeners == null) {
            mListeners = new CopyOnWriteArraySet<>();
            mListeners.add(newListener);
            //Start updating metadata as soon as a newListener is added
            mStopUpdatingMeta = false;
        }
        mListeners.add(newListener);
        notifyTitleUpdateToAll();
        notifyImageUpdateToAll();
    }

    public static void removeListener(MetadataUpdatedListener looser) {
        if (mListeners == null || mListeners.size()==0) {
            return;
        }
        mListeners.remove(looser);
        // Polling ends on the next scheduled run, which sees the flag and calls stopSelf.
        if (mListeners.isEmpty()) {
            mStopUpdatingMeta = true;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        // Promoted to foreground before any network work starts.
        startForeground(NOTIF_ID, mBuilder.build());

        mStopUpdatingMeta = false;
        // Must be assigned before the two calls below, which both read it.
        mMusicProvider = MusicProvider.getInstance();
        initSHOUTcastServerInfo();
        tryToUpdateInfo();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Remaining listeners stay registered for the next start; polling ends either way.
        super.onDestroy();
        if (mListeners == null || mListeners.isEmpty()) {
            mStopUpdatingMeta = true;
            mListeners = null;
        }
        // Pending polls are dropped before the thread's looper is quit.
        mHandler.removeCallbacks(mRunnable);
        mHandler = null;
        mHandlerThread.quit();
        mHandlerThread = null;
        stopForeground(true);
    }

    private void tryToUpdateInfo() {
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        // The Handler is bound to the background looper, so every poll and its blocking socket and
        // HTTP calls run off the main thread.
        mHandler = new Handler(mHandlerThread.getLooper());
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mStopUpdatingMeta) {
                    // A cover lookup is only attempted when the title changed. getTitle returns
                    // false when the request or its parsing fails.
                    if (getTitle()) {
                        notifyTitleUpdateToAll();
                        if (getAlbumCover()) {
                            notifyImageUpdateToAll();
                        }
                    }
                    // onDestroy nulls mHandler, so this check keeps a run that is still in
                    // progress from rescheduling itself after teardown.
                    if (mHandler != null) {
                        mHandler.postDelayed(this, mInterval);
                    }
                } else {
                    stopSelf();
                    Log.d(TAG, "UpdateMetaService stopped");
                }
            }
        };
        mHandler.post(mRunnable);
    }

    /**
     * Returns true only when a title was fetched and differs from the stored one. Any failure,
     * such as an unknown host, a non-numeric or null port, an I/O error or an unmatched response,
     * ends in the catch and yields false, leaving the version unchanged.
     */
    public boolean getTitle() {
        try {
            String result;
            // Version detection on the first successful poll: the version 2 stats page is
            // requested, and a reply without "Invalid resource" marks version 2 and is parsed at
            // once. Otherwise version 1 is recorded and the code falls through to a fresh
            // connection for the version 1 page.
            if (mMusicProvider.getSHOUTcastVersion() == 0) {
                InetAddress serverAddr = InetAddress.getByName(mMusicProvider.getSHOUTcastDomain());
                Socket socket = new Socket(serverAddr, Integer.parseInt(mMusicProvider.getSHOUTcastPort()));

                PrintWriter out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(socket.getOutputStream())), true);
                out.println("GET /stats?sid=1 HTTP/1.0\r\nUser-Agent: " +
                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/534.24 (KHTML, like Gecko)" +
                        " Chrome/11.0.696.68 Safari/534.24\r\n\r\n");

                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                result = "";
                String inputLine = in.readLine();
                result += inputLine;
                // Lines are joined without separators, so the patterns in parseResponse match
                // across what were line breaks.
                while ((inputLine = in.readLine()) != null)
                {
                    result += inputLine;
                }
                in.close();
                socket.close();
                if (!result.contains("Invalid resource")) {
                    mMusicProvider.setSHOUTcastVersion(2);
                    return parseResponse(result);
                } else {
                    mMusicProvider.setSHOUTcastVersion(1);
                }
            }
            InetAddress serverAddr = InetAddress.getByName(mMusicProvider.getSHOUTcastDomain());
            Socket socket = new Socket(serverAddr, Integer.parseInt(mMusicProvider.getSHOUTcastPort()));

            PrintWriter out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream())), true);
            // From the second poll on, the probe is skipped and only this single request is made
            // for the detected version.
            if (mMusicProvider.getSHOUTcastVersion() == 1) {
                out.println("GET /7.html HTTP/1.0\r\nUser-Agent: " +
                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/534.24 (KHTML, like Gecko)" +
                        " Chrome/11.0.696.68 Safari/534.24\r\n\r\n");
            } else {
                out.println("GET /stats?sid=1 HTTP/1.0\r\nUser-Agent: " +
                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/534.24 (KHTML, like Gecko)" +
                        " Chrome/11.0.696.68 Safari/534.24\r\n\r\n");
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            result = "";
            String inputLine;
            while ((inputLine = in.readLine()) != null)
            {
                result += inputLine;
            }
            out.close();
            in.close();
            socket.close();

            return parseResponse(result);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean parseResponse(String result) {
        if (mMusicProvider.getSHOUTcastVersion() == 1) {
            // Lazy groups take the first six comma-separated fields, and the seventh keeps any
            // further commas: "</head><body>a,b,c,d,e,f,X, Y</body></html>" gives "X, Y".
            Pattern p = Pattern.compile(
                    "</head><body>(.*?),(.*?),(.*?),(.*?),(.*?),(.*?),(.*?)</body></html>",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
            );
            Matcher m = p.matcher(result);
            // The result of find is not checked; when nothing matched, group() throws
            // IllegalStateException, which getTitle's catch turns into false.
            m.find();
            return updateTitleWithNew(m.group(7));
        } else {
            // Takes the first SONGTITLE element's text.
            Pattern p = Pattern.compile("<SONGTITLE>(.*?)</SONGTITLE>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher m = p.matcher(result);
            m.find();
            return updateTitleWithNew(m.group(1));
        }
    }

    private boolean updateTitleWithNew(String newSongTitleString){
        boolean isNew = false;
        // HTML entities in the server's title are decoded before comparison.
        String newSongTitle = Html.fromHtml(newSongTitleString).toString();
        // A title of length 0 or 1 counts as missing and is replaced once by the default title
        // string; returning true only on a real change keeps the cover lookup from repeating for
        // the same song.
        if (newSongTitle != null && newSongTitle.length() > 1) {
            if (!newSongTitle.equals(mMusicProvider.getCurrentSongTitle())) {
                mMusicProvider.setCurrentSongTitle(newSongTitle);
                isNew = true;
            }
        } else {
            if (!mMusicProvider.getCurrentSongTitle().equals(getString(R.string.default_song_title))) {
                mMusicProvider.setCurrentSongTitle(getString(R.string.default_song_title));
                isNew = true;
            }
        }
        return isNew;
    }

    public boolean getAlbumCover() {
        // Stays true in the "unknown" artist branch even when the URL was already empty.
        boolean isNew = true;
        String newSpotifyLink = "";
        //If metadata doesn't contain artist name we can't get much information
        //so load default album cover
        if (mMusicProvider.getSongArtist() != null && mMusicProvider.getSongArtist().equalsIgnoreCase("unknown")) {
            mMusicProvider.setAlbumCoverImageURL("");
        } else {
            try {
                String artist = mMusicProvider.getSongArtist();
                // Bitrate tags are removed from the track name before searching, e.g. "Song
                // 128kbps" becomes "Song".
                String track = mMusicProvider.getSongTitle().replaceAll("128kbps", "").
                        replaceAll("256kbps", "").
                        replaceAll("384kbps", "").
                        trim();
                String spotifyAlbumSource = String.format("https://api.spotify.com/v1/search?query=artist:%s+track:%s&type=track&limit=1",
                        URLEncoder.encode(artist, "UTF-8"),
                        URLEncoder.encode(track, "UTF-8"));
                JSONObject json = readJsonFromUrl(spotifyAlbumSource);
                // If readJsonFromUrl returned null, this call throws and the link stays "", so
                // newSpotifyLink is never null here.
                newSpotifyLink = extractExtraLargeImageLinkFromSpotifyJSON(json, true);
            } catch (Exception e) {

            }
            // When no track match gives an image, the artist's own image is searched instead.
            if (newSpotifyLink == null || newSpotifyLink.isEmpty()) {
                try {
                    String artist = mMusicProvider.getSongArtist();
                    String spotifyArtistSource = String.format("https://api.spotify.com/v1/search?query=artist:%s&type=artist&limit=1",
                            URLEncoder.encode(artist, "UTF-8"));
                    JSONObject json = readJsonFromUrl(spotifyArtistSource);
                    newSpotifyLink = extractExtraLargeImageLinkFromSpotifyJSON(json, false);
                } catch (Exception e) {

                }
            }

            // The URL is replaced and true returned only when it differs; "" is stored when both
            // searches fail, clearing the previous cover.
            if (!newSpotifyLink.equals(mMusicProvider.getAlbumCoverImageURL())) {
                mMusicProvider.setAlbumCoverImageURL(newSpotifyLink);
            } else {
                isNew = false;
            }
        }
        return isNew;
    }
    private String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        // Reads one character at a time until the reader reports end of stream (-1).
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }
    private JSONObject readJsonFromUrl(String urlAddress) throws IOException, JSONException {
        HttpURLConnection connection = null;
        InputStream is = null;
        JSONObject json = null;
        try {
            URL url = new URL(urlAddress);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("connection", "close");
            connection.setDoOutput(false);
            connection.connect();
            is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String jsonText = readAll(rd);
            json = new JSONObject(jsonText);
        } catch (IOException e) {
        } finally {
            // Runs on both success and failure; the connection is disconnected before the stream
            // is closed.
            if (connection != null) {
                connection.disconnect();
            }
            if (is != null) {
                is.close();
            }
        }
        return json;
    }
    private String extractExtraLargeImageLinkFromLastFMJSON(JSONObject jsonObject) throws JSONException {
        JSONObject json = jsonObject.getJSONObject("track").getJSONObject("album");
        JSONArray ja = json.getJSONArray("image");
        String extraLargeImageLink =  ja.getJSONObject(3).getString("#text").replace("300x300", "500x500");
        return extraLargeImageLink;
    }
    /**
     * Only the first result and its first image are used, e.g.
     * tracks.items[0].album.images[0].url. An empty list or a missing key throws JSONException to
     * the caller.
     */
    private String extractExtraLargeImageLinkFromSpotifyJSON(JSONObject jsonObject, boolean searchForAlbum) throws JSONException {
        String extraLargeImageLink = "";
        if (searchForAlbum) {
            JSONObject json = jsonObject.getJSONObject("tracks");

            JSONArray jsonArray = json.getJSONArray("items");

            json = jsonArray.getJSONObject(0).getJSONObject("album");
            jsonArray = json.getJSONArray("images");
            extraLargeImageLink = jsonArray.getJSONObject(0).getString("url");
        } else {
            JSONObject json = jsonObject.getJSONObject("artists");

            JSONArray jsonArray = json.getJSONArray("items");

            json = jsonArray.getJSONObject(0);
            jsonArray = json.getJSONArray("images");
            extraLargeImageLink = jsonArray.getJSONObject(0).getString("url");
        }
        return extraLargeImageLink;
    }

    private void initSHOUTcastServerInfo() {
        mMusicProvider.setStreamAddress(getString(R.string.app_shoutcast_link));
        if (mMusicProvider.getStreamAddress() != null) {
            // Parsed only once; later service starts reuse the stored domain and port.
            if (mMusicProvider.getSHOUTcastDomain() == null) {
                Pattern p = Pattern.compile( "http://(.*?):(.*?)/", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
                Matcher m = p.matcher(mMusicProvider.getStreamAddress());
                if (m.find()) {
                    mMusicProvider.setSHOUTcastDomain(m.group(1));
                    mMusicProvider.setSHOUTcastPort(m.group(2));
                } else {
                    Log.d(TAG, "Can't extract domain and port from stream address");
                }
            }
        } else {
            Log.d(TAG, "You should set a streaming address first");
        }
    }
}
