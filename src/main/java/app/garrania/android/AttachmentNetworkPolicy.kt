/*
 * Gates attachment downloads on a Wi-Fi-only preference. When the preference is set, open requires
 * a current Wi-Fi network, subscribes to changes, and returns a lease. The lease calls cancel at
 * most once when the network differs from the one seen at open. Callers call check on the lease
 * during work and close it to stop observing.
 */
package app.garrania.android

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/** Wi-Fi-only policy for attachment downloads; leases are revoked when the network changes. */
class AttachmentNetworkPolicy(context: Context, name: String = "attachment-downloads",
    private val network: AttachmentNetworkPort = AndroidAttachmentNetwork(context)) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    val wifiOnly: Boolean get() = prefs.getBoolean("wifi-only", false)
    fun configure(value: Boolean) {
        check(prefs.edit().putBoolean("wifi-only", value).commit())
    }
    /**
     * An error while reading the network counts as not allowed.
     */
    fun allowed(): Boolean = !wifiOnly || runCatching { network.current()?.wifi == true }.getOrDefault(false)
    fun open(cancel: () -> Unit): Lease {
        // With the preference off, the lease has no network and never revokes.
        if (!wifiOnly) return Lease(null, null, cancel)
        val initial = network.current()?.takeIf { it.wifi } ?: error("ATTACHMENT-WIFI")
        val lease = Lease(network, initial, cancel)
        try {
            lease.watch = network.observe { lease.changed() }
            // Checking after subscribing catches a change that happened between reading the
            // initial network and starting to observe.
            lease.check()
            return lease
        } catch (error: Exception) { lease.close(); throw error }
    }

    class Lease(private val network: AttachmentNetworkPort?, private val initial: AttachmentNetwork?,
        private val cancel: () -> Unit) : AutoCloseable {
        private val closed = AtomicBoolean(false); private val revoked = AtomicBoolean(false)
        internal var watch: AutoCloseable? = null
        internal fun changed() {
            if (closed.get() || network == null) return
            // A lookup error counts as a change. Networks compare by both id and wifi.
            val changed = runCatching { network?.current() != initial }.getOrDefault(true)
            // compareAndSet makes cancel run once, and any exception it throws is swallowed.
            if (changed && revoked.compareAndSet(false, true)) runCatching(cancel)
        }
        fun check() {
            changed()
            check(!closed.get() && !revoked.get()) { "ATTACHMENT-WIFI" }
        }
        override fun close() {
            if (closed.compareAndSet(false, true)) runCatching { watch?.close() }
        }
    }

    companion object {
        const val WAITING = "Attachment downloads are set to Wi-Fi only. " +
            "Connect to Wi-Fi and retry. Saved files remain available offline."
    }
}
