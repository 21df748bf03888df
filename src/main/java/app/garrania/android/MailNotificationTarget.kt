/*
 * Validates the payload carried by a mail notification intent and turns it into a target whose key
 * is a rebuilt JSON string. fromIntent picks a path by intent action, requires change actions to
 * name the app's own receiver component, then passes the extras to parse. parse checks the
 * combination of options, the size, the field types and the exact set of fields for each provider.
 * Any failed check throws inside runCatching, so both entry points return null instead of
 * throwing.
 */
package app.garrania.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.UUID
import org.json.JSONObject

data class MailNotificationTarget(
    val key: String,
    val reply: Boolean = false,
    val change: String? = null,
    val request: String? = null,
) {
    companion object {
        /**
         * Only the action is compared here; the component check for change actions happens in
         * fromIntent.
         */
        fun isMailIntent(intent: Intent): Boolean =
            intent.action == "app.garrania.android.OPEN_MAIL" ||
                intent.action == "app.garrania.android.CHANGE_MAIL"

        fun fromIntent(context: Context, intent: Intent): MailNotificationTarget? = runCatching {
            when (intent.action) {
                "app.garrania.android.OPEN_MAIL" -> parse(
                    intent.getStringExtra("notification-message-key"),
                    intent.getBooleanExtra("notification-reply", false),
                )
                "app.garrania.android.CHANGE_MAIL" -> {
                    // Change actions are only accepted when aimed at the app's own receiver.
                    require(
                        intent.component == ComponentName(
                            context.packageName,
                            "app.garrania.android.NotificationActions",
                        ),
                    )
                    // The reply flag is left at false on this path, which parse requires whenever
                    // a change is given.
                    parse(
                        intent.getStringExtra("notification-message-key"),
                        change = intent.getStringExtra("notification-change"),
                        request = intent.getStringExtra("notification-request"),
                    )
                }
                else -> null
            }
        }.getOrNull()

        fun parse(
            raw: String?,
            reply: Boolean = false,
            change: String? = null,
            request: String? = null,
        ): MailNotificationTarget? = runCatching {
            // Since && binds tighter than ||, either no change and no request is given, or reply
            // is false and change is archive or mark_read; reply=true with change="archive" fails.
            require(change == null && request == null || !reply && change in setOf("archive", "mark_read"))
            // A change needs a request id in canonical UUID form.
            if (change != null) require(request != null && UUID.fromString(request).toString() == request)
            // The size limit is checked before any JSON parsing.
            require(raw != null && raw.length <= 4096)
            val source = JSONObject(raw)
            // get throws when the field is absent, and a number such as 7 in place of "7" fails
            // the String check.
            fun text(name: String) = source.get(name).let { value ->
                require(value is String)
                value
            }
            val account = text("account")
            require(account.isNotEmpty() && account.length <= 256 && account.none(Char::isISOControl))
            val normalized = JSONObject()
                .put("account", account)
                .put("provider", text("provider"))
            val allowed = when (text("provider")) {
                "imap" -> {
                    val folder = text("folder")
                    require(
                        folder.isNotEmpty() &&
                            folder.length <= 1024 &&
                            folder.none(Char::isISOControl),
                    )
                    normalized.put("folder", folder)
                    for (name in listOf("uid_validity", "uid")) {
                        val value = source.get(name)
                        // The digit-only check on the string form rejects negatives and fractions
                        // such as 3.0.
                        require(value is Number && value.toString().matches(Regex("[0-9]+")))
                        val number = value.toString().toLong()
                        // Accepts 1 through 4294967295; 0 and 4294967296 both fail.
                        require(number in 1..<(1L shl 32))
                        normalized.put(name, number)
                    }
                    setOf("account", "provider", "folder", "uid_validity", "uid")
                }
                "gmail" -> {
                    val id = text("message_id")
                    // One to 256 letters, digits, underscores or hyphens.
                    require(id.matches(Regex("[A-Za-z0-9_-]{1,256}")))
                    normalized.put("message_id", id)
                    setOf("account", "provider", "message_id")
                }
                else -> error("Unsupported notification target")
            }
            // The payload must contain exactly the fields expected for its provider.
            require(source.keys().asSequence().toSet() == allowed)
            // The key is rebuilt from checked values, so whitespace in raw is not carried into it.
            MailNotificationTarget(normalized.toString(), reply, change, request)
        }.getOrNull()
    }
}
