package app.garrania.android

import app.garrania.transfer.PendingAppearanceImport
import app.garrania.transfer.Workspace

/** Recovers a pending appearance import recorded in the workspace, keeping the source on failure. */
object AppearanceImportRecovery {
    fun recover(vault: AccountVault, source: Workspace, store: AppearancePreferenceStore): Workspace {
        val pending = source.pendingAppearanceImport ?: return source
        // Any exception returns the source unchanged, so its pending import stays recorded for
        // another attempt.
        return try {
            vault.recoverAppearance(pending, store)
        } catch (_: Exception) {
            source
        }
    }
}
