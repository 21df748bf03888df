/*
 * Derives a SHA-256 stamp identifying one local AI request's inputs: task, account, message and
 * revision, an optional draft and draft revision, the model and runtime digests, and the body.
 * create checks the arguments and hashes each field in a fixed order, each one preceded by its
 * length. same compares two stamps by task and digest in constant time. withBinding lends callers
 * a copy of the digest and never the stored array.
 */
package app.garrania.android

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest

class LocalAiSourceStamp private constructor(val task: LocalAiTask, private val digest: ByteArray,
    val hasDraftTarget: Boolean) {
    companion object {
        fun create(task: LocalAiTask, account: String, message: String, messageRevision: String, body: String,
            modelDigest: String, runtimeDigest: String, draft: String? = null,
            draftRevision: String? = null): LocalAiSourceStamp {
            // draft and draftRevision must be given together or left out together.
            require((draft == null).xor(draftRevision == null) == false)
            if (task == LocalAiTask.REPLY_DRAFT) require(!draft.isNullOrBlank() && !draftRevision.isNullOrBlank())
            // Both digests must be exactly 64 lowercase hex characters.
            require(modelDigest.matches(SHA256)); require(runtimeDigest.matches(SHA256))
            val hash = MessageDigest.getInstance("SHA-256")
            // The value is rejected if empty, if it contains NUL, or if it is over the limit,
            // counted in characters and again in UTF-8 bytes. It is hashed as a 4-byte big-endian
            // length followed by its bytes, so "ab" becomes 00 00 00 02 61 62.
            fun field(value: String, limit: Int) {
                require(value.isNotEmpty() && value.length <= limit && !value.contains('\u0000'))
                // With REPORT, an unpaired surrogate throws instead of being silently replaced.
                val encoded = Charsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(value))
                try {
                    require(encoded.remaining() <= limit)
                    val bytes = ByteArray(encoded.remaining()); encoded.get(bytes)
                    try {
                        hash.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array()); hash.update(bytes)
                    } finally { bytes.fill(0) }
                } finally { if (encoded.hasArray()) encoded.array().fill(0) }
            }
            // A 0 or 1 presence byte comes first, so an absent value and a present one can never
            // hash the same.
            fun optional(value: String?, limit: Int) {
                hash.update(if (value == null) 0 else 1); if (value != null) field(value, limit)
            }
            field("strips-android-local-ai-source-v1", 128); field(task.name, 32); field(account, 256)
            field(message, 4096); field(messageRevision, 4096); optional(draft, 256); optional(draftRevision, 4096)
            field(modelDigest, 64); field(runtimeDigest, 64); field(body, 64 * 1024)
            return LocalAiSourceStamp(task, hash.digest(), draft != null)
        }
        private val SHA256 = "[0-9a-f]{64}".toRegex()
    }

    fun same(other: LocalAiSourceStamp) = task == other.task &&
        MessageDigest.isEqual(digest, other.digest)

    /**
     * The copy is zeroed after run returns or throws, so run must not keep a reference to it.
     */
    fun <T> withBinding(run: (ByteArray) -> T): T {
        val copy = digest.copyOf()
        try { return run(copy) } finally { copy.fill(0) }
    }
}
