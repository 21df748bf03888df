package app.garrania.android

import app.garrania.transfer.LocalAccount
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
