/*
 * Keeps the visible workspace destination and the destination Settings was opened from. The
 * callback fires only when the destination actually changes. Open records the origin on entering
 * Settings, leaveSettings returns to it, and save and restore carry both through a Bundle.
 */
package app.garrania.android

import android.os.Bundle

/** Tracks the visible workspace destination and where Settings returns to. */
class WorkspaceNavigation(
    private val onDestinationChanged: () -> Unit = {},
) {
    var destination = WorkspaceDestination.MAIL
        private set
    private var settingsOrigin = WorkspaceDestination.MAIL

    private fun setDestination(value: WorkspaceDestination) {
        // Reopening the visible destination is a no-op and does not fire the callback.
        if (destination == value) return
        destination = value
        onDestinationChanged()
    }

    // True for every destination except CALENDAR and SETTINGS.
    val mail: Boolean
        get() = destination in setOf(
            WorkspaceDestination.MAIL,
            WorkspaceDestination.SEARCH,
            WorkspaceDestination.TOOLS,
            WorkspaceDestination.OUTBOX,
            WorkspaceDestination.SAVED_SENT,
        )

    fun open(next: WorkspaceDestination) {
        // Opening Settings while already there keeps the earlier origin, so the origin is never
        // SETTINGS.
        if (next == WorkspaceDestination.SETTINGS && destination != next) {
            settingsOrigin = destination
        }
        setDestination(next)
    }

    fun settingsOriginLabel(): String = when (settingsOrigin) {
        WorkspaceDestination.MAIL -> "inbox"
        WorkspaceDestination.SEARCH -> "search"
        WorkspaceDestination.TOOLS -> "mail tools"
        WorkspaceDestination.OUTBOX -> "outbox"
        WorkspaceDestination.SAVED_SENT -> "sent messages on this device"
        WorkspaceDestination.CALENDAR -> "calendar"
        // The origin is never SETTINGS, but the when must cover every entry.
        WorkspaceDestination.SETTINGS -> "inbox"
    }

    fun leaveSettings() {
        setDestination(settingsOrigin)
    }

    fun save(out: Bundle) {
        out.putString("workspaceDestination", destination.name)
        out.putString("workspaceSettingsOrigin", settingsOrigin.name)
    }

    // Unknown or missing names give null instead of throwing as valueOf would.
    private fun Bundle?.destination(key: String): WorkspaceDestination? =
        this?.getString(key)?.let { name ->
            WorkspaceDestination.entries.firstOrNull { it.name == name }
        }

    fun restore(saved: Bundle?) {
        setDestination(
            saved.destination("workspaceDestination")
                ?: when {
                    saved?.getBoolean("showOutbox") == true -> WorkspaceDestination.OUTBOX
                    saved?.getBoolean("showCalendar") == true -> WorkspaceDestination.CALENDAR
                    saved?.getBoolean("showMail", true) == false ->
                        WorkspaceDestination.SETTINGS
                    saved?.getBoolean("showSearch") == true -> WorkspaceDestination.SEARCH
                    saved?.getBoolean("mailToolsExpanded") == true ->
                        WorkspaceDestination.TOOLS
                    else -> WorkspaceDestination.MAIL
                },
        )
        // A stored SETTINGS origin, or none, falls back to MAIL.
        settingsOrigin = saved.destination("workspaceSettingsOrigin")
            ?.takeUnless { it == WorkspaceDestination.SETTINGS }
            ?: WorkspaceDestination.MAIL
    }
}
