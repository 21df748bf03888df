/*
 * Serializable account record that pairs an id and configuration with optional pending template
 * and workspace imports.
 */
package app.garrania.transfer

import kotlinx.serialization.Serializable

@Serializable
class LocalAccount(
    val id: String,
    val config: Account,
    val pendingTemplateImport: PendingTemplateImport? = null,
    val pendingWorkspaceImport: PendingWorkspaceImport? = null,
) {
    /**
     * True if at least one of the two pending imports is non-null.
     */
    val hasPendingContent: Boolean get() = pendingTemplateImport != null || pendingWorkspaceImport != null
}
