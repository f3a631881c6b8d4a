/*
 * Reports whether a mobile or Wi-Fi network is connected or connecting, and checkNetworkOrAlert
 * shows the no-network dialog when neither is.
 */
package app.geo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.api.AlertHelper;

/**
 * Utilities for handling network connection-related tasks.
 */

public class NetworkUtils {

    /**
     * Returns false as soon as the dialog is shown, without waiting for it; the click listener
     * does nothing, so the dialog only informs.
     */
    public static boolean checkNetworkOrAlert(Activity a) {
        if (!isNetworkAvailable(a)) {
            AlertHelper.showNoNetworkDialog(a, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return false;
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null) {
            return false;
        }

        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr == null) {
            return false;
        }

        NetworkInfo mobileNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A network that is still connecting counts as available, and only the mobile and Wi-Fi
        // types are queried, so any other transport reports false.
        boolean mobileAvailable = mobileNetworkInfo != null && mobileNetworkInfo.isConnectedOrConnecting();

        boolean wifiAvailable = wifiNetworkInfo != null && wifiNetworkInfo.isConnectedOrConnecting();
        return mobileAvailable || wifiAvailable;
    }

}
