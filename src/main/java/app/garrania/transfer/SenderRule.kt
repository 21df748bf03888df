/*
 * Serializable rule pairing a sender string with a PortableCategory.
 */
package app.garrania.transfer

import kotlinx.serialization.Serializable

@Serializable
class SenderRule(
    val sender: String,
    val category: PortableCategory,
)
