/*
 * Turns a batch of new-mail arrivals for one account into a single notification on that account's
 * own channel, and clears those notifications again. deliver gates the batch: the caller must
 * still be current, settings must allow it, notifications must be permitted, the channel must not
 * be turned off, and the account must be known exactly once. build then makes a redacted
 * notification for the last eligible arrival, with a lock-screen public version and, when the
 * message key matches the account, three actions. NotificationDelivery confirms the post. Sender
 * and subject pass through label first, and every action intent carries its own data URI so each
 * stays a separate PendingIntent.
 */
package app.garrania.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.garrania.transfer.MailNotificationSettings
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Owns per-account mail channels and redacted rich actions. */
object MailNotifications {
    const val ACTION_ALIAS = "app.garrania.android.NotificationActions"
    const val OPEN_MAIL = "app.garrania.android.OPEN_MAIL"
    const val CHANGE_MAIL = "app.garrania.android.CHANGE_MAIL"
    const val TARGET_KEY = "notification-message-key"
    const val REPLY = "notification-reply"
    const val CHANGE = "notification-change"
    const val REQUEST = "notification-request"

    /**
     * Channel ids double as notification tags: cancelAccount cancels this tag with id 1, and
     * clearVisible removes any tag with the "mail-" prefix.
     */
    fun channel(account: String) = "mail-$account"

    fun allowed(context: Context): Boolean {
        // Before API 33 there is no runtime notification permission, so only the app-wide enabled
        // switch decides.
        val runtime = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return runtime && context.getSystemService(NotificationManager::class.java)!!
            .areNotificationsEnabled()
    }

