// Stands for the native core's compose side of the local store (NATIVE.md §2.5): the one open draft
// per account under a 32-hex revision, drafts kept aside, the outbox of queued messages with their
// undo window, and the Sent copy filings after delivery. Draft JSON:
// {to, cc, bcc, subject, body, html|null, reply_context|null, attachments: []}, with to/cc/bcc as
// compose text ("Ann <a@x>, b@y") or arrays of addresses.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject

object ComposeOperations {
    val table: Map<String, Operation> = mapOf(
        "save_draft" to ::saveDraft,
        "load_draft" to ::loadDraft,
        "shelve_draft" to ::shelveDraft,
        "queue_compose" to ::queueCompose,
        "compose_queue_status" to ::queueStatus,
        "compose_delivery_window" to ::deliveryWindow,
        "compose_outbox_page" to ::outboxPage,
        "compose_outbox" to ::outbox,
        "sent_filings" to ::sentFilings,
    )

    /** The undo window after queueing: system property garrania.host.undo_ms, else 5 s. */
    fun undoWindowMillis(): Long = System.getProperty("garrania.host.undo_ms")?.toLongOrNull() ?: 5_000

    fun ready(entry: OutboxEntry): Boolean = now() - entry.queuedAt >= undoWindowMillis()

    /** The mailboxes of a draft field ("Ann <a@x>" or "b@y"), given as compose text or as an array. */
    fun mailboxes(draft: JSONObject, field: String): List<String> = when (val value = draft.opt(field)) {
        is JSONArray -> List(value.length()) { value.getString(it) }.flatMap(Mime::split)
        is String -> Mime.split(value)
        else -> emptyList()
    }.filter { Mime.addresses(it).isNotEmpty() }

    /** The bare addresses of a draft field. */
    fun addresses(draft: JSONObject, field: String): List<String> = mailboxes(draft, field).flatMap(Mime::addresses)

    private fun saveDraft(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        val draft = command.getJSONObject("draft")
        val current = store.state.drafts.firstOrNull { it.account == account }
        if (current?.revision != command.textOrNull("expected")) refuse(CONFLICT)
        val saved = StoredDraft(account, CoreStore.revision(), draft.toString(), savedAt = now())
        store.state.drafts.removeAll { it.account == account }
        store.state.drafts += saved
        store.save()
        return JSONObject().put("revision", saved.revision).toString()
    }

    private fun loadDraft(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        val current = store.state.drafts.firstOrNull { it.account == account } ?: return "null"
        return JSONObject().put("revision", current.revision).put("draft", JSONObject(current.draft)).toString()
    }

    /** Keeps the open draft aside (Saved drafts); false when there is none. */
    private fun shelveDraft(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        val current = store.state.drafts.firstOrNull { it.account == account } ?: return "false"
        val expected = command.textOrNull("expected")
        if (expected != null && expected != current.revision) refuse(CONFLICT)
        store.state.drafts.remove(current)
        store.state.shelved += StoredDraft(account, current.revision, current.draft, java.util.UUID.randomUUID().toString(), now())
        store.save()
        return "true"
    }

    /** Queues the open draft at [revision] as a new outbox row; the same request again gives the same row. */
    private fun queueCompose(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account"))
        val request = command.text("request")
        if (request.isEmpty() || request.length > 256) refuse(INPUT)
        val queued = store.state.outbox.firstOrNull { it.account == account.id && it.request == request }
        if (queued == null) {
            val revision = command.text("revision")
            val draft = command.getJSONObject("draft")
            val current = store.state.drafts.firstOrNull { it.account == account.id }
            if (current == null || current.revision != revision) refuse(CONFLICT)
            val typed = DraftOperations.typedMailboxes(draft)
            if (typed.isEmpty() || !typed.all(DraftOperations::validMailbox)) refuse(INPUT)
            store.state.drafts.remove(current)
            store.state.outbox += OutboxEntry(
                store.state.nextRow++, account.id, account.provider, request, revision, draft.toString(), account.config, now(),
            )
            store.save()
        }
        val entry = queued ?: store.state.outbox.last()
        return JSONObject().put("row", entry.row).put("request", entry.request).put("account", entry.account).toString()
    }

