/*
 * Defines the backend contract for preparing and generating reply drafts; only `prepareEditor` has
 * a default, and that default throws `IllegalStateException`.
 */
package app.garrania.android

interface ReplyAiBackend {
    fun prepareEditor(snapshot: ReplyAiSnapshot): ReplyAiPrepared =
        error("Editor source unavailable")
    fun runtime(): String
    fun models(): List<ReaderAiModel>
    fun prepare(snapshot: ReplyAiSnapshot): ReplyAiPrepared
    fun generate(
        input: ReplyAiPrepared,
        model: SavedLocalModel,
        job: Long,
        binding: ByteArray,
    ): String
}
