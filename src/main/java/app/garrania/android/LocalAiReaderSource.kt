/*
 * Checks a message's text and its identifying fields, taken from JSON, before they reach a local
 * AI model, then turns them into a model request or a source stamp. Instances come only from
 * editor or read, which return null rather than throwing when any check fails. Both factories need
 * exactly the keys message, message_revision and body, a 64-character lowercase hex revision, and
 * a non-blank body with no control characters except tab, line feed and carriage return.
 * sameAiContext compares two MessageReader instances, including their sources.
 */
package app.garrania.android

import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.NoSuchAlgorithmException
import org.json.JSONObject

class LocalAiReaderSource private constructor(
    val message: String,
    val revision: String,
    val body: String,
    val account: String,
) {
    /**
     * Account is left out because both factories derive it from message, so equal messages carry
     * equal accounts.
     */
    fun same(other: LocalAiReaderSource): Boolean =
        message == other.message && revision == other.revision && body == other.body

    fun request(model: SavedLocalModel, task: LocalAiTask): JSONObject {
        // A REPLY_DRAFT task makes require throw IllegalArgumentException.
        require(task != LocalAiTask.REPLY_DRAFT)
        return JSONObject()
            .put("model_id", model.id)
            .put("task", task.ordinal + 1)
            .put("account", account)
            .put("message", message)
            .put("message_revision", revision)
            .put("body", body)
    }

    @Throws(CharacterCodingException::class, NoSuchAlgorithmException::class)
    fun stamp(model: SavedLocalModel, task: LocalAiTask, runtime: String): LocalAiSourceStamp =
        LocalAiSourceStamp.create(task, account, message, revision, body, model.sha256, runtime)

    companion object {
        fun editor(value: JSONObject, account: String) = runCatching {
            require(value.keys().asSequence().toSet() == setOf("message", "message_revision", "body"))
            val message = value.getString("message")
            val revision = value.getString("message_revision")
            val body = value.getString("body")
            // The account limit counts UTF-8 bytes, so a two-byte character such as é counts as 2,
            // and message must be the fixed prefix followed by exactly this account.
            require(account.isNotBlank() && account.toByteArray(Charsets.UTF_8).size <= 256 && message == "strips-android-editor-v1:$account")
            require(Regex("[0-9a-f]{64}").matches(revision))
            require(body.isNotBlank() && body.all { !it.isISOControl() || it == '\n' || it == '\r' || it == '\t' })
            // REPORT makes malformed input, such as an unpaired surrogate, throw
            // CharacterCodingException, which runCatching turns into null.
            val encoded = Charsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT).encode(CharBuffer.wrap(body))
            try {
                // The limit is in encoded bytes, not characters: 30000 three-byte characters
                // encode to 90000 bytes and are rejected.
                require(encoded.remaining() <= 65536)
            } finally {
                // Wipe the encoded copy of the body.
                if (encoded.hasArray()) encoded.array().fill(0)
            }
            LocalAiReaderSource(message, revision, body, account)
        }.getOrNull()
        // A null value gives null; here message must itself be JSON object text whose fields equal
        // those in readerKey.
        fun read(value: JSONObject?, readerKey: String) = value?.let {
            runCatching {
                require(it.keys().asSequence().toSet() == setOf("message", "message_revision", "body"))
                val message = it.getString("message")
                val revision = it.getString("message_revision")
                val body = it.getString("body")
                val parsedKey = JSONObject(message)
                val expectedKey = JSONObject(readerKey)
                // The stored message key must match the reader key field by field.
                require(parsedKey.keys().asSequence().toSet() == expectedKey.keys().asSequence().toSet() &&
                    parsedKey.keys().asSequence().toSet().all { name -> parsedKey[name] == expectedKey[name] })
                val account = parsedKey.getString("account")
                // Unlike editor, read also caps message at 4096 UTF-8 bytes.
                require(account.isNotBlank() && account.toByteArray(Charsets.UTF_8).size <= 256 &&
                    message.toByteArray(Charsets.UTF_8).size <= 4096 &&
                    Regex("[0-9a-f]{64}").matches(revision) && body.isNotBlank() &&
                    body.all { character -> !character.isISOControl() || character == '\n' || character == '\r' || character == '\t' })
                val encoded = Charsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT).encode(CharBuffer.wrap(body))
                try {
                    require(encoded.remaining() <= 65536)
                } finally {
                    // Wipe the encoded copy of the body.
                    if (encoded.hasArray()) encoded.array().fill(0)
                }
                LocalAiReaderSource(message, revision, body, account)
            }.getOrNull()
        }
    }
}

/**
 * False when either reader is review-only or when either aiSource is null, since each elvis return
 * exits early.
 */
fun MessageReader.sameAiContext(other: MessageReader): Boolean {
    return !actionReviewOnly && !other.actionReviewOnly &&
        key == other.key && subject == other.subject && from == other.from && plain == other.plain &&
        html == other.html && gmailBodyComplete == other.gmailBodyComplete &&
        (aiSource?.same(other.aiSource ?: return false) ?: return false)
}
