package app.garrania.android

import android.os.Looper
import android.os.ParcelFileDescriptor
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.StagedTemplatePayload
import app.garrania.transfer.StagedWorkspacePayload
import org.json.JSONArray
import org.json.JSONObject

object NativeMailCore {
    class Session : AutoCloseable, SearchIndexPort {
        @Volatile
        private var handle: Long = 0

        fun generateLocalAiSuggestion(
            source: JSONObject,
            job: Long,
            binding: ByteArray,
            device: AndroidLocalAiDevice
        ): String {
            val owner = modelSetupOwner()
            // job must be positive and binding exactly 32 bytes. These are checked after
            // modelSetupOwner(), so the owner check always runs first.
            require(job > 0L && binding.size == 32)
            val encoded = source.toString().toByteArray(Charsets.UTF_8)
            return try {
                // The limit is 1..3,145,728 UTF-8 bytes. JSONObject.toString() is never shorter
                // than "{}", so only the upper bound can fail. Because this check is inside the
                // try, encoded is still zeroed when it fails.
                require(encoded.size in 1..(3 * 1024 * 1024))
                val responseBytes = generateLocalAiSuggestionNative(owner, encoded, job, binding, device)
                try {
                    // A reply must be 1..12,000 bytes. The check sits inside the inner try, so a
                    // rejected reply is zeroed too.
                    require(responseBytes.size in 1..12_000)
                    responseBytes.toString(Charsets.UTF_8)
                } finally {
                    responseBytes.fill(0)
                }
            } finally {
                encoded.fill(0)
            }
        }

