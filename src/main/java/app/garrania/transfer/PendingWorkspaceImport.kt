/*
 * Records a pending workspace import: a receipt id, the account settings fingerprint it targets,
 * and optional template and focused-group parts. create builds it and validates it in one step.
 * validate rejects an import with neither part, or one whose target no longer matches the
 * account's current fingerprint.
 */
package app.garrania.transfer

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable class PendingWorkspaceImport(
    val receipt: String,
    val target: String,
    val templates: PendingTemplateImport?,
    val focused: FocusedGroup?
) {
    /**
     * Puts the receipt first, then the nested template ids; a focused group adds none.
     */
    fun ids(): List<String> = listOf(receipt) + (templates?.let {
        listOf(it.receipt) + it.signatureIds + it.templateIds
    } ?: emptyList())

    fun validate(account: Account) {
        check(templates != null || focused != null)
        check(target == accountSettingsFingerprint(account)) { "WORKSPACE-IMPORT-TARGET" }
        templates?.validate(account)
        focused?.let { WorkspaceBundle(3, Manifest(1, listOf(account)), emptyList(),
            listOf(it), null).validate() }
        // Every id must be a distinct canonical random (version 4) UUID.
        check(ids().all { UUID.fromString(it).toString() == it &&
            UUID.fromString(it).version() == 4 &&
            UUID.fromString(it).variant() == 2 } &&
            ids().toSet().size == ids().size)
    }
    companion object {
        fun create(account: Account, templates: PortableTemplateGroup?,
                   focused: FocusedGroup?): PendingWorkspaceImport =
            PendingWorkspaceImport(
                UUID.randomUUID().toString(),
                accountSettingsFingerprint(account),
                templates?.takeIf { it.templates.isNotEmpty() }?.let {
                    // An empty template group becomes null here, so the nested non-empty check is
                    // never reached.
                    PendingTemplateImport.create(account, it)
                },
                focused
            ).also { it.validate(account) }
    }
}
