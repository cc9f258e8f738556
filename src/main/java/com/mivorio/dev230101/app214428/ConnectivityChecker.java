package com.mivorio.dev230101.app214428;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps what the last connectivity broadcast said. It is declared in the manifest for
 * android.net.conn.CONNECTIVITY_CHANGE; until a broadcast arrives the network counts as available.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    private static volatile boolean available = true;

    static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
