/*
 * Every check asks ConnectivityManager afresh through the static context, which must be set before
 * the first call, or activeNetwork throws NullPointerException. A null active network, as when
 * there is none, answers false everywhere.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, for the parts that have no context of their own. AudioApplication hands
 * it the application context once.
 */
public final class NetworkStatus
{
    static Context context;

    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager manager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    static boolean isConnected()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    static boolean isMobile()
    {
        NetworkInfo network = activeNetwork();
        // Only the type is checked, so a mobile network that is not connected still counts.
        return network != null && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Nothing limits downloads to a kind of network, so a connection is enough.
     */
    static boolean canDownload()
    {
        return isConnected();
    }
}
