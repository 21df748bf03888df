/*
 * Declares a backend that lists reader models, reports its runtime and generates text for a task.
 */
package app.garrania.android

interface ReaderAiBackend {
    fun models(): List<ReaderAiModel>

    fun runtime(): String

    fun generate(
        source: LocalAiReaderSource,
        model: SavedLocalModel,
        task: LocalAiTask,
        job: Long,
        binding: ByteArray
    ): String
}
