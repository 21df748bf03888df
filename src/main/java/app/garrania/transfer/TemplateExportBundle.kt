/*
 * Merges a manifest of portable accounts with per-account template sources into a transfer bundle.
 * Manifest accounts and selected local accounts are paired by position, and each pair finds its
 * source by local id. Template signature references are rewritten from indices into the source's
 * signature list to indices into the account's merged signature list.
 */
package app.garrania.transfer

import java.util.Locale

object TemplateExportBundle {
    fun merge(
        manifest: Manifest,
        selected: List<LocalAccount>,
        sources: List<TemplateExportSource>
    ): TransferBundle {
        manifest.validate()
        // Emails are compared case-insensitively and in order, so the same accounts selected in a
        // different order fail this check.
        check(manifest.accounts.map { it.email.lowercase(Locale.ROOT) } == selected.map { it.config.email.lowercase(Locale.ROOT) })
        check(selected.map { it.id }.toSet().size == selected.size)
        check(selected.all { !it.hasPendingContent })
        // With the id uniqueness check, this gives every selected id exactly one source, so single
        // below finds one match.
        check(sources.size == selected.size && sources.map { it.account }.toSet() == selected.map { it.id }.toSet())
        val accounts = mutableListOf<Account>()
        val templates = manifest.accounts.zip(selected).map { (portable, local) ->
            val source = sources.single { it.account == local.id }
            check(source.signatures.size <= 100)
            source.signatures.forEach { it.validate() }
            source.group.validateFor(portable.email, source.signatures.size)
            val signatures = portable.signatures.toMutableList()
            val mapped = source.group.templates.map { template ->
                val mappedSignature = if (template.signature.kind == PortableSignatureKind.SPECIFIC) {
                    val candidate = source.signatures[checkNotNull(template.signature.index)]
                    // A source signature equal in name, text, html and images reuses the existing
                    // slot; otherwise it is appended, so with two manifest signatures a new one
                    // gets index 2.
                    val index = signatures.indexOfFirst { same(it, candidate) }
                    if (index >= 0) PortableTemplateSignature(PortableSignatureKind.SPECIFIC, index)
                    else {
                        check(signatures.size < 100)
                        signatures += candidate
                        PortableTemplateSignature(PortableSignatureKind.SPECIFIC, signatures.lastIndex)
                    }
                } else template.signature
                PortableTemplate(template.name, template.subject, template.body, template.html, mappedSignature)
            }
            accounts += Account(
                portable.name,
                portable.email,
                portable.connection,
                portable.identities,
                portable.folders,
                signatures,
                portable.defaults
            )
            PortableTemplateGroup(portable.email, mapped)
        }
        return TransferBundle(2, Manifest(1, accounts), templates).also {
            // Encode once as a check, then clear the resulting bytes.
            it.encode(true, true).fill(0)
        }
    }

    private fun same(left: Signature, right: Signature): Boolean =
        left.name == right.name && left.text == right.text && left.html == right.html &&
            left.images.size == right.images.size &&
            left.images.zip(right.images).all { (a, b) ->
                a.contentId == b.contentId && a.pngBase64 == b.pngBase64
            }
}
