// Stands for the native core's Gmail attachments (NATIVE.md §1.4 gmailAttachmentsNative, §1.9
// readGmailAttachmentNative): the attachment inventory of one Gmail message as the played Gmail
// server's copy of it holds them, each file named by its Gmail part id (the MIME section as dotted
// digits, "0" for a message of one part); with a part id, that part is downloaded and saved in the
// store, from which readGmailAttachmentNative and the Gmail invitation preview
// (cached_invitation_preview with part {kind: "gmail", part}) read it. A file's descriptor is
// {part, attachment_id}, the id being the SHA-256 of the part's bytes.
package app.garrania.host

import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64

/** One saved part of a Gmail message ([content] in base64). */
@Serializable
class SavedGmailPart(
    val account: String,
    val messageId: String,
    val part: String,
    val name: String,
    val mediaType: String,
    val attachmentId: String,
    val content: String,
)

object GmailFiles {
    private fun partId(section: List<Int>) = section.joinToString(".").ifEmpty { "0" }

    private fun attachmentId(bytes: ByteArray) = CoreStore.hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun saved(store: CoreStore, message: CachedMessage, part: String) =
        store.state.gmailParts.firstOrNull { it.account == message.account && it.messageId == message.messageId && it.part == part }

    /**
     * {message_id, thread_id, history_id, part_id?}: the message's attachments on the server; with
     * part_id, that one is saved first. The thread and history must be the saved message's.
     */
    fun attachments(handle: Long, token: Long, payload: JSONObject, access: String): String {
        val gmail = GmailNetwork.signIn(handle, token, payload, access)
        val store = gmail.store
        val key = JSONObject().put("account", gmail.account.id).put("provider", "gmail").put("message_id", payload.text("message_id"))
        val message = synchronized(store) { store.message(key) }
        if (payload.text("thread_id") != message.threadId || payload.text("history_id") != message.internalDate.toString()) refuse(CONFLICT)
        val raw = MailServers.mailbox(gmail.address) { box ->
            box.folders.flatMap { it.messages }.firstOrNull { it.id == message.messageId }?.raw
        } ?: refuse(CONFLICT)
        val parts = Mime.parse(raw).attachments()
        val wanted = payload.optString("part_id").takeIf { payload.has("part_id") }
        return synchronized(store) {
            if (wanted != null) {
                val part = parts.firstOrNull { partId(it.section) == wanted } ?: refuse(INPUT)
                store.state.gmailParts.removeAll { it.account == message.account && it.messageId == message.messageId && it.part == wanted }
                store.state.gmailParts += SavedGmailPart(
                    message.account, message.messageId, wanted, part.fileName ?: "attachment", part.type,
                    attachmentId(part.content), Base64.getEncoder().encodeToString(part.content),
                )
                store.save()
            }
            val files = parts.map { part ->
                val id = partId(part.section)
                JSONObject()
                    .put("descriptor", JSONObject().put("part", id).put("attachment_id", attachmentId(part.content)))
                    .put("name", part.fileName ?: "attachment").put("media_type", part.type).put("bytes", part.content.size)
                    .put("inline", part.inline).put("part", id)
                    .put("cached", saved(store, message, id)?.attachmentId == attachmentId(part.content))
            }
            JSONObject().put("account", gmail.account.id).put("email", gmail.account.email).put("message_id", message.messageId)
                .put("thread_id", message.threadId).put("history_id", message.internalDate.toString())
                .put("files", JSONArray(files)).put("complete", true).toString()
        }
    }

    /** {key, thread_id, history_id, file: descriptor}: the saved bytes of that part. */
    fun read(handle: Long, payload: ByteArray): ByteArray {
        val store = HostCore.store(handle)
        return guarded {
            val command = JSONObject(String(payload, Charsets.UTF_8))
            val file = command.getJSONObject("file")
            synchronized(store) {
                val message = store.message(command.getJSONObject("key")).takeIf { it.provider == "gmail" } ?: refuse(INPUT)
                if (command.text("thread_id") != message.threadId) refuse(INPUT)
                val part = saved(store, message, file.text("part")) ?: refuse(INPUT)
                if (part.attachmentId != file.text("attachment_id")) refuse(CONFLICT)
                Base64.getDecoder().decode(part.content)
            }
        }
    }

    /** A saved part of a Gmail message as a MIME leaf, for the invitation preview. */
    fun leaf(store: CoreStore, message: CachedMessage, part: String): MimePart {
        val saved = saved(store, message, part) ?: refuse(INPUT)
        val headers = listOf("Content-Type" to saved.mediaType, "Content-Disposition" to "attachment; filename=\"${saved.name}\"")
        return MimePart(headers, Base64.getDecoder().decode(saved.content), emptyList(), part.split('.').mapNotNull(String::toIntOrNull))
    }
}
