// Stands for two more parts of the native core's compose side: the check of images a draft takes as
// inline (cid:) parts (attachFileNative with {operation: normalize_inline_images}), and the IMAP read
// of a message's reply context (fetchReplyContextNative), which saves the message a reply answers
// again when the store no longer holds it.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject

object ComposeParts {
    private val signatures = listOf(
        "image/png" to byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A),
        "image/jpeg" to byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()),
        "image/gif" to "GIF8".toByteArray(),
    )

    private fun imageType(content: ByteArray): String? =
        signatures.firstOrNull { (_, magic) -> content.size >= magic.size && magic.indices.all { content[it] == magic[it] } }?.first
            ?: "image/webp".takeIf { content.size >= 12 && String(content, 0, 4, Charsets.US_ASCII) == "RIFF" && String(content, 8, 4, Charsets.US_ASCII) == "WEBP" }

    /**
     * [files] ({id, name, media_type, bytes}) with their bytes one after another in [content]: each must
     * be a PNG, JPEG, GIF or WebP image; gives the files with the media type their bytes show, marked inline.
     */
    fun normalizeInlineImages(files: JSONArray, content: ByteArray): String {
        var offset = 0
        val normalized = List(files.length()) { index ->
            val file = files.getJSONObject(index)
            val bytes = file.getInt("bytes")
            if (bytes <= 0 || offset + bytes > content.size) refuse(INPUT)
            val type = imageType(content.copyOfRange(offset, offset + bytes)) ?: refuse(INPUT)
            offset += bytes
            JSONObject(file.toString()).put("media_type", type).put("inline", true)
        }
        if (normalized.isEmpty() || offset != content.size) refuse(INPUT)
        return JSONArray(normalized).toString()
    }

    /**
     * fetchReplyContextNative: {config: imapSettings, key} in; the message at the key's folder, UID
     * validity and UID on the account's IMAP server is saved in the store with its headers:
     * {account, message_id, cached}.
     */
    fun fetchReplyContext(handle: Long, token: Long, payload: JSONObject, password: String): String {
        HostCore.token(handle, token, HostCore.Kind.NETWORK)
        val store = HostCore.store(handle)
        val config = payload.getJSONObject("config")
        val key = payload.getJSONObject("key")
        return synchronized(store) {
            val account = store.account(key.text("account")).takeIf { it.provider == "imap" && it.id == config.text("id") } ?: refuse(INPUT)
            val address = MailServers.imapLogin(config, password)
            val (folder, server) = MailServers.mailbox(address) { box ->
                box.folder(key.text("folder"))?.takeIf { it.uidValidity == key.getLong("uid_validity") }
                    ?.let { folder -> folder.messages.firstOrNull { it.uid == key.getLong("uid") }?.let { folder to it } }
            } ?: refuse(INPUT)
            val cached = store.state.messages.firstOrNull { it.account == account.id && CoreStore.sameKey(it, key) }
            if (cached == null) {
                store.state.messages += MailNetwork.summary(account, folder, server).apply { raw = server.raw }
            } else if (cached.raw == null) {
                cached.raw = server.raw
            }
            store.save()
            JSONObject().put("account", account.id)
                .put("message_id", Mime.parse(server.raw).header("Message-ID")?.trim() ?: JSONObject.NULL)
                .put("cached", true).toString()
        }
    }
}
