/*
 * Reports whether an active network is connected, through one shared instance. Each getInstance
 * call replaces its ConnectivityManager with one taken from the caller's Context, so isOnline is
 * reached only through getInstance.
 */
package ir.fendelin.giftgift.Classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a working connection.
 */
public class AppStatus {

    private static AppStatus instance;
    private ConnectivityManager connectivityManager;

    public static AppStatus getInstance(Context context) {
        if (instance == null)
            instance = new AppStatus();
        instance.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return instance;
    }

    public boolean isOnline() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, and this is false.
        return info != null && info.isConnected();
    }
}
