package app.garrania.android

import org.json.JSONArray

/**
 * One attachment of a received IMAP message; section is the MIME part path that readAttachment
 * and fetchAttachment take, and cached tells whether its bytes are saved on this device.
 */
class IncomingFile(
    val name: String,
    val mediaType: String,
    val bytes: Long,
    val inline: Boolean,
    val cached: Boolean,
    val section: JSONArray,
)