    /**
     * Repeated calls are harmless, because re-creating an existing channel id updates its name and
     * description but keeps any importance the user chose, which deliver then reads.
     */
    fun ensureChannel(context: Context, account: String) {
        // The channel name shows only the first 8 characters of the account id, e.g.
        // "abcdef123456" becomes "Mail account abcdef12".
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(channel(account), "Mail account ${account.take(8)}",
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "New unread inbox mail; account controls are in STRIPS/flow."
            },
        )
    }

    fun cancelAccount(context: Context, account: String) {
        context.getSystemService(NotificationManager::class.java)!!.cancel(channel(account), 1)
    }

    fun clearVisible(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Only tags starting with "mail-" are cancelled, so the app's other notifications stay;
        // untagged ones have a null tag and are skipped.
        manager.activeNotifications
            .filter { it.tag?.startsWith("mail-") == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun eligible(
        settings: MailNotificationSettings,
        arrivals: JSONArray,
        minute: Int,
    ): List<JSONObject> {
        // minute is minutes since midnight; disabled settings or a quiet minute yield an empty
        // list, which deliver reports as suppressed.
        if (!settings.enabled || settings.quietAt(minute)) return emptyList()
        // Only the first 100 arrivals are read, e.g. 150 arrivals gives indices 0 to 99; with
        // focusedOnly, entries lacking "focused": true are dropped.
        return (0 until minOf(arrivals.length(), 100))
            .map { arrivals.getJSONObject(it) }
            .filter { !settings.focusedOnly || it.optBoolean("focused", false) }
    }

    /** Drops control and bidirectional embedding/isolate characters, capped at 200 chars. */
    private fun label(value: String): String = buildString {
        // Truncation runs on the filtered text, so a 250-character value with 40 control
        // characters keeps 210 and is then cut to 200.
        for (character in value) {
            if (!character.isISOControl() && character.code !in 0x202a..0x202e &&
                character.code !in 0x2066..0x2069
            ) {
                append(character)
            }
        }
    }.take(200)

    fun build(
        context: Context,
        account: String,
        settings: MailNotificationSettings,
        arrival: JSONObject,
        count: Int,
        replay: Boolean = false,
        replyTicket: NotificationReplyStore.Ticket? = null,
        replyInputAlias: String = "app.garrania.android.NotificationReplyInput",
    ): android.app.Notification {
        // The target survives only when the account inside its key equals this account; otherwise
        // it is null, no actions are added, and a tap opens the app without target extras.
        val target = MailNotificationTarget.parse(arrival.optJSONObject("key")?.toString())
            ?.takeIf { JSONObject(it.key).getString("account") == account }
        // Shared so the public and private versions open the same content intent; each call
        // returns a fresh builder.
        fun base() = android.app.Notification.Builder(context, channel(account))
            .setSmallIcon(R.drawable.ic_mail_notification).setCategory(android.app.Notification.CATEGORY_EMAIL)
            .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(
                context, 0, openIntent(context, account, target, false),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ))
        // With VISIBILITY_PRIVATE this version replaces the real one on a secure lock screen, so
        // sender and subject never show there.
        val publicVersion = base()
            .setContentTitle("STRIPS/flow")
            .setContentText("New mail is available.")
            .build()
        val builder = base()
            .apply {
                // GROUP_ALERT_SUMMARY mutes the children of a group, and this notification is
                // marked as a child, so replays make no sound.
                if (replay) {
                    setGroup("silent-mail-replay-$account")
                        .setGroupSummary(false)
                        .setGroupAlertBehavior(android.app.Notification.GROUP_ALERT_SUMMARY)
                }
                if (target != null) {
                    // A ticket counts only for this exact message key; a ticket for another
                    // message falls through to the draft action.
                    val redeemableTicket = replyTicket?.takeIf { it.key == target.key }
                    // An issued ticket gives inline reply even if it also has a draft; a ticket
                    // past that stage with text or a draft gives a status screen; anything else
                    // opens a draft in the app.
                    val action = if (redeemableTicket != null && redeemableTicket.stage == "issued") {
                        android.app.Notification.Action.Builder(
                            android.graphics.drawable.Icon.createWithResource(context, R.drawable.ic_mail_notification),
                            "Reply",
                            NotificationReplyInput.pending(context, redeemableTicket.id, replyInputAlias),
                        )
                            .addRemoteInput(NotificationReplyInput.remoteInput())
                            .setAllowGeneratedReplies(false)
                            .setSemanticAction(android.app.Notification.Action.SEMANTIC_ACTION_REPLY)
                            .apply {
                                // From API 31 the device must be unlocked before the action runs.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    setAuthenticationRequired(true)
                                }
                            }
                            .build()
                    } else if (redeemableTicket != null &&
                        (redeemableTicket.text != null || redeemableTicket.hasDraft)
                    ) {
                        // The ticket id in the data keeps this PendingIntent apart from others
                        // built with request code 0, since extras are ignored when PendingIntents
                        // are matched.
                        android.app.Notification.Action.Builder(
                            android.graphics.drawable.Icon.createWithResource(context, R.drawable.ic_mail_notification),
                            "Reply status",
                            PendingIntent.getActivity(
                                context,
                                0,
                                Intent(context, MainActivity::class.java)
                                    .setAction("app.garrania.android.OPEN_SAVED_NOTIFICATION_REPLIES")
                                    .setData(Uri.parse("garrania-notification://reply-status/${redeemableTicket.id}"))
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                            ),
                        ).apply {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                setAuthenticationRequired(true)
                            }
                        }.build()
                    } else {
                        // reply=true changes the hashed data URI, so this intent doesn't overwrite
                        // the content intent despite the shared request code 0 and
                        // FLAG_UPDATE_CURRENT.
                        android.app.Notification.Action.Builder(
                            android.graphics.drawable.Icon.createWithResource(context, R.drawable.ic_mail_notification),
                            "Open reply draft",
                            PendingIntent.getActivity(context, 0, openIntent(context, account, target, true),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
                        ).apply {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                setAuthenticationRequired(true)
                            }
                        }.build()
                    }
                    addAction(action)

                    // Each change gets a fresh random request id, and changeIntent appends the
                    // change name to the data path so Archive and Mark read stay separate
                    // PendingIntents.
                    listOf(
                        "archive" to "Archive",
                        "mark_read" to "Mark read",
                    ).forEach { (change, description) ->
                        val intent = changeIntent(context, account, target, change, UUID.randomUUID().toString())
                        addAction(android.app.Notification.Action.Builder(
                            android.graphics.drawable.Icon.createWithResource(context, R.drawable.ic_mail_notification),
                            description,
                            PendingIntent.getActivity(context, 0, intent,
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
                            ).build())
                    }
                }
            }
        // Blank or fully stripped values fall back to fixed text, e.g. a sender made only of
        // control characters shows as "New mail".
        val safeSender = label(arrival.optString("sender")).ifBlank { "New mail" }
        val safeSubject = label(arrival.optString("subject")).ifBlank { "(No subject)" }
        // With previews off no style is set, and title and text reuse the generic wording of the
        // public version.
        if (settings.previews) builder.setStyle(
            android.app.Notification.BigTextStyle().bigText(safeSubject),
        )
        // setNumber receives the eligible count, and replays alert only the first time this
        // notification is posted.
        return builder
            .setContentTitle(if (settings.previews) safeSender else "STRIPS/flow")
            .setContentText(if (settings.previews) safeSubject else "New mail is available.")
            .setNumber(count)
            .setOnlyAlertOnce(replay)
            .setVisibility(android.app.Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .build()
    }

    /**
     * The data URI is the hex SHA-256 (64 characters) of account, key and reply flag joined by
     * newlines, so intents for different messages or reply modes compare unequal while the key
     * stays out of the URI; with no target the key part is empty.
     */
    internal fun openIntent(
        context: Context,
        account: String,
        target: MailNotificationTarget?,
        reply: Boolean,
    ) = Intent(context, MainActivity::class.java).setAction(OPEN_MAIL).setData(
        Uri.parse("garrania-notification://mail/${MessageDigest.getInstance("SHA-256")
            .digest("$account\n${target?.key.orEmpty()}\n$reply".toByteArray())
            .joinToString("") { "%02x".format(it) }}"),
    )
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .apply {
            // Extras are set only with a target, so a null target yields a plain open intent.
            if (target != null) {
                putExtra(TARGET_KEY, target.key); putExtra(REPLY, reply)
            }
        }

    internal fun changeIntent(
        context: Context,
        account: String,
        target: MailNotificationTarget,
        change: String,
        request: String,
    ): Intent {
        // A failed re-parse throws IllegalStateException and an account mismatch throws
        // IllegalArgumentException; deliver catches both and returns a deferred result.
        val safe = MailNotificationTarget.parse(target.key, change = change, request = request)
            ?: error("Invalid notification action")
        require(JSONObject(safe.key).getString("account") == account)
        // The component override sends this intent to ACTION_ALIAS instead of MainActivity; the
        // data is the hashed open URI plus the change as a path segment, e.g. mail/<hash>/archive.
        return openIntent(context, account, safe, false)
            .setAction(CHANGE_MAIL)
            .setComponent(android.content.ComponentName(context.packageName, ACTION_ALIAS))
            .setData(openIntent(context, account, safe, false).data!!.buildUpon()
                .appendPath(change).build())
            .putExtra(CHANGE, change).putExtra(REQUEST, request)
    }

    /**
     * Returns the eligible count when confirmed and 0 when suppressed or deferred.
     */
    fun post(
        context: Context,
        account: String,
        settings: MailNotificationSettings,
        arrivals: JSONArray,
        replay: Boolean = false,
        replyVault: AccountVault = AccountVault(context),
        replyStore: NotificationReplyStore = NotificationReplyStore(context),
        replyInputAlias: String = "app.garrania.android.NotificationReplyInput",
    ): Int = deliver(context, account, settings, arrivals, replay, replyVault, replyStore, replyInputAlias).count

    /**
     * current is checked before any work, again inside withCurrentAccount, and is also passed to
     * confirm; false at any of these points gives DEFERRED.
     */
    fun deliver(
        context: Context,
        account: String,
        settings: MailNotificationSettings,
        arrivals: JSONArray,
        replay: Boolean = false,
        replyVault: AccountVault = AccountVault(context),
        replyStore: NotificationReplyStore = NotificationReplyStore(context),
        replyInputAlias: String = "app.garrania.android.NotificationReplyInput",
        current: () -> Boolean = { true },
        deliveryPort: NotificationDeliveryPort? = null,
    ): MailPostResult {
        fun suppressed(): MailPostResult = MailPostResult(MailPostStatus.SUPPRESSED)

        fun deferred(): MailPostResult = MailPostResult(MailPostStatus.DEFERRED)

        if (!current()) return deferred()
        val now = java.time.LocalTime.now()
        // Minute of day in local time, e.g. 13:05 gives 785.
        val eligible = eligible(settings, arrivals, now.hour * 60 + now.minute)
        if (eligible.isEmpty() || !allowed(context)) {
            return suppressed()
        }
        return try {
            ensureChannel(context, account)
            val manager = context.getSystemService(NotificationManager::class.java)!!
            val existing = manager.getNotificationChannel(channel(account))
            // A channel the user turned off has importance NONE, so the result is suppressed; this
            // return leaves deliver itself, not only the try block.
            if (existing != null && existing.importance == NotificationManager.IMPORTANCE_NONE) {
                return suppressed()
            }
            // singleOrNull gives null for zero or duplicate matches, so an unknown or ambiguous
            // account defers.
            val localAccount = replyVault.load().accounts.singleOrNull { it.id == account } ?: return deferred()
            replyVault.withCurrentAccount(localAccount) { actual ->
                if (!current()) return@withCurrentAccount deferred()
                // Only the newest eligible arrival, the last in the list, is shown; the others
                // only add to setNumber.
                val latest = eligible.last()
                val target = MailNotificationTarget.parse(latest.optJSONObject("key")?.toString())
                val redeemableTicket = target?.let {
                    try {
                        // A ticket with a draft or past the issued stage is always kept, and a
                        // fresh issued one only if reusable; if issuing throws, there is no ticket
                        // and build falls back to the draft action.
                        replyStore.issueForNotification(actual, it.key)
                            .takeIf { ticket ->
                                ticket.hasDraft || ticket.stage != "issued" || replyStore.reusableFor(actual, ticket)
                            }
                    } catch (e: Exception) {
                        null
                    }
                }
                val notification = build(
                    context,
                    account,
                    settings,
                    latest,
                    eligible.size,
                    replay,
                    redeemableTicket,
                    replyInputAlias,
                )
                val deliveryId = UUID.randomUUID().toString()
                // Copies the built notification and adds a fresh random delivery id to its extras
                // before it is handed to confirm.
                val marker = android.app.Notification.Builder.recoverBuilder(context, notification)
                    .addExtras(Bundle().apply {
                        putString("app.garrania.android.notification-delivery-receipt", deliveryId)
                    })
                    .build()
                val port = deliveryPort ?: AndroidNotificationDeliveryPort(manager)
                // Without confirmation the result is deferred and no tickets are retired.
                if (!NotificationDelivery.confirm(context, port, channel(account), marker, current)) {
                    return@withCurrentAccount deferred()
                }
                // Retiring runs only after a confirmed post and spares the ticket this
                // notification uses; its failure is ignored, so the result stays CONFIRMED.
                runCatching { replyStore.retireUnused(actual.id, redeemableTicket?.id) }
                MailPostResult(MailPostStatus.CONFIRMED, eligible.size)
            }
        } catch (e: Exception) {
            // Every failure defers; an interrupt is re-flagged on the thread so callers can still
            // see it.
            if (e is InterruptedException) {
                Thread.currentThread().interrupt()
            }
            deferred()
        }
    }
}
