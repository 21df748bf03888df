/*
 * Holds the locally stored mail accounts with pending account removals, per-account notification
 * settings and staged template, workspace and appearance imports, and converts them to and from
 * strict JSON bytes. Most changes validate the current state, build a fresh Workspace and validate
 * that result again, so every change returns a new instance and leaves this one as it was. Imports
 * run in two stages: importSelected adds accounts and attaches pending content keyed by a receipt.
 * The matching finish or discard method later clears that content only when the caller presents
 * the same receipt. decode reads stored bytes and upgrades older notification settings as it loads
 * them.
 */
package app.garrania.transfer

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream
import kotlinx.serialization.json.jsonObject

/**
 * Serialized with the strict Json instance from the companion object; pendingRemovals is stored
 * under pending_removals rather than under its property name.
 */
@Serializable
class Workspace(
    val version: Int = 1,
    val accounts: List<LocalAccount> = emptyList(),
    @SerialName("pending_removals") val pendingRemovals: List<String> = emptyList(),
    val notificationSettings: Map<String, MailNotificationSettings> = emptyMap(),
    val pendingAppearanceImport: PendingAppearanceImport? = null,
) {
    /**
     * Validates before writing, so this method never serializes an invalid state; the JSON goes
     * into a private buffer and the caller receives the copy made by toByteArray.
     */
    fun encode(): ByteArray {
        validate()
        // Buffer whose contents are wiped once the bytes have been copied out.
        val output = object : ByteArrayOutputStream() {
            // buf is the stream's protected backing array and can only be reached from a subclass;
            // zeroing it before reset clears the written bytes, since reset alone only rewinds the
            // count.
            fun clear() {
                buf.fill(0)
                reset()
            }
        }
        // The finally block wipes the buffer even when encoding throws; on success the returned
        // copy has already been taken.
        try {
            json.encodeToStream(Workspace.serializer(), this, output)
            return output.toByteArray()
        } finally { output.clear() }
    }

    /**
     * Throws IllegalStateException through check, or IllegalArgumentException from
     * UUID.fromString, at the first broken rule; most methods call it both before and after
     * building a new state.
     */
    private fun validate() {
        // Only format version 1 is accepted, with at most 100 accounts; every Workspace built in
        // this class passes 1 or the current version.
        check(version == 1 && accounts.size <= 100)
        pendingAppearanceImport?.validate()
        val ids = accounts.map { it.id }
        // Comparing the set size with the list size rejects any repeated account ID; for example,
        // three accounts with two equal IDs give a set of 2 and fail.
        check(ids.toSet().size == accounts.size)
        accounts.forEach { account ->
            UUID.fromString(account.id)
            account.pendingTemplateImport?.validate(account.config)
            account.pendingWorkspaceImport?.validate(account.config)
            // An account may carry a pending template import or a pending workspace import, but
            // never both at once.
            check(account.pendingTemplateImport == null || account.pendingWorkspaceImport == null)
        }
        // Account IDs, pending removals, receipts and pending import IDs must all be distinct.
        val allIds = ids + pendingRemovals + listOfNotNull(pendingAppearanceImport?.receipt)
        // Gathers each account's template-import receipt with its signature and template IDs, plus
        // whatever the pending workspace import reports through ids().
        val importIds = accounts.flatMap {
            (it.pendingTemplateImport?.let { pending ->
                listOf(pending.receipt) + pending.signatureIds + pending.templateIds
            } ?: emptyList()) + (it.pendingWorkspaceImport?.ids() ?: emptyList())
        }
        // The set comes out smaller than the combined list whenever a value appears twice
        // anywhere. A template receipt equal to an account ID or to a pending removal therefore
        // fails.
        check((allIds + importIds).toSet().size == allIds.size + importIds.size)
        // Notification settings may only be keyed by the ID of an account that is still present.
        notificationSettings.keys.forEach { id -> check(accounts.any { it.id == id }) }
        notificationSettings.values.forEach { it.validate() }
        // Allows at most 100 pending removals, each unique, each a UUID, and none still in use as
        // a live account ID.
        check(pendingRemovals.size <= 100 && pendingRemovals.toSet().size == pendingRemovals.size)
        pendingRemovals.forEach { id -> UUID.fromString(id); check(accounts.none { it.id == id }) }
        // Account configs are checked by wrapping them in a version-1 Manifest; an empty account
        // list skips this step.
        if (accounts.isNotEmpty()) Manifest(1, accounts.map { it.config }).validate()
    }

    /**
     * Copies the chosen manifest entries in as new accounts with fresh random UUIDs. Returns the
     * new workspace with the added IDs and the skipped emails, leaving this one unchanged.
     */
    fun importSelected(
        manifest: Manifest,
        selected: Set<Int>,
        includeCredentials: Boolean = true,
    ): ImportResult {
        manifest.validate()
        validate()
        // An empty selection, or any index outside the manifest, fails here before anything is
        // copied.
        check(
            selected.isNotEmpty() &&
                selected.all { it in manifest.accounts.indices },
        )
        // Seeded with the existing addresses in lowercase, so a manifest entry that matches a
        // stored account by email, ignoring case, is skipped.
        val emails = accounts.map { it.config.email.lowercase() }.toMutableSet()
        val imported = ArrayList<LocalAccount>()
        val skipped = ArrayList<String>()
        manifest.accounts.forEachIndexed { index, account ->
            if (index !in selected) return@forEachIndexed
            val key = account.email.lowercase()
            if (!emails.add(key)) {
                skipped += account.email
                return@forEachIndexed
            }
            // Without credentials, withoutTransferPassword rebuilds an IMAP connection without its
            // password argument; other connection types are kept as they are.
            val stored = if (includeCredentials) account else account.withoutTransferPassword()
            imported += LocalAccount(UUID.randomUUID().toString(), stored)
        }
        // Pending removals, notification settings and the appearance import carry over.
        // next.validate then rejects, for instance, an import that would push the account count
        // past 100.
        val next = Workspace(1, accounts + imported, pendingRemovals, notificationSettings, pendingAppearanceImport)
        next.validate()
        return ImportResult(next, imported.map { it.id }, skipped)
    }

    /**
     * Runs the manifest import first. When templates are requested, each newly added account whose
     * email matches exactly one template group in the bundle then gets a pending template import.
     */
    fun importSelected(
        bundle: TransferBundle,
        selected: Set<Int>,
        includeTemplates: Boolean,
        includeCredentials: Boolean = true,
    ): ImportResult {
        // Encoding checks the whole bundle; the resulting bytes are wiped right away.
        bundle.encode(true, true).fill(0)
        val result = importSelected(bundle.manifest, selected, includeCredentials)
        if (!includeTemplates) return result
        val addedIds = result.addedIds.toSet()
        val accounts = result.workspace.accounts.map { account ->
            val group = bundle.templates.singleOrNull {
                it.email.lowercase() == account.config.email.lowercase()
            }
            // Accounts that already existed, or whose matching group is empty, pass through
            // unchanged.
            if (account.id in addedIds && group != null && group.templates.isNotEmpty()) {
                LocalAccount(
                    id = account.id,
                    config = account.config,
                    pendingTemplateImport = PendingTemplateImport.create(account.config, group),
                )
            } else account
        }
        val next = Workspace(
            1, accounts, pendingRemovals, notificationSettings, pendingAppearanceImport,
        )
        next.validate()
        return ImportResult(next, result.addedIds, result.skippedEmails)
    }

    /**
     * Clears the pending template import once the caller presents its receipt; an unknown account
     * ID makes single throw NoSuchElementException.
     */
    fun finishTemplateImport(accountId: String, receipt: String): Workspace {
        validate()
        val account = accounts.single { it.id == accountId }
        // With nothing pending the same workspace is returned, so a repeated finish call leaves
        // the state as it is.
        val pending = account.pendingTemplateImport ?: return this
        // A receipt from a different import is rejected instead of clearing content it does not
        // belong to.
        check(pending.receipt == receipt)
        val next = Workspace(
            version = version,
            accounts = accounts.map {
                if (it.id == accountId) {
                    // Keeps any pending workspace import and drops only the template one.
                    LocalAccount(it.id, it.config, pendingWorkspaceImport = it.pendingWorkspaceImport)
                } else it
            },
            pendingRemovals = pendingRemovals,
            notificationSettings = notificationSettings,
            pendingAppearanceImport = pendingAppearanceImport,
        )
        next.validate()
        return next
    }

    /**
     * Works like the template-bundle import, but each newly added account can receive one pending
     * workspace import. That import is built from the account's matching template group and
     * focused entry, each gated by its own flag.
     */
    fun importSelected(
        bundle: WorkspaceBundle,
        selected: Set<Int>,
        includeTemplates: Boolean,
        includeFocused: Boolean,
        includeCredentials: Boolean = true,
    ): ImportResult {
        bundle.encode(
            credentials = true,
            templates = true,
            focused = true,
            preferences = true,
        ).fill(0)
        val result = importSelected(bundle.manifest, selected, includeCredentials)
        val addedIds = result.addedIds.toSet()
        val accounts = result.workspace.accounts.map { account ->
            if (account.id !in addedIds) return@map account
            val email = account.config.email.lowercase()
            val templates = if (includeTemplates) {
                bundle.templates.singleOrNull { it.email.lowercase() == email }
                    ?.takeIf { it.templates.isNotEmpty() }
            } else null
            val focused = if (includeFocused) {
                bundle.focused.singleOrNull { it.email.lowercase() == email }
            } else null
            // An account with neither a non-empty template group nor a focused entry stays plain;
            // otherwise create gets whichever of the two was found, with the other passed as null.
            if (templates == null && focused == null) account else LocalAccount(
                id = account.id,
                config = account.config,
                pendingWorkspaceImport = PendingWorkspaceImport.create(
                    account.config, templates, focused,
                ),
            )
        }
        val next = Workspace(
            1, accounts, pendingRemovals, notificationSettings, pendingAppearanceImport,
        )
        next.validate()
        return ImportResult(next, result.addedIds, result.skippedEmails)
    }

    /**
     * Mirrors finishTemplateImport for the workspace import: with nothing pending it returns this,
     * and a wrong receipt throws.
     */
    fun finishWorkspaceImport(accountId: String, receipt: String): Workspace {
        validate()
        val account = accounts.single { it.id == accountId }
        val pending = account.pendingWorkspaceImport ?: return this
        check(pending.receipt == receipt)
        val next = Workspace(
            version = version,
            accounts = accounts.map {
                if (it.id == accountId) {
                    // The third positional argument is the pending template import, which is kept.
                    LocalAccount(it.id, it.config, it.pendingTemplateImport)
                } else it
            },
            pendingRemovals = pendingRemovals,
            notificationSettings = notificationSettings,
            pendingAppearanceImport = pendingAppearanceImport,
        )
        next.validate()
        return next
    }

    /**
     * Drops both pending imports of one account, and any staged appearance import that binds to
     * it, provided the receipt matches the one pending.
     */
    fun discardPendingContent(accountId: String, receipt: String): Workspace {
        validate()
        val account = accounts.single { it.id == accountId }
        // The workspace import's receipt is checked first; validate guarantees at most one of the
        // two exists. With neither pending the value is null and the check fails for any receipt.
        val exactReceipt = account.pendingWorkspaceImport?.receipt
            ?: account.pendingTemplateImport?.receipt
        check(exactReceipt == receipt) { "WORKSPACE-IMPORT-RECEIPT" }
        // If any binding names this account, the whole appearance import is discarded, not only
        // the bindings for this account.
        val appearance = pendingAppearanceImport?.takeUnless {
            it.bindings.any { binding -> binding.account == accountId }
        }
        val next = Workspace(
            version = version,
            accounts = accounts.map {
                // Rebuilt from ID and config alone, without either pending import argument.
                if (it.id == accountId) LocalAccount(it.id, it.config) else it
            },
            pendingRemovals = pendingRemovals,
            notificationSettings = notificationSettings,
            pendingAppearanceImport = appearance,
        )
        next.validate()
        return next
    }

    /**
     * Stages an appearance import for the selected accounts, replacing any earlier one; the
     * default receipt is a fresh random UUID.
     */
    fun withPendingAppearance(
        selected: Set<String>,
        appearance: PortableAppearance,
        expectedRevision: String,
        receipt: String = UUID.randomUUID().toString(),
    ): Workspace {
        validate()
        val pending = PendingAppearanceImport.create(
            accounts, selected, appearance, expectedRevision, receipt,
        )
        // Reusing the current receipt is allowed only when the new import has the same digest, so
        // a retried call with identical input passes. The same receipt with different content
        // throws, while a new receipt replaces whatever was staged.
        check(
            pendingAppearanceImport?.receipt != receipt ||
                pendingAppearanceImport.digest() == pending.digest(),
        ) { "APPEARANCE-IMPORT-RECEIPT" }
        val next = Workspace(
            version, accounts, pendingRemovals, notificationSettings, pending,
        )
        next.validate()
        return next
    }

    /**
     * Clears the staged appearance import when the receipt matches; with nothing staged the
     * workspace is returned unchanged.
     */
    fun finishAppearanceImport(receipt: String): Workspace {
        validate()
        val pending = pendingAppearanceImport ?: return this
        check(pending.receipt == receipt)
        val next = Workspace(
            version, accounts, pendingRemovals, notificationSettings, null,
        )
        next.validate()
        return next
    }

    /**
     * Builds a version-1 manifest of the selected accounts in workspace order, not selection
     * order; the set must be non-empty and every ID in it must exist.
     */
    fun exportSelected(
        selected: Set<String>,
        includeCredentials: Boolean,
    ): Manifest {
        validate()
        check(selected.isNotEmpty() && selected.all { id -> accounts.any { it.id == id } })
        val exported = accounts.filter { it.id in selected }.map { account ->
            val config = account.config
            if (includeCredentials) {
                // With credentials, the config is rebuilt field by field from the same values, so
                // any IMAP password stays in the export.
                Account(
                    config.name,
                    config.email,
                    config.connection,
                    config.identities,
                    config.folders,
                    config.signatures,
                    config.defaults,
                )
            } else config.withoutTransferPassword()
        }
        val manifest = Manifest(1, exported)
        manifest.validate()
        return manifest
    }

    /**
     * Replaces the stored password of one IMAP account and keeps its pending imports and every
     * other field.
     */
    fun withImapPassword(id: String, password: String): Workspace {
        validate()
        // The limit counts UTF-8 bytes, not characters: 2000 two-byte characters give 4000 bytes
        // and pass, while 3000 give 6000 and fail. The temporary byte copy is zeroed in finally
        // whether or not the check passes.
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        try {
            check(password.isNotEmpty() && passwordBytes.size <= 4096)
        } finally { passwordBytes.fill(0) }
        // Needed before the cast on the connection below, which would otherwise throw
        // ClassCastException for a non-IMAP account.
        check(
            accounts.any {
                it.id == id && it.config.connection is Connection.Imap
            },
        )
        val next = Workspace(
            version = version,
            accounts =
                accounts.map { account ->
                    if (account.id != id) {
                        account
                    } else {
                        val config = account.config
                        val connection = config.connection as Connection.Imap
                        LocalAccount(
                            id = account.id,
                            config =
                                Account(
                                    name = config.name,
                                    email = config.email,
                                    connection =
                                        Connection.Imap(
                                            username = connection.username,
                                            imap = connection.imap,
                                            smtp = connection.smtp,
                                            password = password,
                                        ),
                                    identities = config.identities,
                                    folders = config.folders,
                                    signatures = config.signatures,
                                    defaults = config.defaults,
                                ),
                            pendingTemplateImport = account.pendingTemplateImport,
                            pendingWorkspaceImport = account.pendingWorkspaceImport,
                        )
                    }
                },
            pendingRemovals = pendingRemovals,
            notificationSettings = notificationSettings,
            pendingAppearanceImport = pendingAppearanceImport,
        )
        next.validate()
        return next
    }

    /**
     * Sets only the sent folder mapping of an IMAP account, copying drafts, trash, archive and
     * junk; a null folder is stored as null.
     */
    fun withSentFolder(id: String, folder: String?): Workspace {
        validate()
        check(
            accounts.any {
                it.id == id && it.config.connection is Connection.Imap
            },
        )
        val next = Workspace(
            version = version,
            accounts =
                accounts.map { account ->
                    if (account.id != id) account else
                        LocalAccount(account.id, Account(
                            account.config.name,
                            account.config.email,
                            account.config.connection,
                            account.config.identities,
                            FolderMapping(
                                folder,
                                account.config.folders.drafts,
                                account.config.folders.trash,
                                account.config.folders.archive,
                                account.config.folders.junk,
                            ),
                            account.config.signatures,
                            account.config.defaults,
                        ), account.pendingTemplateImport, account.pendingWorkspaceImport)
                },
            pendingRemovals = pendingRemovals,
            notificationSettings = notificationSettings,
            pendingAppearanceImport = pendingAppearanceImport,
        )
        next.validate()
        return next
    }

    /**
     * Sets one of the trash, archive or junk mappings of an IMAP account; any other role throws
     * IllegalArgumentException before the state is validated.
     */
    fun withActionFolder(id: String, role: String, folder: String?): Workspace {
        require(role == "archive" || role == "trash" || role == "junk")
        validate()
        check(accounts.any { it.id == id && it.config.connection is Connection.Imap })
        val next = Workspace(version, accounts.map { account -> if (account.id != id) account else
            LocalAccount(account.id, Account(
                account.config.name, account.config.email, account.config.connection,
                account.config.identities, FolderMapping(
                    account.config.folders.sent,
                    account.config.folders.drafts,
                    if (role == "trash") folder else account.config.folders.trash,
                    if (role == "archive") folder else account.config.folders.archive,
                    if (role == "junk") folder else account.config.folders.junk,
                ), account.config.signatures, account.config.defaults,
            ), account.pendingTemplateImport, account.pendingWorkspaceImport) }, pendingRemovals, notificationSettings, pendingAppearanceImport)
        next.validate()
        return next
    }

    /**
     * Appends a plain-text signature when index is null or replaces an existing one in place. It
     * also updates which signature is the default for new messages, replies and forwards.
     */
    fun withTextSignature(
        id: String,
        index: Int?,
        name: String,
        text: String,
        newDefault: Boolean,
        replyDefault: Boolean,
        forwardDefault: Boolean? = null,
    ): Workspace {
        validate()
        val account = accounts.single { it.id == id }
        // Editing is refused while the account has pending content; the account rebuilt below
        // carries no pending import arguments.
        check(!account.hasPendingContent) { "TEMPLATE-IMPORT-PENDING" }
        val config = account.config
        // Only a signature with no HTML and no images may be replaced by a text one.
        check(
            index == null ||
                (
                    index in config.signatures.indices &&
                        config.signatures[index].html == null &&
                        config.signatures[index].images.isEmpty()
                    ),
        )
        val signature =
            Signature(name = name, text = text)
        signature.validate()
        // An appended signature takes the next index: with two signatures, a null index gives
        // effectiveIndex 2.
        val effectiveIndex = index ?: config.signatures.size
        val signatures = config.signatures.toMutableList()
        if (index == null) signatures.add(signature) else signatures[index] = signature
        // A true flag points that default at the edited signature. A false flag clears it only if
        // it pointed there: reply 1 with index 1 and replyDefault false becomes null, while reply
        // 0 stays 0.
        val defaults =
            SignatureDefaults(
                newMessage = if (newDefault) effectiveIndex else config.defaults.newMessage?.takeIf { it != effectiveIndex },
                reply = if (replyDefault) effectiveIndex else config.defaults.reply?.takeIf { it != effectiveIndex },
                forward = when (forwardDefault) {
                    true -> effectiveIndex
                    false -> config.defaults.forward?.takeIf { it != effectiveIndex }
                    // With forwardDefault left null, the forward default is kept even when it
                    // names the edited signature.
                    null -> config.defaults.forward
                },
            )
        val next =
            Workspace(
                version = version,
                accounts = accounts.map {
                    if (it.id != id) {
                        it
                    } else {
                        LocalAccount(
                            id,
                            Account(
                                name = config.name,
                                email = config.email,
                                connection = config.connection,
                                identities = config.identities,
                                folders = config.folders,
                                signatures = signatures,
                                defaults = defaults,
                            ),
                        )
                    }
                },
                pendingRemovals = pendingRemovals,
                notificationSettings = notificationSettings,
                pendingAppearanceImport = pendingAppearanceImport,
            )
        next.validate()
        return next
    }

    /**
     * Sets or clears the three default choices for one existing signature without touching the
     * signature list.
     */
    fun withSignatureDefaults(
        id: String,
        index: Int,
        newDefault: Boolean,
        replyDefault: Boolean,
        forwardDefault: Boolean,
    ): Workspace {
        validate()
        val account = accounts.single { it.id == id }
        check(!account.hasPendingContent) { "TEMPLATE-IMPORT-PENDING" }
        val config = account.config
        check(index in config.signatures.indices)
        // A selected default is set to index. Otherwise a default that pointed at index is cleared
        // and any other is kept: current 2 stays 2, and current 0 with index 0 becomes null.
        fun choice(index: Int, selected: Boolean, current: Int?) =
            when {
                selected -> index
                current == null -> null
                current == index -> null
                else -> current
            }
        val defaults = SignatureDefaults(
            newMessage = choice(index, newDefault, config.defaults.newMessage),
            reply = choice(index, replyDefault, config.defaults.reply),
            forward = choice(index, forwardDefault, config.defaults.forward),
        )
        val next = Workspace(version, accounts.map { candidate ->
            if (candidate.id != id) candidate else LocalAccount(id, Account(
                config.name, config.email, config.connection, config.identities,
                config.folders, config.signatures, defaults,
            ))
        }, pendingRemovals, notificationSettings, pendingAppearanceImport)
        next.validate()
        return next
    }

    /**
     * Adds or replaces the settings for one existing account; map plus overwrites any entry
     * already stored under the same ID.
     */
    fun withNotificationSettings(id: String, settings: MailNotificationSettings): Workspace {
        validate()
        check(accounts.any { it.id == id })
        settings.validate()
        return Workspace(
            version, accounts, pendingRemovals,
            notificationSettings + (id to settings), pendingAppearanceImport,
        ).also(Workspace::validate)
    }

    /**
     * Removes the account and its notification settings and records its ID in pendingRemovals.
     * validate on the result then requires that ID to be a UUID and caps the list at 100.
     */
    fun markRemoval(id: String): Workspace {
        check(accounts.any { it.id == id })
        return Workspace(1, accounts.filterNot { it.id == id }, pendingRemovals + id, notificationSettings - id, pendingAppearanceImport).also(Workspace::validate)
    }
    /**
     * Empties the pending removal list and keeps everything else.
     */
    fun finishRemovals() = Workspace(1, accounts, emptyList(), notificationSettings, pendingAppearanceImport)

    companion object {
        // 16 MiB, that is 16,777,216 bytes; larger input is rejected before any decoding.
        const val MAX_BYTES = 16 * 1024 * 1024
        fun decode(bytes: ByteArray): Workspace {
            check(bytes.size <= MAX_BYTES)
            // A fresh decoder reports malformed UTF-8 by throwing CharacterCodingException rather
            // than substituting replacement characters.
            val rawJson = Charsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes)).toString()
            var workspace = json.decodeFromString(Workspace.serializer(), rawJson)
            workspace.validate()
            // The raw JSON is parsed a second time because the decoded settings cannot show
            // whether a key was actually present in storage.
            val rawSettings = json.parseToJsonElement(rawJson).jsonObject["notificationSettings"]
                ?.jsonObject
            // Iterates the map of the first decoded workspace, so reassigning workspace inside the
            // loop does not disturb the iteration; withNotificationSettings validates each rebuilt
            // entry.
            workspace.notificationSettings.forEach { (id, settings) ->
                if (
                    rawSettings?.get(id)?.jsonObject?.containsKey("previewPreferenceVersion") != true
                ) {
                    // Settings stored without a preview preference version get summaries turned on.
                    workspace = workspace.withNotificationSettings(
                        id,
                        MailNotificationSettings(
                            settings.enabled, settings.focusedOnly,
                            previews = true, settings.quietStart, settings.quietEnd,
                        ),
                    )
                }
            }
            return workspace
        }

        private val json = Json {
            // Any key without a matching property makes decoding fail.
            ignoreUnknownKeys = false
            // Default values are written out too, so encoded JSON lists every field.
            encodeDefaults = true
            // The type field of polymorphic values is named provider in the JSON.
            classDiscriminator = "provider"
        }
    }
}

/**
 * Returns the same instance when there is nothing to strip, that is for non-IMAP connections and
 * for IMAP connections without a password. Otherwise it returns a copy whose IMAP connection is
 * built without the password argument.
 */
fun Account.withoutTransferPassword(): Account {
    val connection = connection as? Connection.Imap ?: return this
    if (connection.password == null) return this
    return Account(
        name = name,
        email = email,
        connection = Connection.Imap(
            username = connection.username,
            imap = connection.imap,
            smtp = connection.smtp,
        ),
        identities = identities,
        folders = folders,
        signatures = signatures,
        defaults = defaults,
    )
}
