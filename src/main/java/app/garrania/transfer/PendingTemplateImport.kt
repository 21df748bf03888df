/*
 * Holds a template import waiting to be applied: a receipt id plus fresh UUIDs, one per account
 * signature and one per template in the group. create makes every id randomly and then calls
 * validate, so a deserialized copy can be re-checked against the account with the same rules.
 */
package app.garrania.transfer

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable class PendingTemplateImport(
    val receipt: String,
    val group: PortableTemplateGroup,
    val signatureIds: List<String>,
    val templateIds: List<String>
) {
    fun validate(account: Account) {
        group.validateFor(account.email, account.signatures.size)
        // Caps templates and signatures at 100 each; an empty template group fails here.
        check(group.templates.isNotEmpty() && group.templates.size <= 100 &&
                account.signatures.size <= 100)
        // Each signature and template needs exactly one id, matched by count.
        check(signatureIds.size == account.signatures.size &&
                templateIds.size == group.templates.size)
        // Every id must be a distinct UUID in canonical form.
        val ids = listOf(receipt) + signatureIds + templateIds
        check(ids.all { UUID.fromString(it).toString() == it } &&
                ids.toSet().size == ids.size)
    }
    companion object {
        fun create(account: Account, group: PortableTemplateGroup): PendingTemplateImport =
            PendingTemplateImport(
                UUID.randomUUID().toString(),
                group,
                List(account.signatures.size) { UUID.randomUUID().toString() },
                List(group.templates.size) { UUID.randomUUID().toString() }
            ).also { it.validate(account) }
    }
}
