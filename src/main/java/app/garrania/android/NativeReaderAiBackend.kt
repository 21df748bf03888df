/*
 * Lists the saved models that reader AI can use, reports a hex digest of the native runtime, and
 * forwards generation to the session along with the device. Models are kept only when their file
 * is present and their runtime matches exactly. Each kept model is then marked ready from its
 * device-check presence.
 */
package app.garrania.android

import android.os.Build

class NativeReaderAiBackend(
    private val session: NativeMailCore.Session,
    private val device: AndroidLocalAiDevice
) : ReaderAiBackend {
    override fun models(): List<ReaderAiModel> =
        SavedLocalModels.read(session.savedLocalModels()).models
            .filter {
                it.fileState == "present" &&
                        it.runtime == "experimental-qwen3-nonthinking-json"
            }
            .map { model ->
                val status = session.localAiDeviceChecksPresence(model.id)
                // check() throws if the status grants private-message authority.
                check(!status.getBoolean("private_message_authority"))
                // A model is ready only when both stored checks and the current installation are
                // reported.
                val ready = status.getBoolean("stored_checks") &&
                        status.getBoolean("current_installation")
                ReaderAiModel(model, ready)
            }

    override fun runtime(): String {
        // The earliest supported ABI that is arm64-v8a or x86_64 is chosen, and first throws
        // NoSuchElementException if there is neither.
        val abi = Build.SUPPORTED_ABIS.first { setOf("arm64-v8a", "x86_64").contains(it) }
        val digest = device.nativeRuntimeDigest(abi)
        return try {
            // Masking keeps each byte in 0..255, so -1 encodes as "ff".
            digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } finally {
            // Clear the digest once it has been encoded.
            digest.fill(0)
        }
    }

    override fun generate(
        source: LocalAiReaderSource,
        model: SavedLocalModel,
        task: LocalAiTask,
        job: Long,
        binding: ByteArray
    ): String = session.generateLocalAiSuggestion(
        source.request(model, task),
        job,
        binding,
        device
    )

}
