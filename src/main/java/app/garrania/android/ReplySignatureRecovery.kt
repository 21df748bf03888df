/*
 * Rebuilds a reply draft when the saved signature can't be loaded, using only plain fallback
 * signature text. prepare asks the session for the reply and shelves any draft already loaded for
 * the account. It then returns a new, unsaved DraftEditor with a notice that explains what
 * happened. allowed decides from the exception message whether this recovery is tried.
 */
package app.garrania.android

import org.json.JSONObject

object ReplySignatureRecovery {
    private val nonRecoverableCodes = setOf(
        "ANDROID-CORE-STORE",
        "ANDROID-CORE-CLOSED",
        "ANDROID-CORE-BUSY",
        "ANDROID-CORE-CANCELLED",
    )

    /**
     * Only the exact message strings listed are excluded, so any other message, including null,
     * permits recovery.
     */
    fun allowed(error: Exception): Boolean =
        error.message !in nonRecoverableCodes

    fun prepare(
        session: NativeMailCore.Session,
        account: String,
        key: JSONObject,
        all: Boolean,
        aliases: List<String>,
        signatureText: String?,
    ): DraftEditor {
        // Both the key and the prepared reply must belong to the requested account; a mismatch
        // throws.
        require(key.getString("account") == account)
        val reply = session.prepareReply(key, all, aliases)
        check(reply.getString("account") == account)
        val context = reply.getJSONObject("reply_context")
        // An earlier draft is shelved by its revision so the new editor doesn't overwrite it, and
        // the notice then points to Saved drafts.
        val displacedDraft = session.loadDraft(account)
        displacedDraft?.let {
            session.shelveDraft(account, it.getString("revision"))
        }
        val text = MobileSignature.compactText(
            MobileSignature.fallbackText(signatureText.orEmpty()),
        )
        fun addresses(field: String): String = reply.getJSONArray(field)
            .let { list -> (0 until list.length()).joinToString(", ") { list.getString(it) } }
        // A null revision with dirty set marks this as a new draft still to be saved; the body
        // holds a "-- " delimiter and the signature, or stays empty.
        return DraftEditor(
            account = account,
            revision = null,
            to = addresses("to"),
            cc = addresses("cc"),
            bcc = "",
            subject = reply.getString("subject"),
            body = if (text.isEmpty()) "" else "\n\n-- \n$text",
            replyContext = context.toString(),
        ).apply {
            dirty = true
            signatureNotice =
                if (text.isEmpty()) {
                    "Signature omitted for this reply. Your saved signature is unchanged."
                } else {
                    "Signature text used for this reply. Formatting and pictures could not be loaded; your saved signature is unchanged."
                }
            if (displacedDraft != null) {
                signatureNotice +=
                    " The earlier prepared draft is kept in Saved drafts."
            }
        }
    }
}
