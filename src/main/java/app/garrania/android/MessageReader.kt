/*
 * Holds one opened message's headers and bodies, along with mutable per-message state for remote
 * images, calendar invitations, body loading, Gmail actions, flags, moves and the conversation
 * thread. Identity checks go through matchesDisplayKey, which accepts the raw key or any key that
 * parses to the same notification target.
 */
package app.garrania.android

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject

class MessageReader(
    val key: String,
    val subject: String,
    val from: String,
    val plain: String?,
    val html: String?,
    val offline: Boolean,
    val notice: String,
    var files: List<IncomingFile>? = null,
) {
    // Normalized notification-target key, so differently formed keys for the same message still match.
    private val displayKey: String? by lazy {
        // Computed once on first use; it is null when the raw key fails to parse.
        MailNotificationTarget.parse(key)?.key
    }

    /**
     * Exact equality with key is tried first. Otherwise both sides are parsed and their normalized
     * keys are compared, so when key itself does not parse, only an exact match succeeds.
     */
    fun matchesDisplayKey(candidate: String): Boolean =
        candidate == key || (displayKey != null && displayKey == MailNotificationTarget.parse(candidate)?.key)

    var remoteImagesTotal = 0
    var remoteImagesLoaded = 0
    var remoteImagesLoading = false
    var remoteImagesCancelled = false
    var remoteImagesHtml: String? = null
    var remoteImageBitmaps: List<Bitmap> = emptyList()
    var remoteImagesNotice = ""
    /**
     * A linked map keeps the responses in insertion order.
     */
    val invitationResponses: MutableMap<String, InvitationQueuedResponse> = linkedMapOf()
    val invitationBlocked = mutableSetOf<String>()
    var invitationNotice = ""
    var autoReadAttempted = false
    var autoReadSuppressed = false
    var autoReadNotice = ""
    var bodyLoadAttempted = false
    var bodyLoadingDuringSync = false
    var bodyLoadNotice = ""
    var gmailBodyComplete = false
    var gmailInventory: GmailInventory? = null
    var gmailCacheCheckedDuringSyncAt: Long? = null
    var attachmentNotice = ""
    var gmailActions: JSONObject? = null
    var gmailActionNotice = ""
    var actionReviewOnly = false
    var priorityNotice = ""
    var priorityContext: JSONObject? = null
    var flagNotice = ""
    var flagDisplay: JSONObject? = null
    var moves: JSONArray? = null
    var moveFolderSettings: JSONObject? = null
    var moveDestinations = emptyMap<String, String>()
    var moveNotice = ""
    var gmailMoveChoice: GmailReaderMoveChoice? = null
    var forwardNotice = ""
    var replyNotice = ""
    var invitationAttempt = 0L
    var invitationPreview: JSONObject? = null
    var invitationPart: JSONObject? = null
    var invitationResponse: InvitationResponseReview? = null
    /**
     * Collected from both bodies on first access only; NONE mode skips synchronization, so
     * concurrent first access from several threads is not guarded.
     */
    val messageLinks: MessageLinkInventory by lazy(LazyThreadSafetyMode.NONE) { MessageLinks.collect(html, plain) }
    var recipientHeaders: ReaderRecipients? = null
    var htmlUnavailable = false
    var aiSource: LocalAiReaderSource? = null
    var conversation: List<MailRow>? = null
    var conversationTruncated = false
}
