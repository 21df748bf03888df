/*
 * Two categories, serialized under the lowercase names priority and other.
 */
package app.garrania.transfer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable enum class PortableCategory { @SerialName("priority") PRIORITY, @SerialName("other") OTHER }
