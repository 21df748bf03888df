/*
 * Decodes JSON replies for each step of the recovery mail browser into RecoveryMailView values:
 * the account list, the saved-draft list and a single draft, the folder list, a page of message
 * headers, and one message. Every public decoder first passes the reply through data, which checks
 * the reply's local_only flag and provider_work state before returning its inner data object.
 * Later steps take the account, folder or row that an earlier decode produced, and require the
 * reply to echo them back. Any mismatch, oversized list, unknown state string or duplicate
 * identifier throws IllegalStateException.
 */
package app.garrania.android

import org.json.JSONObject

/// Pure decoders for the recovery mail sub-flow payloads.
///
/// The decoders fail closed: every field is read with an explicit type and
/// must be present, list sizes are capped, and identifiers that must be unique
/// within a result are enforced unique.
object RecoveryMail {

    // -- Parsing (pure) -------------------------------------------------

    private fun data(reply: JSONObject): JSONObject {
        // Both conditions must hold. A reply that is not local_only, or whose provider_work is
        // anything other than reauthorization_required, is rejected before any payload field is
        // read.
        if (!reply.getBoolean("local_only") ||
            reply.getString("provider_work") != "reauthorization_required"
        ) {
            throw IllegalStateException("Check failed.")
        }
        return reply.getJSONObject("data")
    }

