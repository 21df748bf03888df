/*
 * Stores background inbox sync settings and the result of the latest run in a private
 * SharedPreferences file. Getters read each key with a fallback default. configure writes the
 * three settings together, checkpoint writes only the cursor, and record replaces the status,
 * counts and cursor and stamps the current wall-clock time in one commit. Every write uses a
 * synchronous commit and throws IllegalStateException if it returns false.
 */
package app.garrania.android

import android.content.Context

import app.garrania.transfer.MailNotificationSettings

class BackgroundSyncPrefs(
    context: Context,
    namespace: String = ""
) {
    /**
     * With namespace "work" the file is "work.background-inbox-v1"; an empty namespace uses the
     * plain name.
     */
    private val prefs = context.getSharedPreferences(
        if (namespace.isEmpty()) "background-inbox-v1" else "$namespace.background-inbox-v1",
        Context.MODE_PRIVATE
    )

    /**
     * True once configure has run, even with sync switched off, so "never set" differs from
     * "disabled".
     */
    val configured: Boolean
        get() = prefs.contains("enabled")

    val enabled: Boolean
        get() = prefs.getBoolean("enabled", false)

    val unmetered: Boolean
        get() = prefs.getBoolean("unmetered", true)

    val defaultAlerts: Boolean
        get() = prefs.getBoolean("default-alerts", false)

    fun defaultNotificationSettings(): MailNotificationSettings =
        if (defaultAlerts) {
            MailNotificationSettings(true, false)
        } else {
            MailNotificationSettings()
        }

    /**
     * A negative stored value reads as 0.
     */
    val cursor: Int
        get() = prefs.getInt("cursor", 0).coerceAtLeast(0)

    val lastStatus: String
        get() = prefs.getString("status", "NEVER") ?: "NEVER"

    val lastAttempt: Long
        get() = prefs.getLong("attempt", 0)

    val lastSynced: Int
        get() = prefs.getInt("synced", 0)

    val lastNeedsSetup: Int
        get() = prefs.getInt("setup", 0)

    val lastFailed: Int
        get() = prefs.getInt("failed", 0)

    /**
     * Omitted arguments default to the currently stored values, so only the named settings change.
     */
    fun configure(
        enabled: Boolean,
        unmetered: Boolean = this.unmetered,
        defaultAlerts: Boolean = this.defaultAlerts
    ) {
        check(
            prefs.edit()
                .putBoolean("enabled", enabled)
                .putBoolean("unmetered", unmetered)
                .putBoolean("default-alerts", defaultAlerts)
                .commit()
        )
    }

    fun checkpoint(nextCursor: Int) {
        require(nextCursor >= 0)
        check(prefs.edit().putInt("cursor", nextCursor).commit())
    }

    /**
     * The cursor written here replaces any value saved earlier by checkpoint.
     */
    fun record(result: BackgroundSyncResult) {
        check(
            prefs.edit()
                .putString("status", result.status.name)
                .putInt("synced", result.synced)
                .putInt("setup", result.needsSetup)
                .putInt("failed", result.failed)
                .putInt("cursor", result.cursor)
                .putLong("attempt", System.currentTimeMillis())
                .commit()
        )
    }
}