    private fun entry(store: CoreStore, command: JSONObject): OutboxEntry? {
        val account = command.text("account")
        val row = command.getLong("row")
        val request = command.text("request")
        return store.state.outbox.firstOrNull { it.account == account && it.row == row && it.request == request }
    }

    private fun queueStatus(store: CoreStore, command: JSONObject): String {
        val entry = entry(store, command) ?: return "null"
        return JSONObject().put("account", entry.account).put("provider", entry.provider)
            .put("entry", JSONObject().put("id", entry.row).put("request", entry.request).put("state", entry.state)).toString()
    }

    private fun deliveryWindow(store: CoreStore, command: JSONObject): String {
        val entry = entry(store, command) ?: return "null"
        return JSONObject().put("ready", entry.state != "queued" || ready(entry)).toString()
    }

    /** A page of rows, newest first: all, queued_only (not yet sent) or saved_sent_only (sent). */
    private fun outboxPage(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        val before = command.longOrNull("before")
        val limit = command.optInt("limit", 100).coerceIn(1, 100)
        val queuedOnly = command.optBoolean("queued_only")
        val sentOnly = command.optBoolean("saved_sent_only")
        val rows = store.state.outbox.filter {
            it.account == account && (before == null || it.row < before) &&
                (!queuedOnly || it.state != "sent") && (!sentOnly || it.state == "sent")
        }.sortedByDescending { it.row }
        val page = rows.take(limit)
        return JSONObject().put("account", account).put("rows", JSONArray(page.map { row(store, it) }))
            .put("next", if (rows.size > page.size) page.last().row else JSONObject.NULL).toString()
    }

    /** The rows not yet sent, newest first. */
    private fun outbox(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        return JSONArray(store.state.outbox.filter { it.account == account && it.state != "sent" }
            .sortedByDescending { it.row }.map { row(store, it) }).toString()
    }

    private fun row(store: CoreStore, entry: OutboxEntry): JSONObject {
        val draft = JSONObject(entry.draft)
        val recipients = listOf("to", "cc", "bcc").flatMap { addresses(draft, it) }
        return JSONObject()
            .put("account", entry.account)
            .put("row", entry.row)
            .put("request", entry.request)
            .put("recipient", recipients.firstOrNull().orEmpty() + if (recipients.size > 1) " +${recipients.size - 1}" else "")
            .put("subject", draft.optString("subject"))
            .put("status", entry.state)
            .put("can_return", entry.state == "failed")
            .put("filing", entry.filing?.let { filing(store, entry) } ?: JSONObject.NULL)
    }

    private fun sentFilings(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        val before = command.longOrNull("before")
        val limit = command.optInt("limit", 100).coerceIn(1, 100)
        val rows = store.state.outbox.filter { it.account == account && it.filing != null && (before == null || it.row < before) }
            .sortedByDescending { it.row }.take(limit)
        return JSONArray(rows.map { filing(store, it) }).toString()
    }

    /** Where a sent copy is filed: Gmail's SENT label, or the IMAP account's chosen Sent folder. */
    fun sentFolder(store: CoreStore, entry: OutboxEntry): String =
        if (entry.provider == "gmail") "SENT" else store.state.accounts.firstOrNull { it.id == entry.account }?.roles?.get("sent") ?: "Sent"

    /** A Sent copy filing: state ready (to file) or filed; connection_current while the account's settings are those it was sent with. */
    fun filing(store: CoreStore, entry: OutboxEntry): JSONObject {
        val current = store.state.accounts.firstOrNull { it.id == entry.account }?.config == entry.config
        return JSONObject()
            .put("row", entry.row)
            .put("state", entry.filing)
            .put("folder", sentFolder(store, entry))
            .put("connection_current", current)
            .put("can_recheck", entry.provider == "imap")
            .put("review_reason", JSONObject.NULL)
            .put("review_required", false)
            .put("attempts", entry.filingAttempts)
            .put("retry_after", 0)
            .put("revision", entry.filingRevision)
            .put("can_file", entry.filing == "ready" && current)
    }
}
