package app.garrania.android

import androidx.lifecycle.ViewModelProvider
import app.garrania.host.AndroidKeyStoreStandIn
import app.garrania.transfer.LocalAccount
import org.robolectric.util.ReflectionHelpers
import app.garrania.transfer.TransportSecurity
import java.util.concurrent.Executors

/** Runs block on a worker thread, as the app runs every blocking store and core call. */
fun <T> onWorker(block: () -> T): T {
    val executor = Executors.newSingleThreadExecutor()
    try {
        return executor.submit(block).get()
    } catch (failure: java.util.concurrent.ExecutionException) {
        throw failure.cause!!
    } finally {
        executor.shutdown()
    }
}

fun imapAccount(id: String, email: String, host: String = "mail.example.test") = LocalAccount(
    id,
    ManualImapSettings(
        "", email, "", host, "993", TransportSecurity.TLS, host, "465", TransportSecurity.TLS,
    ).account(),
)

/**
 * A fresh device for each test: an empty key store, and no view-model factory left over from an
 * earlier test's Application (androidx keeps the first one in a static field).
 */
fun freshDevice() {
    AndroidKeyStoreStandIn.install()
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
}
