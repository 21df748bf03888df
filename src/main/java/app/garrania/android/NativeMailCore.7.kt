package app.garrania.android

import android.os.Looper
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object NativeMailCore {
    // Builds JSON commands for the native mail core and passes them to the native layer.
    class Session : AutoCloseable, SearchIndexPort {
        /**
         * Volatile so worker threads calling the native entry points see the latest value written
         * by any thread.
         */
        @Volatile private var handle: Long = 0L

        fun prepareReply(key: JSONObject, replyAll: Boolean, identities: List<String>): JSONObject = JSONObject(request(
            JSONObject().put("operation", "prepare_reply")
                .put("key", key)
                .put("reply_all", replyAll)
                .put("identities", JSONArray(identities))
        ))

        fun readAttachment(key: JSONObject, section: JSONArray): ByteArray {
            // Native reads block, so calling from the main thread fails at once with
            // IllegalStateException.
            check(Looper.myLooper() != Looper.getMainLooper())
            val payload = JSONObject().put("key", key)
                .put("section", section).toString().toByteArray(Charsets.UTF_8)
            // Both buffers are wiped in finally, so the encoded request is cleared whether the
            // native read returns or throws. Only this byte copy is wiped, not the JSON string it
            // came from.
            return try { readAttachmentNative(handle, payload) } finally { payload.fill(0) }
        }

        fun validateServerSearch(query: String): String = request(
            JSONObject().put("operation", "validate_server_search").put("query", query)
        )

        fun gmailActionPage(
            entry: LocalAccount,
            before:Long? = null,
            limit:Int = 50,
            pendingOnly:Boolean = false
        ): JSONObject {
            // Only Gmail accounts are allowed, a page holds 1 to 100 entries, and a cursor must be
            // positive. For example, limit 0 or before 0 throws IllegalArgumentException before
            // any request is built.
            require(entry.config.connection is Connection.Gmail && limit in 1..100 && (before == null || before > 0))
            return JSONObject(request(
                JSONObject().put("operation","gmail_action_page")
                    .put("config",JSONObject().put("id",entry.id).put("email",entry.config.email))
                    .put("before",before ?: JSONObject.NULL)
                    .put("limit",limit)
                    .put("pending_only",pendingOnly)
            ))
        }

        fun prepareGmailActionBatch(
            entry:LocalAccount,
            items:JSONArray,
            action:String
        ): JSONObject {
            // An empty batch or one over 100 items is rejected here rather than sent.
            require(entry.config.connection is Connection.Gmail && items.length() in 1..100)
            return JSONObject(request(
                JSONObject().put("operation","gmail_prepare_action_batch")
                    .put("config",JSONObject().put("id",entry.id).put("email",entry.config.email))
                    .put("items",items)
                    .put("action",action)
            ))
        }

        fun prepareGmailLabelMoveBatch(
            entry: LocalAccount,
            items: JSONArray,
            destination: String,
            revision: String
        ): JSONObject {
            // Same bounds as the action batch: Gmail only, with 1 to 100 items.
            require(entry.config.connection is Connection.Gmail && items.length() in 1..100)
            return JSONObject(request(JSONObject()
                .put("operation", "gmail_prepare_label_move_batch")
                .put("config", JSONObject().put("id", entry.id).put("email", entry.config.email))
                .put("items", items)
                .put("destination", destination)
                .put("revision", revision)))
        }

        fun gmailMoveChoices(entry:LocalAccount): JSONObject {
            require(entry.config.connection is Connection.Gmail)
            return JSONObject(request(
                JSONObject().put("operation","gmail_move_choices")
                    .put("config",JSONObject().put("id",entry.id).put("email",entry.config.email))
            ))
        }

        fun checkGmailLabelMove(key: JSONObject, id: String): Boolean = request(
            JSONObject().put("operation", "gmail_check_label_move")
                .put("key", key)
                .put("request", id)
        ).toBooleanStrict()

        fun prepareGmailLabelMove(
            key: JSONObject,
            thread: String,
            history: String,
            id: String,
            source: String?,
            destination: String,
            revision: String
        ): JSONObject = JSONObject(request(
            JSONObject().put("operation", "gmail_prepare_label_move")
                .put("key", key)
                .put("thread_id", thread)
                .put("history_id", history)
                .put("request", id)
                .put("source", source ?: JSONObject.NULL)
                .put("destination", destination)
                .put("revision", revision)
        ))

        fun gmailActionSnapshot(key: JSONObject): JSONObject = JSONObject(request(
            JSONObject().put("operation", "gmail_action_snapshot").put("key", key)
        ))

        fun prepareGmailAction(
            key:JSONObject,
            thread:String,
            history:String,
            id:String,
            action:String
        ): JSONObject = JSONObject(request(
            JSONObject().put("operation","gmail_prepare_action")
                .put("key",key)
                .put("thread_id",thread)
                .put("history_id",history)
                .put("request",id)
                .put("action",action)
        ))

        fun reviewGmailAction(
            key: JSONObject,
            id: String,
            thread: String,
            history: String
        ): String = request(
            JSONObject().put("operation", "gmail_review_action")
                .put("key", key)
                .put("request", id)
                .put("thread_id", thread)
                .put("history_id", history)
        )

        fun cancelGmailAction(key: JSONObject, id: String): String = request(
            JSONObject().put("operation", "gmail_cancel_action")
                .put("key", key)
                .put("request", id)
        )

        fun readGmailAttachment(
            key: JSONObject,
            inventory: GmailInventory,
            file: GmailFile
        ): ByteArray {
            // Blocking native read, so the main thread is refused as in readAttachment.
            check(Looper.myLooper() != Looper.getMainLooper())
            val payload = JSONObject().put("key", key)
                .put("thread_id", inventory.thread)
                .put("history_id", inventory.history)
                .put("file", JSONObject(file.descriptor)).toString().toByteArray(Charsets.UTF_8)
            return try { readGmailAttachmentNative(handle, payload) } finally { payload.fill(0) }
        }

        fun draftFiles(
            account: String,
            ids: List<String>,
            includeInline: Boolean = false
        ) = JSONArray(request(
            JSONObject().put("operation", "compose_files").put("account", account)
                .put("ids", JSONArray(ids)).put("include_inline", includeInline)
        ))

        fun sanitizeComposeHtml(html: String): String = request(
            JSONObject().put("operation", "sanitize_compose_html").put("html", html)
        ).let { JSONTokener(it).nextValue() } as String

        fun normalizeInlineImages(files: JSONArray, content: ByteArray): JSONArray {
            check(Looper.myLooper() != Looper.getMainLooper())
            val payload = JSONObject().put("operation", "normalize_inline_images")
                .put("files", files).toString().toByteArray(Charsets.UTF_8)
            return try {
                // The raw content travels as a separate byte array rather than inside the JSON. It
                // is not wiped here because the caller owns it.
                val result = attachFileNative(handle, payload, content)
                try {
                    // The nested finally wipes the native result even if it is not valid JSON, and
                    // the outer one still wipes the payload.
                    JSONArray(result.toString(Charsets.UTF_8))
                } finally { result.fill(0) }
            } finally { payload.fill(0) }
        }

        fun attachFiles(
            account:String,
            expected:String?,
            draft:JSONObject,
            files:JSONArray,
            content:ByteArray,
            preserveActive:Boolean=true
        ): JSONObject {
            // attachFiles, attachFile and normalizeInlineImages share one native entry point and
            // differ only in the shape of the payload.
            check(Looper.myLooper() != Looper.getMainLooper())
            val payload = JSONObject().put("account", account)
                .put("expected", expected ?: JSONObject.NULL)
                .put("preserve_active", preserveActive)
                .put("draft", draft).put("files", files).toString().toByteArray(Charsets.UTF_8)
            return try {
                val result = attachFileNative(handle, payload, content)
                try {
                    JSONObject(result.toString(Charsets.UTF_8))
                } finally { result.fill(0) }
            } finally { payload.fill(0) }
        }

        fun attachFile(
            account: String,
            expected: String?,
            draft: JSONObject,
            id: String,
            name: String,
            mediaType: String,
            content: ByteArray
        ): JSONObject {
            check(Looper.myLooper() != Looper.getMainLooper())
            val payload = JSONObject().put("account", account)
                .put("expected", expected ?: JSONObject.NULL)
                .put("draft", draft).put("id", id).put("name", name)
                .put("media_type", mediaType).toString().toByteArray(Charsets.UTF_8)
            return try {
                val result = attachFileNative(handle, payload, content)
                try {
                    JSONObject(result.toString(Charsets.UTF_8))
                } finally { result.fill(0) }
            } finally { payload.fill(0) }
        }

        fun loadDraft(account: String): JSONObject? = request(
            JSONObject().put("operation", "load_draft").put("account", account)
        ).takeUnless { it == "null" }?.let(::JSONObject)

        fun shelvedDrafts(account: String) = JSONArray(request(
            JSONObject().put("operation", "shelved_drafts").put("account", account)
        ))

        fun shelveDraft(account: String, expected: String?) = request(
            JSONObject().put("operation", "shelve_draft").put("account", account)
                .put("expected", expected ?: JSONObject.NULL)
        )

        fun restoreShelvedDraft(
            account: String,
            id: String,
            expected: String?,
            reviewedHtml: String? = null
        ): JSONObject = JSONObject(request(
            JSONObject().put("operation", "restore_shelved_draft").put("account", account)
                .put("id", id).put("expected", expected ?: JSONObject.NULL)
                .put("reviewed_html", reviewedHtml ?: JSONObject.NULL)
        ))

        fun returnFailedCompose(
            account: String,
            row: Long,
            requestId: String
        ): JSONObject = JSONObject(request(
            JSONObject().put("operation", "return_failed_compose").put("account", account)
                .put("row", row).put("request", requestId)
        ))

        fun saveDraft(account: String, expected: String?, draft: JSONObject) = JSONObject(request(
            JSONObject().put("operation", "save_draft").put("account", account)
                .put("expected", expected ?: JSONObject.NULL).put("draft", draft)
        ))

        fun checkRemoval(account: String) {
            // The reply is discarded; only whether the call completes matters to callers.
            request(JSONObject().put("operation", "removal_check").put("account", account))
        }

        fun queueCompose(
            account: String,
            requestId: String,
            revision: String,
            draft: JSONObject
        ) = JSONObject(request(
            JSONObject().put("operation", "queue_compose").put("account", account)
                .put("request", requestId).put("revision", revision)
                .put("draft", draft)
        ))

        fun queueNotificationReply(
            key: JSONObject,
            requestId: String,
            body: String,
            identities: List<String>
        ) = JSONObject(request(
            JSONObject().put("operation", "queue_notification_reply").put("key", key)
                .put("request", requestId)
                .put("body", body).put("identities", JSONArray(identities))
        ))

        fun folderSettings(account: String): JSONObject = JSONObject(request(
            JSONObject().put("operation", "folder_settings").put("account", account)
        ))

    }
}
