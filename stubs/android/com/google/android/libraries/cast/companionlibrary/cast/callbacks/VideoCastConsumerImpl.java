// Stand-in for the cast companion library's VideoCastConsumerImpl (no cast device can be had
// here): the callbacks that the stand-in VideoCastManager sends, each doing nothing by default.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl {

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                       boolean wasLaunched) {
    }

    public void onApplicationDisconnected(int errorCode) {
    }

    public void onDisconnected() {
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onFailed(int resourceId, int statusCode) {
    }

    public void onRemoteMediaPlayerStatusUpdated() {
    }
}
