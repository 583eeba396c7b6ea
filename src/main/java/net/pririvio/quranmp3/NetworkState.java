/*
 * Answers connectivity and storage questions through static methods. init must run first, because
 * isAvailable and isWifi use the context it stores; isStorageAvailable needs no context.
 */
package net.pririvio.quranmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The state of the network and of the external storage downloads go to. The network is asked
 * through the application context that {@link #init(Context)} keeps.
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    public static void init(Context ctx) {
        // Only the application context is kept, so the static field keeps no activity alive.
        context = ctx.getApplicationContext();
    }

    /** True while a network connection is up. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True while the connection that is up is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // The network must be connected, not just present, since the active network can exist
        // while it is still connecting.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True while the external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when no network is active, and both callers test for
        // that.
        return cm.getActiveNetworkInfo();
    }
}
