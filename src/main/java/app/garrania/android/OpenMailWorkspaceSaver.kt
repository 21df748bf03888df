/*
 * Adapts the account vault into a function type that saves each workspace passed in.
 */
package app.garrania.android

import app.garrania.transfer.Workspace

private class OpenMailWorkspaceSaver(private val accountVault: AccountVault) : (Workspace) -> Unit {
    override fun invoke(workspace: Workspace) = accountVault.save(workspace)
}
