/*
 * Declares the port a workspace recovery flow talks to: startup and review each return an
 * AutoCloseable Owner, and the Owner's calls exchange JSON objects. Six of the seven Owner methods
 * declare ErrnoException, IOException and JSONException for Java callers; settle does not.
 */
package app.garrania.android

import android.system.ErrnoException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

interface WorkspaceRecoveryPort {
    fun startup(): Owner
    fun review(mode: RecoveryMode): Owner
    /**
     * LocalMail sits on the port itself, so it needs no Owner.
     */
    fun localMail(request: String, value: JSONObject): JSONObject
    interface Owner : AutoCloseable {
        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        fun review(copy: String): JSONObject
        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        fun approve(token: Long): JSONObject
        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        fun cancel(token: Long)
        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        fun status(): JSONObject
        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        fun catalog(): JSONObject
        fun settle(request: String): JSONObject
        @Throws(ErrnoException::class, IOException::class, JSONException::class)
        fun terminal(request: String): JSONObject
    }
}
