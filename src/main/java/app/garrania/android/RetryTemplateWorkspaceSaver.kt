/*
 * Exposes accountVault.save as a (Workspace) -> Unit so callers can pass it as a plain function.
 */
package app.garrania.android

import app.garrania.transfer.Workspace

private class RetryTemplateWorkspaceSaver(private val accountVault: AccountVault) : (Workspace) -> Unit {
    override fun invoke(workspace: Workspace) = accountVault.save(workspace)
}
