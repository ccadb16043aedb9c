/*
 * Listens for a network becoming available. While ResourceLoader.aesKeyReady is still false, it
 * passes the stored context to ResourceLoader's onNetworkAvailable; once the flag is true,
 * callbacks do nothing.
 */
package com.zalvaro.laboratory.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {

    private final Context context;

    public NetworkMonitor(Context context) {
        this.context = context;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        if (!ResourceLoader.aesKeyReady) {
            ResourceLoader.INSTANCE.onNetworkAvailable(context);
        }
    }

}
