// Stand-in for Google Cast's MediaMetadata (no cast device can be had here): the title and
// images that go to the receiver with the media.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    public static final int MEDIA_TYPE_GENERIC = 0;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final Bundle mValues = new Bundle();
    private final List<WebImage> mImages = new ArrayList<>();

    /**
     * The media type is dropped here, unlike the Cast class, which keeps it.
     */
    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        mValues.putString(key, value);
    }

    public String getString(String key) {
        return mValues.getString(key);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }
}
