// Stands for the native core's on-device text engine and its message and draft sources (NATIVE.md
// §1.7 generation, §1.8): the saved message's AI source, draft targets and editor sources, saving a
// reviewed suggestion into the open draft, and the model runtime, which runs only with the device checks
// CoreAiEvaluation keeps. It works on the text it is given and on the model file: a summary picks the
// message's own weightiest sentences; a translation replaces words through the "english = polish" lines
// the model file holds; a reply answers the message's questions; a rewrite tidies the draft's own text.
package app.garrania.host

import app.garrania.android.AndroidLocalAiDevice
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

object AiTextOperations {
    private const val CHANGED = "ANDROID-AI-EVAL-CHANGED"
    private const val STATE = "ANDROID-AI-EVAL-STATE"
    private const val EDITOR = "strips-android-editor-v1:"
    private class Result(val task: Int, val text: String)
    private val results = HashMap<Long, Result>()

    private fun json(bytes: ByteArray) = guarded { JSONObject(String(bytes, Charsets.UTF_8)) }
    private fun reply(value: Any) = value.toString().toByteArray(Charsets.UTF_8)
    private fun digest(vararg parts: String) = MessageDigest.getInstance("SHA-256").run {
        parts.forEach { update(it.toByteArray(Charsets.UTF_8)); update(0) }
        CoreStore.hex(digest())
    }

    /** The saved message's AI source, as the reading store gives it with the cached message. */
    fun messageSource(handle: Long, key: ByteArray): ByteArray {
        val command = JSONObject().put("operation", "cached_message").put("key", json(key))
        val cached = JSONObject(String(CoreRequests.request(handle, reply(command)), Charsets.UTF_8))
        return reply(cached.optJSONObject("ai_source") ?: refuse(CHANGED))
    }

    /** The open draft that [request]'s `expected` revision names, and its content revision. */
    private fun target(handle: Long, request: JSONObject): Pair<StoredDraft, String> {
        val store = HostCore.store(handle)
        val expected = request.textOrNull("expected") ?: refuse(CONFLICT)
        val payload = request.getJSONObject("payload")
        val draft = synchronized(store) { store.state.drafts.firstOrNull { it.revision == expected } } ?: refuse(CONFLICT)
        return draft to digest(draft.account, draft.revision, payload.optString("body"), payload.optString("subject"))
    }

    fun draftTarget(handle: Long, payload: ByteArray): ByteArray {
        val (draft, revision) = target(handle, json(payload))
        return reply(JSONObject().put("draft", draft.account).put("draft_revision", revision))
    }

    fun editorSource(handle: Long, payload: ByteArray): ByteArray {
        val request = json(payload)
        val (draft, revision) = target(handle, request)
        val body = request.getJSONObject("payload").optString("body")
        if (body.isBlank()) refuse(INPUT)
        return reply(JSONObject()
            .put("source", JSONObject().put("message", EDITOR + draft.account).put("message_revision", revision).put("body", body))
            .put("target", JSONObject().put("draft", draft.account).put("draft_revision", revision)))
    }

    /** Saves the reviewed candidate as the open draft's next revision, if source and draft are unchanged. */
    fun insert(handle: Long, payload: ByteArray, cancelled: AtomicBoolean): ByteArray {
        val request = json(payload)
        val (draft, revision) = target(handle, request.getJSONObject("target"))
        if (revision != request.text("target_revision")) refuse(CONFLICT)
        val source = if (request.optString("source_kind") == "editor") revision
        else JSONObject(String(messageSource(handle, reply(request.getJSONObject("key"))), Charsets.UTF_8)).getString("message_revision")
        if (source != request.text("source_revision")) refuse(CHANGED)
        if (cancelled.get()) refuse(CANCELLED)
        val candidate = request.getJSONObject("candidate")
        val store = HostCore.store(handle)
        val saved = synchronized(store) {
            if (store.state.drafts.none { it === draft }) refuse(CONFLICT)
            StoredDraft(draft.account, CoreStore.revision(), candidate.toString(), savedAt = now()).also {
                store.state.drafts.remove(draft)
                store.state.drafts += it
                store.save()
            }
        }
        return reply(JSONObject().put("revision", saved.revision).put("draft", candidate))
    }

    private fun savedModel(handle: Long, id: String): JSONObject? {
        val models = JSONObject(String(LocalAiOperations.saved(handle), Charsets.UTF_8)).getJSONArray("models")
        return (0 until models.length()).map(models::getJSONObject).firstOrNull { it.getString("id") == id }
    }

    fun checkJob(id: Long) = LocalAiOperations.liveJob(id)

