/*
 * Wraps the account vault as a plain function that saves whatever workspace it is given.
 */
package app.garrania.android

import app.garrania.transfer.Workspace

/**
 * Being private, this class can only be constructed inside this file.
 */
private class ImportSelectedWorkspaceSaver(private val accountVault: AccountVault) : (Workspace) -> Unit {
    override fun invoke(workspace: Workspace) = accountVault.save(workspace)
}
