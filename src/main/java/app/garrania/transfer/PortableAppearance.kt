/*
 * Appearance choices serialized under the lowercase names system, light or dark.
 */
package app.garrania.transfer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable enum class PortableAppearance { @SerialName("system") SYSTEM, @SerialName("light") LIGHT, @SerialName("dark") DARK }
