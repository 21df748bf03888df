/*
 * Takes a fixed copy of a draft editor's fields and a JSON payload, so that AI-suggested reply
 * text is built against exactly that content. The constructor refuses to take the copy unless the
 * editor is idle and its revision is 32 lowercase hex characters. Callers use sameContent and
 * current to check that the live editor still matches before using a candidate. candidate starts
 * from a fresh copy of the payload on each call.
 */
package app.garrania.android

import org.json.JSONObject

class ReplyAiSnapshot(initialEditor: DraftEditor, payload: JSONObject) {
    val editor: DraftEditor = initialEditor
    val account = editor.account
    val revision = checkNotNull(editor.revision)
    val version = editor.editVersion

    private val to = editor.to
    private val cc = editor.cc
    private val bcc = editor.bcc
    val subject = editor.subject
    private val body = editor.body
    private val html = editor.html
    private val context = editor.replyContext
    /**
     * Attachments are compared by id, name and bytes, and order counts because List equality is
     * ordered.
     */
    private val files = editor.attachments.map { Triple(it.id, it.name, it.bytes) }
    /**
     * The payload is kept as a string, so each payload() call returns a new JSONObject that can be
     * changed without affecting the next.
     */
    private val json = payload.toString()

    init {
        // Construction throws IllegalStateException if the editor is dirty, saving, blocked,
        // handing off or has a pending rich body.
        check(current(initialEditor))
        require(revision.matches(Regex("[0-9a-f]{32}")))
    }

    /**
     * value === editor demands the very same instance; an equal copy of the editor fails.
     */
    fun sameContent(value: DraftEditor): Boolean =
        value === editor && value.revision == revision &&
            value.editVersion == version && value.to == to &&
            value.cc == cc && value.bcc == bcc && value.subject == subject &&
            value.body == body && value.html == html &&
            value.replyContext == context &&
            value.attachments.map { Triple(it.id, it.name, it.bytes) } == files

    fun current(value: DraftEditor): Boolean =
        sameContent(value) && !editor.dirty && !editor.saving &&
            !editor.saveBlocked && !editor.richError && !editor.handingOff &&
            !editor.closeAfterSave && editor.pendingRichBody == null

    fun payload(): JSONObject = JSONObject(json)

    fun key(): JSONObject = JSONObject(checkNotNull(context))
        .getJSONObject("source")

    fun candidate(text: String, replace: Boolean = false): JSONObject {
        // The limit counts UTF-8 bytes, so 12000 ASCII characters pass but fewer multibyte
        // characters do.
        require(text.isNotBlank() && text.toByteArray().size <= 12000)
        // For text "Hi", separated is "Hi\n\n", which goes in front of the stored body unless
        // replace is set.
        val separated = buildString {
            append(text)
            append("\n\n")
        }
        return payload().put("body", if (replace) text else separated + body).also { value ->
            if (html != null) {
                RichComposeBody.decode(html)
                val inserted = RichComposeBody.encode(separated, emptyList())
                val candidateHtml = if (replace) {
                    RichComposeBody.encode(text, emptyList())
                } else {
                    // When not replacing, the encoded insertion minus its last six characters is
                    // joined to the stored html that follows its first '>'.
                    inserted.dropLast(6) +
                        html.substring(html.indexOf('>') + 1)
                }
                value.put("html", candidateHtml)
            }
        }
    }
}
