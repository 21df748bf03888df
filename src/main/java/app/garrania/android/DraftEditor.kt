/*
 * Holds the editable state of one draft: recipients, subject, body and attachments, plus flags and
 * counters for saving and rich-text rendering. The handoff method builds one DraftHandoff on its
 * first call, with a random UUID as request id, and keeps it. From then on, handingOff reads true
 * and later calls ignore their arguments.
 */
package app.garrania.android

import android.text.SpannableString
import org.json.JSONObject
import java.util.UUID

class DraftEditor(
    val account: String,
    var revision: String?,
    var to: String,
    var cc: String,
    var bcc: String,
    var subject: String,
    var body: String,
    val replyContext: String? = null,
    var attachments: List<DraftAttachment> = emptyList(),
) {
    var html: String? = null
    var pendingRichBody: SpannableString? = null
    var richError = false
    /**
     * Starts equal to the constructor's revision but is a separate field, so changing revision
     * later does not update it.
     */
    internal var workerRevision = revision
    private var handoff: DraftHandoff? = null
    val handingOff: Boolean
        get() = handoff != null
    var templates: DraftTemplates? = null
    var recipientChoices: RecipientChoices? = null
    var dirty = false
    var signatureNotice: String = ""
    var saving = false
    internal var flushRequested = false
    internal var closeAfterSave = false
    internal var editVersion: Long = 0L
    internal var bodyReplacementVersion: Long = 0L
    internal var addressReplacementVersion: Long = 0L
    internal var saveBlocked = false
    /**
     * Chosen once from the constructor's revision; assigning revision afterwards leaves this text
     * unchanged.
     */
    var saveStatus =
        if (revision == null) "Edits will be saved automatically on this device." else "Saved on this device."

    /** Starts the handoff once; later calls return the same request id, revision and payload. */
    internal fun handoff(revision: String, payload: JSONObject): Triple<String, String, JSONObject> {
        // The elvis operator runs the constructor only while handoff is null, so the first call's
        // revision and payload win.
        val active = handoff
            ?: DraftHandoff(UUID.randomUUID().toString(), revision, payload).also { handoff = it }
        return Triple(active.request, active.revision, active.payload)
    }
}
