/*
 * Works out whether the device has a connected active network and, on each broadcast it receives,
 * passes the answer to every registered listener through one of two callbacks. onReceive ignores
 * the intent's contents and asks the ConnectivityManager again. Listeners are kept in a HashSet,
 * so one added twice is registered once, and the order of the calls is not defined.
 */
package fm.uthamiyae.sr.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Receives CONNECTIVITY_ACTION broadcasts and tells its listeners whether the device is online.
 */
public class NetworkHelper extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();
        void networkUnavailable();
    }

    private final Set<NetworkStateReceiverListener> mListeners = new HashSet<>();

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline; so does a
        // network that exists but is not yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void addListener(NetworkStateReceiverListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = isOnline(context);
        for (NetworkStateReceiverListener listener : mListeners) {
            if (online) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }
}
