/*
 * Serializable template record; html and signature fall back to defaults when missing from input.
 */
package app.garrania.transfer

import kotlinx.serialization.Serializable

@Serializable
class PortableTemplate(
    val name: String,
    val subject: String,
    val body: String,
    val html: String? = null,
    val signature: PortableTemplateSignature = PortableTemplateSignature()
)
