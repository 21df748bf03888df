/*
 * Shows a tappable status row for background mail checks, built from BackgroundSyncPrefs and the
 * counts passed in, with a longer spoken description. It listens to the "background-inbox-v1"
 * preferences only while attached to a window. It refreshes on construction, on attach and on each
 * preference change, and runs the given action on click.
 */
package app.garrania.android

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.widget.Button
import java.text.DateFormat
import java.util.Date

class InboxBackgroundStatus(
    context: Context,
    private val messages: Int,
    private val unread: Int,
    enabled: Boolean,
    action: () -> Unit
) : Button(context), MailDateTimeView {
    private val preferences = context.getSharedPreferences("background-inbox-v1", Context.MODE_PRIVATE)
    /**
     * A callback that arrives off the main thread is posted to the view and skipped if the view
     * has been detached by the time it runs.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        if (Looper.myLooper() == Looper.getMainLooper()) refreshMailDateTime()
        else post { if (isAttachedToWindow) refreshMailDateTime() }
    }
    init {
        tag = "inbox-background-status"
        isAllCaps = false
        isEnabled = enabled
        textSize = 12f
        letterSpacing = 0f
        includeFontPadding = false
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        minLines = 1
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        minimumWidth = 0
        minWidth = 0
        minHeight = DesktopAppearance.dp(context, 48)
        setPadding(
            DesktopAppearance.dp(context, 12), DesktopAppearance.dp(context, 6),
            DesktopAppearance.dp(context, 12), DesktopAppearance.dp(context, 6)
        )
        setTextColor(context.getColor(R.color.flow_muted))
        // Clearing the tint list stops a theme tint from recoloring the ripple background set
        // next.
        backgroundTintList = null
        background = RippleDrawable(
            ColorStateList.valueOf(context.getColor(R.color.flow_selected)),
            DesktopAppearance.surface(context, R.color.flow_background, border = false),
            null
        )
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.flow_next, 0)
        compoundDrawableTintList = ColorStateList.valueOf(context.getColor(R.color.flow_muted))
        compoundDrawablePadding = DesktopAppearance.dp(context, 8)
        setOnClickListener { action() }
        // Filled at construction so the label is present before the view is attached.
        refreshMailDateTime()
    }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Refreshed on attach because changes made while detached were not observed.
        refreshMailDateTime()
    }
    override fun onDetachedFromWindow() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
        super.onDetachedFromWindow()
    }
    override fun refreshMailDateTime() {
        val prefs = BackgroundSyncPrefs(context)
        // Order matters: disabled checks win over any stored status, and a missing attempt time
        // wins over a stale status. Unknown status strings fall back to "Not checked yet".
        val status = when {
            !prefs.enabled -> "Background checks off"
            prefs.lastAttempt <= 0L -> "Not checked yet"
            prefs.lastStatus == "SUCCESS" -> "Background checked"
            prefs.lastStatus == "PARTIAL" -> "Partial background check"
            prefs.lastStatus == "DISABLED" -> "Background checks off"
            prefs.lastStatus == "NEEDS_SETUP" -> "Account setup needed"
            prefs.lastStatus == "TIME_LIMIT" -> "Background check paused"
            prefs.lastStatus == "NOTIFICATIONS_PENDING" -> "Mail alerts pending"
            prefs.lastStatus == "STOPPED" -> "Background check interrupted"
            prefs.lastStatus == "BUSY" -> "Waiting for Mail"
            prefs.lastStatus == "RETRY" -> "Background retry pending"
            else -> "Not checked yet"
        }
        val time = if (prefs.lastAttempt > 0L) MailDateTime.label(context, prefs.lastAttempt) else ""
        // Spaces in the time part become non-breaking spaces, so a time such as "3:05 PM" does not
        // wrap inside the two-line label.
        val date = if (prefs.lastAttempt > 0L) {
            val value = Date(prefs.lastAttempt)
            val datePart = DateFormat
                .getDateInstance(DateFormat.SHORT, context.resources.configuration.locales[0])
                .format(value)
            val timePart = android.text.format.DateFormat.getTimeFormat(context).format(value)
                .replace(' ', '\u00A0')
            "$datePart · $timePart"
        } else ""
        // Blocked notifications change the visible label only when the last status was SUCCESS.
        // The description below reports them for every status.
        val notificationsOff = prefs.enabled && !MailNotifications.allowed(context)
        val statusLabel = when {
            notificationsOff && prefs.lastStatus == "SUCCESS" -> "Android alerts off"
            else -> status
        }
        // With no recorded attempt the date is empty and the label is just the status, for example
        // "Not checked yet".
        val visibleLabel = statusLabel + if (date.isNotEmpty()) " · $date" else ""
        // The description uses status rather than statusLabel. Blocked alerts are therefore
        // reported only by the separate sentence added below.
        val detailed = "$messages messages, $unread unread. Background mail. $status. " +
            if (time.isNotEmpty()) "Last background attempt: $time. ${prefs.lastSynced} accounts updated, ${prefs.lastNeedsSetup} need setup or sign-in, ${prefs.lastFailed} could not be checked. " else ""
        val quota = if (prefs.lastStatus == "TIME_LIMIT") {
            "Time limit reached. Saved mail was kept; a later scheduled check resumes remaining work. "
        } else ""
        val blocked = if (notificationsOff) "Android is blocking notifications. " else ""
        val description = detailed + quota + blocked + "Open background mail settings."
        // Each value is assigned only when it differs, so a preference change that alters nothing
        // does not reset the text or description.
        if (text?.toString() != visibleLabel) text = visibleLabel
        if (contentDescription?.toString() != description) contentDescription = description
    }
}