    /**
     * The drafts flag picks the reported stage and also forces supported to true, so saved-draft
     * browsing offers accounts whose cached browser is unavailable.
     */
    fun accounts(reply: JSONObject, drafts: Boolean = false): RecoveryMailView {
        val data = data(reply)
        val rows = data.getJSONArray("accounts")
        // At most 64 accounts are allowed. A 65-entry array is rejected rather than cut short.
        if (rows.length() > 64) {
            throw IllegalStateException("Check failed.")
        }
        val accounts = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            val browser = row.getString("cached_browser")
            // Only the two known browser values pass. Any other value is rejected even when drafts
            // is true, where it would not change supported.
            if (browser !in setOf("imap", "unavailable")) {
                throw IllegalStateException("Check failed.")
            }
            RecoveryMailAccount(
                row.getString("id"),
                row.getString("email"),
                drafts || browser == "imap",
            )
        }
        // Duplicate ids reject the whole reply. For example, ids a, b, a give 2 distinct ids
        // against 3 rows.
        if (accounts.map { it.id }.distinct().size != accounts.size) {
            throw IllegalStateException("Check failed.")
        }
        // The truncated flag is taken from the reply; it is not set by the 64-row cap.
        return RecoveryMailView(
            stage = if (drafts) RecoveryMailStage.DRAFT_ACCOUNTS else RecoveryMailStage.ACCOUNTS,
            accounts = accounts,
            truncated = data.getBoolean("truncated"),
        )
    }

    /// Saved-draft list: an optional id and a subject per row.
    fun drafts(reply: JSONObject, account: RecoveryMailAccount): RecoveryMailView {
        val data = data(reply)
        // The reply must be for the account the caller selected.
        if (data.getString("account") != account.id) {
            throw IllegalStateException("Check failed.")
        }
        val rows = data.getJSONArray("drafts")
        if (rows.length() > 102) {
            throw IllegalStateException("Check failed.")
        }
        val drafts = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            RecoveredDraftRow(
                id = if (row.isNull("id")) null else row.getString("id"),
                subject = row.getString("subject"),
            )
        }
        // distinctBy treats null as a key like any other, so at most one row may lack an id. Two
        // null-id rows collapse to one distinct entry and the list is rejected.
        if (drafts.distinctBy { it.id }.size != drafts.size) {
            throw IllegalStateException("Check failed.")
        }
        return RecoveryMailView(
            stage = RecoveryMailStage.DRAFTS,
            account = account,
            drafts = drafts,
        )
    }

    /// One saved draft. The reply must echo the account and the selected
    /// row's id; a missing `draft` object yields no preview.
    fun draft(reply: JSONObject, account: RecoveryMailAccount, row: RecoveredDraftRow): RecoveryMailView {
        val data = data(reply)
        // The id key must be present even when its value is null. The isNull check below is also
        // true for an absent key, so has is what stops a missing id from passing as a null one.
        if (data.getString("account") != account.id || !data.has("id")) {
            throw IllegalStateException("Check failed.")
        }
        // A row without an id needs a null id in the reply, and a row with an id needs the same
        // string. For example, row id d7 with reply id d7 passes, but reply id null fails.
        if (if (row.id == null) !data.isNull("id") else data.getString("id") != row.id) {
            throw IllegalStateException("Check failed.")
        }
        // optJSONObject yields null when draft is absent or not an object, which gives a view with
        // no preview. When it is present, every field inside it is required.
        val preview = data.optJSONObject("draft")?.let { body ->
            RecoveredDraftPreview(
                to = body.addressList("to"),
                cc = body.addressList("cc"),
                bcc = body.addressList("bcc"),
                subject = body.getString("subject"),
                body = body.getString("body"),
                truncated = body.getBoolean("truncated"),
            )
        }
        return RecoveryMailView(
            stage = RecoveryMailStage.DRAFT,
            account = account,
            draft = preview,
        )
    }

    /**
     * Reads a required array of strings. Address lists get no size cap and no duplicate check.
     */
    private fun JSONObject.addressList(name: String): List<String> {
        val rows = getJSONArray(name)
        return (0 until rows.length()).map { rows.getString(it) }
    }

    fun folders(reply: JSONObject, account: RecoveryMailAccount): RecoveryMailView {
        val data = data(reply)
        if (data.getString("account") != account.id) {
            throw IllegalStateException("Check failed.")
        }
        val rows = data.getJSONArray("folders")
        // At most 256 folders are allowed, and names must be unique. The selectable flag is
        // carried through per folder.
        if (rows.length() > 256) {
            throw IllegalStateException("Check failed.")
        }
        val folders = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            RecoveryMailFolder(row.getString("name"), row.getBoolean("selectable"))
        }
        if (folders.map { it.name }.distinct().size != folders.size) {
            throw IllegalStateException("Check failed.")
        }
        return RecoveryMailView(
            stage = RecoveryMailStage.FOLDERS,
            account = account,
            folders = folders,
            inventoryKnown = data.getBoolean("inventory_known"),
            truncated = data.getBoolean("truncated"),
        )
    }

    fun page(reply: JSONObject, account: RecoveryMailAccount, folder: String): RecoveryMailView {
        val data = data(reply)
        if (data.getString("account") != account.id || data.getString("folder") != folder) {
            throw IllegalStateException("Check failed.")
        }
        val page = data.getJSONObject("page")
        val rows = page.getJSONArray("headers")
        // At most 50 headers are allowed per page.
        if (rows.length() > 50) {
            throw IllegalStateException("Check failed.")
        }
        val messages = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            val key = row.getJSONObject("key")
            // Each key must name this account, the IMAP provider and this folder.
            if (key.getString("account") != account.id ||
                key.getString("provider") != "imap" ||
                key.getString("folder") != folder
            ) {
                throw IllegalStateException("Check failed.")
            }
            RecoveryMailRow(
                // The key's JSON text serves as the row's identity.
                key = key.toString(),
                subject = row.getString("subject"),
                from = row.getString("from"),
            )
        }
        // The identity is the serialized key, so duplicates are found by exact text equality.
        if (messages.map { it.key }.distinct().size != messages.size) {
            throw IllegalStateException("Check failed.")
        }
        // isNull is true for both an explicit null and an absent next, and either case ends paging
        // with next = null. Otherwise the cursor object is kept as JSON text.
        return RecoveryMailView(
            stage = RecoveryMailStage.MESSAGES,
            account = account,
            folder = folder,
            rows = messages,
            next = if (page.isNull("next")) null else page.getJSONObject("next").toString(),
        )
    }

    fun message(
        reply: JSONObject,
        account: RecoveryMailAccount,
        folder: String,
        row: RecoveryMailRow,
    ): RecoveryMailView {
        val data = data(reply)
        // The reply's key is compared as serialized text, so it must serialize to exactly the
        // string stored in row.key.
        if (data.getString("account") != account.id ||
            data.getString("folder") != folder ||
            data.getJSONObject("key").toString() != row.key
        ) {
            throw IllegalStateException("Check failed.")
        }
        // An unavailable message returns early, before subject, body or attachments are read. That
        // view carries only the selection and unavailable = true.
        when (data.getString("state")) {
            "unavailable" -> return RecoveryMailView(
                stage = RecoveryMailStage.MESSAGE,
                account = account,
                folder = folder,
                selected = row,
                unavailable = true,
            )
            "available" -> Unit
            else -> throw IllegalStateException("Check failed.")
        }
        // Subject and sender must match the selected row.
        if (data.getString("subject") != row.subject || data.getString("from") != row.from) {
            throw IllegalStateException("Check failed.")
        }
        // A cached body must be a string. An unavailable body must be null or absent, and it
        // becomes a null body rather than an empty one.
        val body = when (data.getString("body_state")) {
            "cached" -> data.getString("body")
            "unavailable" -> {
                if (!data.isNull("body")) {
                    throw IllegalStateException("Check failed.")
                }
                null
            }
            else -> throw IllegalStateException("Check failed.")
        }
        val rows = data.getJSONArray("attachments")
        // At most 512 attachment entries are allowed.
        if (rows.length() > 512) {
            throw IllegalStateException("Check failed.")
        }
        val attachments = (0 until rows.length()).map { index ->
            val metadata = rows.getJSONObject(index)
            // availability maps to the cached flag: cached gives true and unavailable gives false.
            // Any other value rejects the reply.
            when (metadata.getString("availability")) {
                "cached" ->
                    RecoveryMailAttachment(metadata.getString("name"), metadata.getString("media_type"), true)
                "unavailable" ->
                    RecoveryMailAttachment(metadata.getString("name"), metadata.getString("media_type"), false)
                else -> throw IllegalStateException("Check failed.")
            }
        }
        // The body is capped at 65536 characters. A 70000-character body keeps its first 65536
        // characters and sets bodyTruncated to true. A body of exactly 65536 characters, or a null
        // body, leaves bodyTruncated false.
        return RecoveryMailView(
            stage = RecoveryMailStage.MESSAGE,
            account = account,
            folder = folder,
            selected = row,
            body = body?.take(65536),
            bodyTruncated = (body?.length ?: 0) > 65536,
            attachments = attachments,
            attachmentInventoryKnown = data.getBoolean("attachment_inventory_known"),
        )
    }
}
