package app.garrania.transfer

import kotlinx.serialization.Serializable

/** Paths of the well-known folders by role. */
@Serializable
class FolderMapping(
    val sent: String? = null,
    val drafts: String? = null,
    val trash: String? = null,
    val archive: String? = null,
    val junk: String? = null,
)
