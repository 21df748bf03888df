/*
 * Reports the current default network, tagged with its handle. The flag is true only for an
 * internet-capable Wi-Fi link that is not also cellular. observe forwards every default-network
 * change to one callback until the handle it returns is closed.
 */
package app.garrania.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class AndroidAttachmentNetwork(context: Context) : AttachmentNetworkPort {
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * A failing connectivity query is treated the same as having no network.
     */
    override fun current(): AttachmentNetwork? = try {
        val active = manager.activeNetwork ?: return null
        val capabilities = manager.getNetworkCapabilities(active) ?: return null
        AttachmentNetwork(active.networkHandle,
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
    } catch (e: Exception) {
        null
    }
    override fun observe(changed: () -> Unit): AutoCloseable {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = changed()
            override fun onLost(network: Network) = changed()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = changed()
        }
        // The callback fires on availability, on loss, and on any capability change of the default
        // network.
        manager.registerDefaultNetworkCallback(callback)
        // Closing this handle unregisters the callback; until then it stays registered with the
        // system.
        return AutoCloseable { manager.unregisterNetworkCallback(callback) }
    }
}
