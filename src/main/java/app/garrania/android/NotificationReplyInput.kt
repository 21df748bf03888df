/*
 * Builds and checks the intents that carry notification replies and the intents that open an
 * unsent edit. The builders put a canonical UUID into an extra or into a fixed URI, and editTicket
 * and parse undo that only when every field matches exactly. Any failed check inside runCatching
 * gives null rather than an exception. remoteInput supplies the single free-form text key that
 * parse later expects as the only result.
 */
package app.garrania.android

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.UUID

object NotificationReplyInput {
    const val ACTION = "app.garrania.android.CAPTURE_NOTIFICATION_REPLY"
    const val OPEN_EDIT = "app.garrania.android.OPEN_UNSENT_NOTIFICATION_EDIT"
    const val OPEN_SAVED = "app.garrania.android.OPEN_SAVED_NOTIFICATION_REPLIES"
    const val ALIAS = "app.garrania.android.NotificationReplyInput"
    const val TEXT = "reply-body"

    /**
     * The id must already be a canonical UUID, because uuid throws on any other form.
     */
    fun editIntent(
        context: Context,
        id: String,
        component: Class<out NotificationReplyCaptureActivity> = NotificationReplyCaptureActivity::class.java,
    ): Intent =
        Intent(context, component).setAction(OPEN_EDIT).putExtra("edit-ticket", uuid(id))

    fun editTicket(
        context: Context,
        intent: Intent,
        component: Class<out NotificationReplyCaptureActivity>,
    ): String? = runCatching {
        // Any extra routing field, such as data, type, selector or clip data, makes the intent
        // invalid.
        require(
            intent.action == OPEN_EDIT && intent.component == ComponentName(context, component) &&
                intent.data == null && intent.type == null && intent.selector == null &&
                intent.clipData == null,
        )
        val extras = intent.extras
        // The extras must hold exactly the one ticket key, so a missing bundle or any additional
        // key is rejected.
        require(extras?.keySet() == setOf("edit-ticket"))
        val ticket = intent.getStringExtra("edit-ticket") ?: error("Missing edit")
        uuid(ticket)
    }.getOrNull()

    /**
     * Only canonical lowercase UUID text survives this round trip, so "ABC…" in upper case, which
     * parses, still fails the equality check and throws.
     */
    private fun uuid(raw: String): String = UUID.fromString(raw).toString().also { require(it == raw) }

    /**
     * The UUID sits in the data URI, which separates pending intents that differ only by ticket.
     */
    fun intent(context: Context, id: String, alias: String = ALIAS): Intent =
        Intent(ACTION)
            .setComponent(ComponentName(context.packageName, alias))
            .setData(Uri.parse("garrania-notification://reply/${uuid(id)}"))

    /**
     * The flag is mutable so the system can add RemoteInput results, and FLAG_UPDATE_CURRENT
     * refreshes the extras of a matching pending intent.
     */
    fun pending(context: Context, id: String, alias: String = ALIAS): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            intent(context, id, alias),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )

    fun remoteInput(): RemoteInput =
        RemoteInput.Builder(TEXT).setLabel("Reply").setAllowFreeFormInput(true).build()

    fun parse(context: Context, intent: Intent, alias: String = ALIAS): Input? = runCatching {
        // The component is built from the package name and alias, so a reply sent to a different
        // class does not match.
        require(intent.action == ACTION && intent.component == ComponentName(context.packageName, alias))
        val data = intent.data
        val id = uuid(data?.lastPathSegment ?: error("Missing reply ticket"))
        // The full URI is compared again so that extra path segments, a query or another scheme
        // are rejected, even when the last segment holds a valid id.
        require(
            intent.data.toString() == "garrania-notification://reply/$id" &&
                intent.selector == null && intent.type == null,
        )
        val results = RemoteInput.getResultsFromIntent(intent) ?: error("Missing reply input")
        require(results.keySet() == setOf(TEXT))
        // Null or an empty map both pass, so any data-typed result for the key fails.
        require(
            RemoteInput.getDataResultsFromIntent(intent, TEXT)?.isEmpty() != false,
        )
        val clip = intent.clipData
        if (clip != null) {
            // Only plain text results are accepted; data-typed results are rejected.
            require(clip.itemCount == 1 && clip.getItemAt(0).uri == null)
            val clipIntent = clip.getItemAt(0).intent ?: error("Invalid reply results")
            val clipResults = clipIntent.extras
            require(
                clipResults?.keySet()?.none { it.startsWith("android.remoteinput.dataTypeResultsData") }
                    ?: true,
            )
        }
        val text = results.get(TEXT)
        // A missing value, or a non-text value, fails here and gives null.
        require(text is CharSequence)
        Input(id, text.toString())
    }.getOrNull()

    /**
     * Returns an intent that holds only the component, with no action, data or extras.
     */
    fun sanitized(context: Context, alias: String = ALIAS): Intent =
        Intent().setComponent(ComponentName(context.packageName, alias))

    class Input(val id: String, val text: String)
}