    /** Verifies the app's digest of a generated text against the text this job produced. */
    @Synchronized
    fun checkResult(id: Long, result: ByteArray) {
        LocalAiOperations.liveJob(id)
        val produced = results[id] ?: refuse(CHANGED)
        val expected = MessageDigest.getInstance("SHA-256").run {
            update("strips-android-ai-result-v1\u0000".toByteArray(Charsets.US_ASCII))
            update(produced.task.toByte())
            digest(produced.text.toByteArray(Charsets.UTF_8))
        }
        if (!MessageDigest.isEqual(expected, result)) refuse(CHANGED)
    }

    fun generate(handle: Long, source: ByteArray, job: Long, device: AndroidLocalAiDevice): ByteArray {
        LocalAiOperations.liveJob(job)
        val request = json(source)
        val task = request.getInt("task")
        if (task !in 1..4) refuse(INPUT)
        val presence = JSONObject(String(AiEvaluationOperations.presence(handle, reply(request.text("model_id"))), Charsets.UTF_8))
        if (!presence.getBoolean("current_installation")) refuse(STATE)
        val observed = JSONObject(String(device.nativeObservation(), Charsets.UTF_8))
        if (!observed.getBoolean("workspace_open") || !observed.getBoolean("device_unlocked")) refuse(CANCELLED)
        val model = checkNotNull(savedModel(handle, request.text("model_id")))
        val file = File(HostCore.store(handle).directory, "local-models/" + model.getString("sha256") + ".model")
        val glossary = glossary(file.readBytes())
        val body = request.text("body")
        val editor = request.optString("source_kind") == "editor"
        val text = when (task) {
            1 -> summary(body)
            2 -> if (editor) rewrite(body) else answer(body)
            3 -> translate(body, glossary.entries.associate { (english, polish) -> polish to english })
            else -> translate(body, glossary)
        }.let(::fit)
        LocalAiOperations.liveJob(job)
        synchronized(this) { results[job] = Result(task, text) }
        return reply(text)
    }

    /** The model file's "english = polish" word pairs, lower case. */
    private fun glossary(model: ByteArray): Map<String, String> =
        String(model, Charsets.UTF_8).lines().mapNotNull { line ->
            val parts = line.split('=').map { it.trim().lowercase() }
            parts.takeIf { it.size == 2 && it.all { word -> word.isNotEmpty() && word.all(Char::isLetter) } }?.let { it[0] to it[1] }
        }.toMap()

    private val word = Regex("\\p{L}+")

    private fun translate(text: String, words: Map<String, String>): String = word.replace(text) { match ->
        val found = words[match.value.lowercase()] ?: return@replace match.value
        if (match.value[0].isUpperCase()) found.replaceFirstChar(Char::uppercaseChar) else found
    }

    private fun sentences(text: String) =
        text.split(Regex("(?<=[.!?])\\s+|\\n+")).map { it.trim() }.filter { it.any(Char::isLetter) }

    /** The message's weightiest sentences (by how often their words recur), in their own order. */
    private fun summary(body: String): String {
        val all = sentences(body)
        val counts = word.findAll(body.lowercase()).map { it.value }.filter { it.length > 3 }.groupingBy { it }.eachCount()
        fun weight(sentence: String) = word.findAll(sentence.lowercase()).sumOf { counts[it.value] ?: 0 }.toDouble() /
            (1 + word.findAll(sentence).count())
        val kept = all.sortedByDescending(::weight).take((all.size + 2) / 3).toSet()
        return all.filter { it in kept }.joinToString("\n")
    }

    /** A reply that takes up each question the message asks, or its main point. */
    private fun answer(body: String): String {
        val questions = sentences(body).filter { it.endsWith("?") }.take(3)
        val middle = if (questions.isEmpty()) listOf("I have noted: “${summary(body).lines().first()}”")
        else questions.map { "You asked: “$it” I will look into it and get back to you." }
        return (listOf("Hello,", "", "Thank you for your message.") + middle + listOf("", "Best regards")).joinToString("\n")
    }

    /** The draft's own text tidied: spacing, repeated words, capitals, "i" and closing stops. */
    private fun rewrite(body: String): String = body.lines().joinToString("\n") { line ->
        val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val kept = words.filterIndexed { i, w -> i == 0 || !w.equals(words[i - 1], ignoreCase = true) }
            .map { if (it == "i") "I" else it }
        var text = kept.joinToString(" ").replace(Regex("\\s+([,.!?;:])"), "$1")
        text = Regex("(^|[.!?]\\s+)(\\p{Ll})").replace(text) { it.groupValues[1] + it.groupValues[2].uppercase() }
        if (text.isNotEmpty() && text.last().isLetterOrDigit()) "$text." else text
    }.replace(Regex("\n{3,}"), "\n\n").trim()

    private fun fit(text: String): String {
        var value = text.ifBlank { refuse("ANDROID-AI-EVAL-FAILED") }
        while (value.toByteArray(Charsets.UTF_8).size > 12_000) value = value.dropLast(value.length / 10 + 1)
        return value
    }
}
