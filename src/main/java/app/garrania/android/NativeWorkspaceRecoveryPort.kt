/*
 * Opens native recovery handles from the database keys and wraps each one in an Owner that
 * forwards calls to it. Startup opens a settlement handle with no mode. review opens either an
 * existing or a missing-primary recovery and records the mode, so approval picks the matching
 * native call. localMail opens a recovered workspace for a single cached-mail read and closes it
 * afterwards.
 */
package app.garrania.android

import android.system.ErrnoException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class NativeWorkspaceRecoveryPort(private val keys: MailDatabaseKey) : WorkspaceRecoveryPort {
    /**
     * Startup handles carry no mode, so calling approve on them throws "ANDROID-CORE-RECOVERY".
     */
    override fun startup(): WorkspaceRecoveryPort.Owner =
        Owned(NativeMailCore.openRecoverySettlement(keys), null)


    override fun review(mode: RecoveryMode): WorkspaceRecoveryPort.Owner =
        Owned(
            when (mode) {
                RecoveryMode.EXISTING -> NativeMailCore.openRecovery(keys)
                RecoveryMode.MISSING -> NativeMailCore.openMissingPrimaryRecovery(keys)
            },
            mode
        )


    override fun localMail(request: String, value: JSONObject): JSONObject =
        NativeMailCore.openRecoveredWorkspace(keys, request).use { it.cachedMail(value) }

    /**
     * Holds one native handle, and close releases it.
     */
    private class Owned(
        private val native: NativeMailCore.Recovery,
        private val mode: RecoveryMode?
    ) : WorkspaceRecoveryPort.Owner {
        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        override fun status(): JSONObject = native.status()

        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        override fun catalog(): JSONObject = native.catalog()

        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        override fun review(copy: String): JSONObject = native.review(copy)

        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        override fun cancel(token: Long) {
            native.cancelReview(token)
        }

        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        override fun approve(token: Long): JSONObject =
            when (mode ?: error("ANDROID-CORE-RECOVERY")) {
                RecoveryMode.EXISTING -> native.approve(token)
                RecoveryMode.MISSING -> native.approveMissingPrimary(token)
            }

        override fun settle(request: String): JSONObject = native.settle(request)

        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        override fun terminal(request: String): JSONObject = native.terminal(request)

        override fun close() = native.close()
    }

}
