package app.garrania.android

import android.os.Looper
import app.garrania.transfer.AppPreferences
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.Manifest
import app.garrania.transfer.TemplateExportSource
import app.garrania.transfer.WorkspaceBundle
import app.garrania.transfer.WorkspaceExportBundle
import app.garrania.transfer.WorkspaceExportSource
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object NativeMailCore {
    // Assembles JSON commands for the native core, calls it, and decodes the replies.
    class Session : AutoCloseable, SearchIndexPort {
        /**
         * Volatile, so a handle reset from another thread is seen by the checks that guard native
         * calls.
         */
        @Volatile
        private var handle: Long = 0

        /**
         * Pairs the native token with its decoded source. The token is what later current and
         * release calls send back.
         */
        class PreparedExport(
            val token: String,
            val source: WorkspaceExportSource,
        )

        fun readShelvedDraft(account: String, id: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "read_shelved_draft")
                        .put("account", account)
                        .put("id", id),
                ),
            )

        fun templateFields(account: String, id: String, revision: String): JSONArray =
            JSONArray(
                request(
                    JSONObject()
                        .put("operation", "template_fields")
                        .put("account", account)
                        .put("id", id)
                        .put("revision", revision),
                ),
            )

        fun reviewWorkspace(bundle: WorkspaceBundle) {
            /**
             * Throws IllegalStateException when called on the main thread, because the native call
             * runs synchronously.
             */
            check(Looper.myLooper() != Looper.getMainLooper())
            /**
             * A handle of 0 means the session is closed.
             */
            check(handle != 0L) { "ANDROID-CORE-CLOSED" }
            val encoded = bundle.encode(
                includeLocalBodies = true,
                includeLocalStates = true,
                includeSettings = true,
                includeDrafts = true,
            )
            // Buffers are wiped after use since they may carry account data.
            try {
                // Only the call's side effect matters here. The returned buffer is wiped at once
                // and never read.
                reviewWorkspaceNative(handle, encoded).fill(0)
            } finally {
                encoded.fill(0)
            }
        }

        fun exportWorkspaceSource(
            entries: List<LocalAccount>,
            templates: Boolean,
            focused: Boolean,
        ): WorkspaceExportSource {
            check(Looper.myLooper() != Looper.getMainLooper())
            check(handle != 0L) { "ANDROID-CORE-CLOSED" }
            // Between 1 and 100 accounts are accepted. An empty list or 101 or more throws.
            check(entries.isNotEmpty() && entries.size <= 100)
            // Accounts with pending content are rejected before any request is sent.
            check(entries.none(LocalAccount::hasPendingContent))
            val accounts = JSONArray().apply {
                entries.forEach { account ->
                    put(
                        if (account.config.connection is Connection.Imap) {
                            JSONObject()
                                .put("provider", "imap")
                                .put("config", imapSettings(account))
                        } else {
                            JSONObject()
                                .put("provider", "gmail")
                                .put(
                                    "config",
                                    JSONObject()
                                        .put("id", account.id)
                                        .put("email", account.config.email),
                                )
                        },
                    )
                }
            }
            // The payload is built as raw bytes rather than sent through request, so it can be
            // zeroed once the native call returns.
            val payload = JSONObject()
                .put("operation", "workspace_export")
                .put("accounts", accounts)
                .put("templates", templates)
                .put("focused", focused)
                .toString()
                .toByteArray(Charsets.UTF_8)
            try {
                // The nested finally wipes the native reply whether decoding succeeds or a check
                // throws.
                return requestNative(handle, payload).let { response ->
                    try {
                        WorkspaceExportSource.decode(response).also { source ->
                            check(source.accounts == entries.map(LocalAccount::id))
                            // Emails are compared lowercased with Locale.ROOT, so the device
                            // locale cannot change the result (for example, the Turkish dotted I).
                            check(
                                source.bundle.manifest.accounts.map { it.email.lowercase(Locale.ROOT) } ==
                                    entries.map { it.config.email.lowercase(Locale.ROOT) },
                            )
                        }
                    } finally {
                        response.fill(0)
                    }
                }
            } finally {
                payload.fill(0)
            }
        }

        fun prepareWorkspaceExport(
            entries: List<LocalAccount>,
            templates: Boolean,
            focused: Boolean,
        ): PreparedExport {
            check(entries.isNotEmpty() && entries.size <= 100)
            check(entries.none(LocalAccount::hasPendingContent))
            val accounts = JSONArray().apply {
                entries.forEach { account ->
                    put(
                        if (account.config.connection is Connection.Imap) {
                            JSONObject()
                                .put("provider", "imap")
                                .put("config", imapSettings(account))
                        } else {
                            JSONObject()
                                .put("provider", "gmail")
                                .put(
                                    "config",
                                    JSONObject()
                                        .put("id", account.id)
                                        .put("email", account.config.email),
                                )
                        },
                    )
                }
            }
            val response = JSONObject(
                request(
                    JSONObject()
                        .put("operation", "workspace_export_prepare")
                        .put("accounts", accounts)
                        .put("templates", templates)
                        .put("focused", focused),
                ),
            )
            // The reply must hold exactly these two keys. A missing or extra key throws before the
            // token is read.
            check(response.keys().asSequence().toSet() == setOf("token", "source"))
            val token = response.getString("token")
            // The token must be a canonical random (version 4, IETF variant) UUID.
            val parsedToken = UUID.fromString(token)
            // UUID.fromString also parses uppercase or unpadded forms, so the round trip through
            // toString() rejects any token that is not in lowercase canonical form. variant()
            // returning 2 is the IETF variant.
            check(parsedToken.toString() == token && parsedToken.version() == 4 && parsedToken.variant() == 2)
            // The source object is re-serialized so it passes through the same byte decoder as a
            // direct export. The bytes are wiped even if decoding throws.
            val sourceBytes = response.getJSONObject("source").toString().toByteArray(Charsets.UTF_8)
            val source = try {
                WorkspaceExportSource.decode(sourceBytes).also {
                    // Only account ids, in order, are matched here.
                    check(it.accounts == entries.map(LocalAccount::id))
                }
            } finally {
                sourceBytes.fill(0)
            }
            return PreparedExport(token, source)
        }

        /**
         * toBooleanStrict throws IllegalArgumentException unless the reply is exactly "true" or
         * "false".
         */
        fun workspaceExportCurrent(prepared: PreparedExport): Boolean =
            request(
                JSONObject()
                    .put("operation", "workspace_export_current")
                    .put("token", prepared.token),
            ).toBooleanStrict()

        /**
         * As above, any reply other than "true" or "false" throws.
         */
        fun releaseWorkspaceExport(prepared: PreparedExport): Boolean =
            request(
                JSONObject()
                    .put("operation", "workspace_export_release")
                    .put("token", prepared.token),
            ).toBooleanStrict()

        /**
         * The source is exported first, as an argument, so its thread, handle and account checks
         * run before merge.
         */
        fun exportWorkspaceBundle(
            entries: List<LocalAccount>,
            manifest: Manifest,
            templates: Boolean,
            focused: Boolean,
            preferences: AppPreferences? = null,
        ): WorkspaceBundle =
            WorkspaceExportBundle.merge(
                manifest,
                entries,
                exportWorkspaceSource(entries, templates, focused),
                templates,
                focused,
                preferences,
            )

        fun exportTemplateSource(entry: LocalAccount): TemplateExportSource {
            check(Looper.myLooper() != Looper.getMainLooper())
            check(handle != 0L) { "ANDROID-CORE-CLOSED" }
            check(!entry.hasPendingContent)
            // The operation name depends on the connection: template_export for IMAP,
            // template_export_gmail otherwise.
            val payload = if (entry.config.connection is Connection.Imap) {
                JSONObject()
                    .put("operation", "template_export")
                    .put("config", imapSettings(entry))
            } else {
                JSONObject()
                    .put("operation", "template_export_gmail")
                    .put(
                        "config",
                        JSONObject()
                            .put("id", entry.id)
                            .put("email", entry.config.email),
                    )
            }.toString().toByteArray(Charsets.UTF_8)
            try {
                return requestNative(handle, payload).let { response ->
                    try {
                        TemplateExportSource.decode(response).also {
                            // The decoded source must belong to the requested account, or this
                            // throws.
                            check(it.account == entry.id)
                        }
                    } finally {
                        response.fill(0)
                    }
                }
            } finally {
                payload.fill(0)
            }
        }

        fun templates(account: String): JSONArray =
            JSONArray(
                request(
                    JSONObject()
                        .put("operation", "template_list")
                        .put("account", account),
                ),
            )

        fun template(account: String, id: String, revision: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "template_get")
                        .put("account", account)
                        .put("id", id)
                        .put("revision", revision),
                ),
            )

        /**
         * JSONObject.NULL keeps the "expected" key present as an explicit JSON null. Putting a
         * Kotlin null would drop the key.
         */
        fun saveTemplate(account: String, template: JSONObject, expected: String?): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "template_save")
                        .put("account", account)
                        .put("template", template)
                        .put("expected", expected ?: JSONObject.NULL),
                ),
            )

        fun removeTemplate(account: String, id: String, revision: String): Boolean =
            request(
                JSONObject()
                    .put("operation", "template_remove")
                    .put("account", account)
                    .put("id", id)
                    .put("revision", revision),
            ).toBooleanStrict()

        fun renderTemplate(
            account: String,
            id: String,
            revision: String,
            values: JSONObject,
            omitSignature: Boolean = false,
        ): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "template_render")
                        .put("account", account)
                        .put("id", id)
                        .put("revision", revision)
                        .put("values", values)
                        .put("omit_signature", omitSignature),
                ),
            )

        fun recipientSuggestions(account: String, query: String): JSONArray =
            JSONArray(
                request(
                    JSONObject()
                        .put("operation", "recipient_suggestions")
                        .put("account", account)
                        .put("query", query),
                ),
            )

        /**
         * A null cursor is likewise sent as an explicit JSON null, not omitted.
         */
        fun cachedFolder(
            account: String,
            folder: String,
            cursor: JSONObject? = null,
            read: String = "all",
            category: String = "all",
        ): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "cached_folder")
                        .put("account", account)
                        .put("folder", folder)
                        .put("cursor", cursor ?: JSONObject.NULL)
                        .put("read", read)
                        .put("category", category),
                ),
            )

        fun cachedConversation(key: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "cached_conversation")
                        .put("key", key),
                ),
            )

        fun cachedMessage(key: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "cached_message")
                        .put("key", key),
                ),
            )

        fun cachedBodyAvailable(key: JSONObject): Boolean =
            request(
                JSONObject()
                    .put("operation", "cached_body_available")
                    .put("key", key),
            ).toBooleanStrict()

        fun resolveComposeHandoff(account: String, id: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "resolve_compose_handoff")
                        .put("account", account)
                        .put("request", id),
                ),
            )

        /**
         * Twenty fresh random UUIDs are generated on every call and sent with the request.
         */
        fun prepareForward(key: JSONObject, prefix: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "prepare_forward")
                        .put("key", key)
                        .put("prefix", prefix)
                        .put(
                            "ids",
                            JSONArray((0 until 20)
                                .map { UUID.randomUUID().toString() }),
                        ),
                ),
            )

        /**
         * Identities are sent as a JSON array in the order given.
         */
        fun notificationReplyContext(key: JSONObject, identities: List<String>): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "notification_reply_context")
                        .put("key", key)
                        .put("identities", JSONArray(identities)),
                ),
            )
    }

}
