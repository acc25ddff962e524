package com.elnofen.wallpapers.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part of the network: a phone's active network has a type name, which the analytics
 * tracker's mobile context reads; Robolectric's default one has none.
 */
fun connectWifi(context: Context) {
    val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
            true, NetworkInfo.State.CONNECTED)
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI")
    shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(wifi)
}
