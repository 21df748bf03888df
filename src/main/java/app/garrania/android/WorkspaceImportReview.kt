/*
 * Holds encoded snapshots of the destination workspace and of an import bundle while the user
 * reviews the import, then applies the chosen parts. The constructor captures both, derives the
 * manifest and per-account counts shown in review, and fixes one random receipt. Stage refuses to
 * run if the current workspace or the decoded manifest no longer matches those snapshots. Close
 * zeroes both byte arrays, and the other public methods throw IllegalStateException once closed.
 */
package app.garrania.android

import app.garrania.transfer.ImportResult
import app.garrania.transfer.Manifest
import app.garrania.transfer.PortableAppearance
import app.garrania.transfer.Workspace
import app.garrania.transfer.WorkspaceBundle
import java.security.MessageDigest
import java.util.UUID

/** Private staging state for a workspace import under review. */
class WorkspaceImportReview(
    source: Workspace,
    bundle: WorkspaceBundle,
    private val appearanceRevision: String?,
) : AutoCloseable {
    private val destination = source.encode()
    private val payload = bundle.encode(true, true, true, true)
    /**
     * The manifest is read back from the encoded payload, so review shows what stage will later
     * decode.
     */
    val manifest: Manifest = WorkspaceBundle.decodeAuthenticated(payload).manifest
    val templateCounts: Map<String, Int> = bundle.templates.associate { it.email to it.templates.size }
    val focusedCounts: Map<String, Int> = bundle.focused.associate { it.email to it.senders.size }
    val appearance: PortableAppearance? = bundle.preferences?.appearance
    /**
     * Requires an appearance in the bundle, a supplied revision and no appearance import already
     * pending in the workspace.
     */
    val canApplyAppearance: Boolean =
        appearance != null && appearanceRevision != null && source.pendingAppearanceImport == null
    val existingEmails: Set<String> = source.accounts.map { it.config.email.lowercase() }.toSet()
    private var closed = false
    private val receipt = UUID.randomUUID().toString()

    @Synchronized
    fun validateNative(session: NativeMailCore.Session) {
        check(!closed)
        session.reviewWorkspace(WorkspaceBundle.decodeAuthenticated(payload))
    }

    @Synchronized
    fun destination(): Workspace {
        check(!closed)
        return Workspace.decode(destination)
    }

    @Synchronized
    fun stage(
        current: Workspace,
        selected: Set<Int>,
        templates: Boolean,
        focused: Boolean,
        preferences: Boolean,
        includeCredentials: Boolean = false,
    ): ImportResult {
        check(!closed) { "WORKSPACE-REVIEW-CLOSED" }
        val currentEncoded = current.encode()
        try {
            // Any byte difference from the snapshot taken at construction aborts; the fresh
            // encoding is zeroed either way.
            check(MessageDigest.isEqual(destination, currentEncoded)) {
                "WORKSPACE-REVIEW-CHANGED"
            }
        } finally {
            currentEncoded.fill(0)
        }
        val bundle = WorkspaceBundle.decodeAuthenticated(payload)
        val expected = manifest.encode(true)
        val reviewed = bundle.manifest.encode(true)
        try {
            check(MessageDigest.isEqual(expected, reviewed)) {
                "WORKSPACE-REVIEW-CHANGED"
            }
        } finally {
            expected.fill(0)
            reviewed.fill(0)
        }
        // Each requested component must have content; templates need at least one account with a
        // non-empty template list.
        check(!templates || bundle.templates.any { it.templates.isNotEmpty() }) {
            "WORKSPACE-REVIEW-COMPONENT"
        }
        check(!focused || bundle.focused.isNotEmpty()) { "WORKSPACE-REVIEW-COMPONENT" }
        check(!preferences || canApplyAppearance) { "WORKSPACE-REVIEW-APPEARANCE" }
        val result = current.importSelected(
            bundle, selected.toSet(), templates, focused, includeCredentials,
        )
        if (!preferences) return result
        // Each selected value indexes the manifest's accounts; the appearance goes to every
        // workspace account, new or already present, whose lowercase email matches one of those
        // entries.
        val importedEmails = selected
            .map { bundle.manifest.accounts[it].email.lowercase() }
            .toSet()
        val targetIds = result.workspace.accounts
            .filter { it.config.email.lowercase() in importedEmails }
            .map { it.id }
            .toSet()
        val withAppearance = result.workspace.withPendingAppearance(
            selected = targetIds,
            appearance = checkNotNull(bundle.preferences).appearance,
            expectedRevision = checkNotNull(appearanceRevision),
            receipt = receipt,
        )
        return ImportResult(
            workspace = withAppearance,
            addedIds = result.addedIds,
            skippedEmails = result.skippedEmails,
        )
    }

    @Synchronized
    override fun close() {
        if (!closed) {
            closed = true
            payload.fill(0)
            destination.fill(0)
        }
    }
}
