/*
 * Signature mode of a portable template, serialized under the lowercase names below.
 */
package app.garrania.transfer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PortableSignatureKind {
    @SerialName("none")
    NONE,

    @SerialName("preferred")
    PREFERRED,

    @SerialName("specific")
    SPECIFIC,
}
