/*
 * Serializable signature reference: a kind, defaulting to NONE, and an optional index.
 */
package app.garrania.transfer

import kotlinx.serialization.Serializable

@Serializable
class PortableTemplateSignature(
    val kind: PortableSignatureKind = PortableSignatureKind.NONE,
    val index: Int? = null,
)
