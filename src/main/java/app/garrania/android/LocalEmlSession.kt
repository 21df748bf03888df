/*
 * Both fields start null and nothing shown clears them; a Request pairs a Uri with an optional
 * MailOptionsOrigin.
 */
package app.garrania.android

import android.net.Uri
import androidx.lifecycle.ViewModel

/** Retains the transient, ViewModel-scoped local EML request. */
class LocalEmlSession : ViewModel() {
    var request: Request? = null
    /**
     * Null when no picker origin is pending.
     */
    var pendingPickerOrigin: MailOptionsOrigin? = null

    class MailOptionsOrigin(
        val account: String?,
        val readerKey: String?,
    )

    class Request(
        val uri: Uri,
        val pickerOrigin: MailOptionsOrigin?
    )
}
