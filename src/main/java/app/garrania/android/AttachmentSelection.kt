/*
 * Stores a pending attachment selection (UUID id, account, optional revision, creation time) in an
 * instance-state Bundle and reads it back. save writes only when valid(). restore rebuilds the
 * object and checks it again, returning null for a missing, malformed or stale entry.
 */
package app.garrania.android

import android.os.Bundle
import android.os.SystemClock
import java.util.UUID

data class AttachmentSelection(
    val id: String,
    val account: String,
    val revision: String?,
    val created: Long,
) {
    fun valid(now: Long = SystemClock.elapsedRealtime()): Boolean {
        if (!canonical(id) || !canonical(account)) return false
        if (revision != null && !revision.matches(Regex("[0-9a-f]{32}"))) return false
        // created is an elapsedRealtime stamp that must be at most 5 minutes old: with created
        // 1000 and now 301001, the gap is 300001 > 300000, so it is invalid.
        if (created < 0 || now < created || now - created > 5 * 60_000L) return false
        return true
    }

    fun save(state: Bundle) {
        if (!valid()) return
        state.putString("attachmentSelectionId", id)
        state.putString("attachmentSelectionAccount", account)
        state.putString("attachmentSelectionRevision", revision)
        state.putLong("attachmentSelectionCreated", created)
    }

    companion object {
        /**
         * Requires the lowercase hyphenated form that UUID.toString produces, so an uppercase id
         * fails.
         */
        private fun canonical(value: String): Boolean =
            runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

        fun restore(state: Bundle?): AttachmentSelection? {
            return runCatching {
                if (state == null) return null
                val id = state.getString("attachmentSelectionId") ?: return null
                val account = state.getString("attachmentSelectionAccount") ?: return null
                val revision = state.getString("attachmentSelectionRevision")
                // A missing value reads as -1, which valid() rejects.
                val created = state.getLong("attachmentSelectionCreated", -1L)
                AttachmentSelection(id, account, revision, created).takeIf { it.valid() }
            }.getOrNull()
        }
    }
}