        fun savedLocalModels(): JSONObject {
            val bytes = savedLocalModelsNative(modelSetupOwner())
            return try {
                // The native buffer is zeroed even if parsing throws JSONException.
                JSONObject(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        fun acceptLocalModelCatalog(payload: ByteArray, signature: ByteArray): JSONArray {
            val owner = modelSetupOwner()
            // The caps are 65,536 bytes of payload and 8,192 bytes of signature. Empty arrays pass
            // this check.
            require(payload.size <= 64 * 1024 && signature.size <= 8 * 1024)
            val bytes = acceptLocalModelCatalogNative(owner, payload, signature)
            return try {
                JSONArray(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        fun localModelChoices(): JSONArray {
            val bytes = localModelChoicesNative(modelSetupOwner())
            return try {
                JSONArray(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        fun reviewLocalModel(id: String): JSONObject {
            val owner = modelSetupOwner()
            val encoded = id.toByteArray(Charsets.UTF_8)
            // The limit counts UTF-8 bytes, not characters. For example, 32 three-byte characters
            // already reach 96.
            require(encoded.size in 1..96)
            val bytes = reviewLocalModelNative(owner, encoded)
            return try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        fun cancelLocalModelReview(token: Long): Boolean {
            return cancelLocalModelReviewNative(modelSetupOwner(), token)
        }

        fun importLocalModel(
            token: Long,
            job: Long,
            binding: ByteArray,
            source: ParcelFileDescriptor
        ): JSONObject {
            val owner = modelSetupOwner()
            // token, job and binding follow the same rules as model suggestion: positive ids and a
            // 32-byte binding. Only the raw fd of source is passed, so the descriptor stays owned
            // by the caller.
            require(token > 0L && job > 0L && binding.size == 32)
            val bytes = importLocalModelNative(
                owner,
                token,
                job,
                binding,
                source.fd
            )
            return try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        fun reviewLocalModelManagement(id: String?): JSONObject {
            val owner = modelSetupOwner()
            // A null id is sent as an empty array. A non-null id must encode to 1..96 bytes, so ""
            // is rejected while null is accepted.
            val encoded = (id ?: "").toByteArray(Charsets.UTF_8)
            require(
                encoded.size <= 96 &&
                    (id == null || encoded.isNotEmpty())
            )
            val bytes = reviewLocalModelManagementNative(owner, encoded)
            return try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        fun applyLocalModelManagement(
            token: Long,
            job: Long,
            binding: ByteArray
        ): JSONObject {
            val owner = modelSetupOwner()
            // Same preconditions as importLocalModel, checked before the native call.
            require(
                token > 0L && job > 0L && binding.size == 32
            )
            val bytes = applyLocalModelManagementNative(
                owner,
                token,
                job,
                binding
            )
            return try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        fun cacheSettings(account: String): JSONObject {
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "cache_settings")
                        .put("account", account)
                )
            )
        }

        fun setCacheQuota(account: String, quota: Long): JSONObject {
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "set_cache_quota")
                        .put("account", account)
                        .put("quota", quota)
                )
            )
        }

        fun gmailLabelSettings(account: String): JSONObject {
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "gmail_label_settings")
                        .put("account", account)
                )
            )
        }

        fun cachedGmailLabel(
            account: String,
            label: String?,
            cursor: JSONObject? = null,
            read: String = "all",
            category: String = "all"
        ): JSONObject {
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "gmail_cached_label")
                        .put("account", account)
                        .put("label", label ?: JSONObject.NULL)
                        .put("cursor", cursor ?: JSONObject.NULL)
                        .put("read", read)
                        .put("category", category)
                )
            )
        }

        fun gmailCacheStatus(): JSONArray {
            return JSONArray(request(JSONObject().put("operation", "gmail_cache_status")))
        }

        fun register(entry: LocalAccount) {
            request(
                if (entry.config.connection is Connection.Imap) {
                    JSONObject()
                        .put("operation", "register_imap")
                        .put("config", imapSettings(entry))
                } else {
                    JSONObject()
                        .put("operation", "register_gmail_local")
                        .put(
                            "config",
                            JSONObject()
                                .put("id", entry.id)
                                .put("email", entry.config.email),
                        )
                },
            )
        }

        fun applyStagedWorkspace(entry: LocalAccount): Boolean {
            // Staging work must run off the main thread. check() throws IllegalStateException
            // before any payload is built or encoded.
            check(Looper.myLooper() != Looper.getMainLooper())
            if (handle == 0L) {
                throw IllegalStateException("ANDROID-CORE-CLOSED")
            }
            // A workspace import must be pending, and it is validated against the current config
            // before anything is encoded.
            val pending = checkNotNull(entry.pendingWorkspaceImport)
            pending.validate(entry.config)
            val staged = StagedWorkspacePayload.encode(entry)
            return try {
                // handle is read again here, after the zero check above. The receipt check below
                // ties the reply to this account's pending import.
                val responseBytes = applyStagedWorkspaceNative(handle, staged)
                try {
                    val response = JSONObject(responseBytes.toString(Charsets.UTF_8))
                    // The reply must echo the pending receipt. On a mismatch check() throws, and
                    // both finally blocks still zero the reply and the staged payload.
                    check(response.getString("receipt") == pending.receipt)
                    response.getBoolean("applied")
                } finally {
                    responseBytes.fill(0)
                }
            } finally {
                staged.fill(0)
            }
        }

        fun applyStagedTemplates(entry: LocalAccount): Boolean {
            check(Looper.myLooper() != Looper.getMainLooper())
            if (handle == 0L) {
                throw IllegalStateException("ANDROID-CORE-CLOSED")
            }
            // A template import must be pending, and it is validated against the current config
            // before anything is encoded.
            val pending = checkNotNull(entry.pendingTemplateImport)
            pending.validate(entry.config)
            val staged = StagedTemplatePayload.encode(entry)
            return try {
                // The limit is 8,388,608 bytes (8 MiB). It sits inside the try, so an oversize
                // payload is still wiped by the finally.
                if (staged.size > 8 * 1024 * 1024) {
                    throw IllegalStateException("ANDROID-CORE-LIMIT")
                }
                val responseBytes = applyStagedTemplatesNative(handle, staged)
                try {
                    val response = JSONObject(responseBytes.toString(Charsets.UTF_8))
                    // Same receipt rule as the workspace path. A reply for a different import
                    // throws and is never reported as applied.
                    check(response.getString("receipt") == pending.receipt)
                    response.getBoolean("applied")
                } finally {
                    responseBytes.fill(0)
                }
            } finally {
                staged.fill(0)
            }
        }

        fun beginDelivery(): Delivery {
            // The volatile handle is copied once here. The value that passed the zero check is the
            // same one handed to both beginSenderNative and Delivery.
            val current = handle
            if (current == 0L) {
                throw IllegalStateException("ANDROID-CORE-CLOSED")
            }
            return Delivery(current, beginSenderNative(current))
        }

        fun reviewMove(account: String, requestId: String, reviewed: Boolean): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "review_move")
                        .put("account", account)
                        .put("request", requestId)
                        .put("reviewed", reviewed),
                ),
            )

        fun prepareMoveUndo(account: String, requestId: String, original: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "prepare_move_undo")
                        .put("account", account)
                        .put("request", requestId)
                        .put("original", original),
                ),
            )

        fun moveHistory(
            account: String,
            pendingOnly: Boolean,
            before: JSONObject? = null,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "move_history")
                    .put("account", account)
                    .put("pending_only", pendingOnly)
                    .put("before", before ?: JSONObject.NULL),
            ),
        )

        fun prepareMove(requestId: String, key: JSONObject, role: String): JSONObject {
            // Only these three roles are accepted. Anything else throws IllegalArgumentException
            // before a request is built.
            require(role == "archive" || role == "trash" || role == "junk")
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "prepare_move")
                        .put("request", requestId)
                        .put("key", key)
                        .put("role", role),
                ),
            )
        }

        fun prepareFolderMove(
            requestId: String,
            key: JSONObject,
            destination: String,
            expectedInventory: String,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "prepare_folder_move")
                    .put("request", requestId)
                    .put("key", key)
                    .put("destination", destination)
                    .put("expected_inventory", expectedInventory),
            ),
        )

        fun messageMoves(key: JSONObject): JSONArray =
            JSONArray(
                request(
                    JSONObject()
                        .put("operation", "message_moves")
                        .put("key", key),
                ),
            )

        fun cancelMove(account: String, requestId: String) {
            request(
                JSONObject()
                    .put("operation", "cancel_move")
                    .put("account", account)
                    .put("request", requestId),
            )
        }

        fun setActionFolder(
            account: String,
            role: String,
            folder: String?,
            expected: String,
        ): JSONObject {
            // Same role set as prepareMove. A null folder is sent as JSON null rather than being
            // left out.
            require(role == "archive" || role == "trash" || role == "junk")
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "set_action_folder")
                        .put("account", account)
                        .put("role", role)
                        .put("folder", folder ?: JSONObject.NULL)
                        .put("expected", expected),
                ),
            )
        }

        fun flagHistory(
            account: String,
            pendingOnly: Boolean,
            before: JSONObject? = null,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "flag_history")
                    .put("account", account)
                    .put("pending_only", pendingOnly)
                    .put("before", before ?: JSONObject.NULL),
            ),
        )

        fun flagDisplay(key: JSONObject): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "flag_display")
                    .put("key", key),
            ),
        )

        fun prepareFlag(
            requestId: String,
            key: JSONObject,
            flag: String,
            desired: Boolean,
        ): JSONObject {
            // Only "seen" and "flagged" can be prepared.
            require(flag == "seen" || flag == "flagged")
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "prepare_flag")
                        .put("request", requestId)
                        .put("key", key)
                        .put("flag", flag)
                        .put("desired", desired),
                ),
            )
        }

        fun flagIntent(account: String, requestId: String): JSONObject? =
            request(
                JSONObject()
                    .put("operation", "flag_intent")
                    .put("account", account)
                    .put("request", requestId),
            ).let { response -> if (response == "null") null else JSONObject(response) }

        /**
         * intent must carry "request", "revision" and "token". A missing or mistyped field throws
         * JSONException before any request is sent.
         */
        fun resumeFlag(account: String, intent: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "resume_flag")
                        .put("account", account)
                        .put("request", intent.getString("request"))
                        .put("revision", intent.getLong("revision"))
                        .put("token", intent.getString("token")),
                ),
            )

    }

}
