/*
 * Prepares reply-AI inputs and runs generation through the native session. Model listing and the
 * runtime digest are delegated to a reader backend built on the same session and device. prepare
 * takes its source from the cached message for the snapshot's key, and its witness from the draft
 * target. prepareEditor reads both source and target from the editor state instead. Either result
 * feeds generate, which builds the request from it.
 */
package app.garrania.android

class NativeReplyAiBackend(
    private val session: NativeMailCore.Session,
    private val device: AndroidLocalAiDevice
) : ReplyAiBackend {
    private val shared = NativeReaderAiBackend(session, device)

    override fun models(): List<ReaderAiModel> = shared.models()

    override fun runtime(): String = shared.runtime()

    override fun prepare(snapshot: ReplyAiSnapshot): ReplyAiPrepared {
        // A snapshot without a reply context has already thrown IllegalStateException in key().
        val key = snapshot.key()
        val cached = session.cachedMessage(key)
        // Fails with "ANDROID-AI-EVAL-CHANGED" when no source can be read from the cached
        // ai_source.
        val source = LocalAiReaderSource.read(cached.optJSONObject("ai_source"), key.toString())
            ?: error("ANDROID-AI-EVAL-CHANGED")
        val target = session.readLocalAiDraftTarget(snapshot.revision, snapshot.payload())
        // Preview is set only for Gmail messages whose cached body is incomplete, and a missing
        // body_complete counts as incomplete.
        val gmailTail = key.optString("provider") == "gmail" &&
                !cached.optBoolean("body_complete")
        return ReplyAiPrepared(
            snapshot = snapshot,
            source = source,
            witness = target,
            preview = gmailTail
        )
    }

    override fun prepareEditor(snapshot: ReplyAiSnapshot): ReplyAiPrepared {
        val prepared = session.readLocalAiEditorSource(snapshot.revision, snapshot.payload())
        // checkNotNull throws IllegalStateException if no editor source can be built for the
        // snapshot's account.
        val source = checkNotNull(
            LocalAiReaderSource.editor(
                prepared.getJSONObject("source"),
                snapshot.account
            )
        )
        return ReplyAiPrepared(
            snapshot,
            source,
            prepared.getJSONObject("target"),
            preview = false,
            editorSource = true
        )
    }

    override fun generate(
        input: ReplyAiPrepared,
        model: SavedLocalModel,
        job: Long,
        binding: ByteArray
    ): String = session.generateLocalAiSuggestion(
        input.request(model),
        job,
        binding,
        device
    )
}
