/*
 * Shared playback metadata held in one lazily created instance: the stream address, the SHOUTcast
 * host, port and detected protocol version, the raw current title with artist and track split out
 * of it, and the cover image URL. The metadata service below writes these fields while polling.
 * The stream address is static and can be set only once.
 */
package fm.uthamiyae.sr.model;

import android.util.Log;

public class MusicProvider {

    private static final String TAG = "SRApp.MusicProvider";

    private static MusicProvider sMusicProvider;
    private String mAlbumCoverImageURL = "";
    /**
     * 0 means not yet detected; setSHOUTcastVersion accepts only 1 or 2, so once detected the
     * value can never return to 0.
     */
    private int mSHOUTcastVersion = 0;
    private String mCurrentSongTitle = "   ";
    private String mSongArtist;
    private String mSongTitle;
    private static String mStreamAddress;
    private String mSHOUTcastLink;
    private String mSHOUTcastDomain;
    private String mSHOUTcastPort;

    public static MusicProvider getInstance() {
        if (sMusicProvider == null) {
            sMusicProvider = new MusicProvider();
        }
        return sMusicProvider;
    }

    private MusicProvider() {
    }

    public String getStreamAddress() {
        return mStreamAddress;
    }

    public void setStreamAddress(String streamAddress) {
        if (mStreamAddress == null) {
            mStreamAddress = streamAddress + "/";
        }
    }

    public String getSHOUTcastLink() {
        return mSHOUTcastLink;
    }

    public void setSHOUTcastLink(String SHOUTcastLink) {
        mSHOUTcastLink = SHOUTcastLink;
    }

    public String getSHOUTcastDomain() {
        return mSHOUTcastDomain;
    }

    public void setSHOUTcastDomain(String SHOUTcastDomain) {
        mSHOUTcastDomain = SHOUTcastDomain;

    }

    public String getSHOUTcastPort() {
        return mSHOUTcastPort;
    }

    public void setSHOUTcastPort(String SHOUTcastPort) {
        mSHOUTcastPort = SHOUTcastPort;
    }

    public String getAlbumCoverImageURL() {
        return mAlbumCoverImageURL;
    }

    public void setAlbumCoverImageURL(String albumCoverImageURL) {
        mAlbumCoverImageURL = albumCoverImageURL;
    }

    public int getSHOUTcastVersion() {
        return mSHOUTcastVersion;
    }

    public void setSHOUTcastVersion(int SHOUTcastVersion) {
        if (SHOUTcastVersion >=1 && SHOUTcastVersion <=2) {
            mSHOUTcastVersion = SHOUTcastVersion;
        } else {
            Log.d(TAG, "Invalid SHOUTcast server version to be set!");
        }
    }

    public String getCurrentSongTitle() {
        return mCurrentSongTitle;
    }

    //We should extract song artist and song title upon getting song title message
    public void setCurrentSongTitle(String currentSongTitle) {
        this.mCurrentSongTitle = currentSongTitle;

        // The spaced separator is tried first so hyphens inside names survive: "A-B - C" yields
        // ["A-B", "C"]. Each part is trimmed at both ends.
        String[] titleArray = mCurrentSongTitle.split(" - ");
        if (titleArray.length == 2) {
            setSongArtist(titleArray[0].replaceAll("^\\s+|\\s+$", ""));
            setSongTitle(titleArray[1].replaceAll("^\\s+|\\s+$", ""));
        } else {
            // Fallback for unspaced dashes such as "Artist-Song". Other splits, e.g. "A-B-C" into
            // three parts, only log, and the artist and title keep the previous song's values.
            titleArray = mCurrentSongTitle.split("-");
            if (titleArray.length == 2) {
                setSongArtist(titleArray[0].replaceAll("^\\s+|\\s+$", ""));
                setSongTitle(titleArray[1].replaceAll("^\\s+|\\s+$", ""));
            } else {
                Log.d(TAG, "Couldn't extract artist and song title from currently playing media");
            }
        }
    }
    private void setSongArtist(String songArtist) {
        mSongArtist = songArtist;
    }

    private void setSongTitle(String songTitle) {
        mSongTitle = songTitle;
    }

    public String getSongArtist() {
        return mSongArtist;
    }

    public String getSongTitle() {
        return mSongTitle;
    }
}
