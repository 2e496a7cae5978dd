/*
 * Connectivity callback that keeps a reference to the main activity; its lost, available and
 * capability-change handlers have empty bodies, so notifications delivered to it change no state.
 */
package app.web;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import info.acgknow.app.MainActivity;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback
{
    public final MainActivity activity;
    public NetworkWatcher(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onLost(Network network) {
    }

    @Override
    public final void onAvailable(Network network) {
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
    }
}
