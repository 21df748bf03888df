package app.garrania.transfer

import kotlinx.serialization.Serializable

/** App-wide preferences. */
@Serializable
class AppPreferences(
    val appearance: PortableAppearance,
)
