/*
 * Applies import steps that a saved workspace still owes in the core, one account at a time, and
 * records each as finished. Before each step, and after a failed one, it reloads the workspace
 * through latest; if that no longer matches what this pass holds, the pass stops and returns the
 * reloaded workspace.
 */
package app.garrania.android

import app.garrania.transfer.Workspace
import java.security.MessageDigest

object TemplateImportRecovery {
    /**
     * Compares the two workspaces by their encoded bytes with MessageDigest.isEqual and zeroes
     * both buffers afterwards.
     */
    private fun same(a: Workspace, b: Workspace): Boolean {
        val left = a.encode()
        val right = try {
            b.encode()
        } catch (e: Exception) {
            // If the second encoding fails, the first buffer is still zeroed.
            left.fill(0)
            throw e
        }
        try {
            return MessageDigest.isEqual(left, right)
        } finally {
            left.fill(0)
            right.fill(0)
        }
    }

    /** Apply at most one stored obligation per account, revalidating each. */
    fun recover(
        session: NativeMailCore.Session,
        original: Workspace,
        registered: Set<String>,
        admit: (Workspace, () -> Unit) -> Unit,
        persist: (Workspace, Workspace) -> Unit,
        latest: () -> Workspace,
    ): Workspace {
        var workspace = original
        for (candidate in original.accounts) {
            val server = candidate.pendingWorkspaceImport
            val digest = candidate.pendingTemplateImport
            if (server == null && digest == null) continue
            // Accounts that did not register are left for a later start.
            if (candidate.id !in registered) continue
            try {
                val current = latest()
                if (!same(workspace, current)) return current
                admit(workspace) {
                    // A staged workspace import is applied in place of templates when both are
                    // owed.
                    if (server != null) session.applyStagedWorkspace(candidate)
                    else session.applyStagedTemplates(candidate)
                }
                val finished = if (server != null) {
                    workspace.finishWorkspaceImport(candidate.id, server.receipt)
                } else {
                    workspace.finishTemplateImport(candidate.id, checkNotNull(digest).receipt)
                }
                // persist gets the expected workspace and the new one.
                persist(workspace, finished)
                workspace = finished
            } catch (_: Exception) {
                // If the saved workspace cannot even be read, the pass returns what it has.
                val current = try { latest() } catch (_: Exception) { return workspace }
                if (!same(workspace, current)) return current
                // The obligation stays in place for a later attempt.
                continue
            }
        }
        return workspace
    }
}
