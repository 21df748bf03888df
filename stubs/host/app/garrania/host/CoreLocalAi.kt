// Stands for the native core's local model store and job table (NATIVE.md §1.7): a signed model
// catalogue (the signature here is the catalogue's SHA-256 in hex), reviews with tokens, imports
// that verify a picked file against the reviewed size and SHA-256 and keep a copy beside the
// session's store (local-models/), and removal or clean-up of saved model files.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

object LocalAiOperations {
    private const val RUNTIME = "experimental-qwen3-nonthinking-json"
    private val ids = AtomicLong(0)
    private val jobs = HashMap<Long, Boolean>()
    private class Review(val handle: Long, val model: JSONObject?, val kind: String, val files: List<File>)
    private val reviews = HashMap<Long, Review>()

    private fun sha(bytes: ByteArray) = CoreStore.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
    private fun reply(value: Any) = value.toString().toByteArray(Charsets.UTF_8)
    private fun folder(handle: Long) = File(HostCore.store(handle).directory, "local-models").apply { mkdirs() }
    private fun stateFile(handle: Long) = File(folder(handle), "models.json")
    private fun state(handle: Long): JSONObject =
        stateFile(handle).takeIf { it.isFile }?.let { JSONObject(it.readText()) }
            ?: JSONObject().put("catalog_revision", 0).put("choices", JSONArray()).put("models", JSONArray())
    private fun save(handle: Long, state: JSONObject) = stateFile(handle).writeText(state.toString())
    private fun list(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
    private fun modelFile(handle: Long, sha256: String) = File(folder(handle), "$sha256.model")
    private fun unused(handle: Long, state: JSONObject): List<File> {
        val kept = list(state.getJSONArray("models")).map { it.getString("sha256") + ".model" }.toSet()
        return folder(handle).listFiles().orEmpty().filter { it.name.endsWith(".model") && it.name !in kept }
    }

    @Synchronized
    fun beginJob(binding: ByteArray): Long {
        if (binding.size != 32) refuse(INPUT)
        return ids.incrementAndGet().also { jobs[it] = false }
    }

    @Synchronized
    fun cancelJob(id: Long): Boolean = jobs.replace(id, true) == false

    @Synchronized
    fun releaseJob(id: Long): Boolean = jobs.remove(id) != null

    @Synchronized
    fun liveJob(job: Long) {
        when (jobs[job]) {
            null -> refuse(CLOSED)
            true -> refuse(CANCELLED)
            else -> Unit
        }
    }

    private fun choices(handle: Long, state: JSONObject): JSONArray {
        val saved = list(state.getJSONArray("models")).map { it.getString("id") }.toSet()
        return JSONArray(list(state.getJSONArray("choices")).map { JSONObject(it.toString()).put("installed", it.getString("id") in saved) })
    }

    @Synchronized
    fun choices(handle: Long): ByteArray = reply(choices(handle, state(handle)))

    @Synchronized
    fun acceptCatalog(handle: Long, payload: ByteArray, signature: ByteArray): ByteArray {
        if (String(signature, Charsets.UTF_8).trim().lowercase() != sha(payload)) refuse("ANDROID-AI-MODEL-CATALOG")
        val catalog = try {
            JSONObject(String(payload, Charsets.UTF_8))
        } catch (_: Exception) {
            refuse("ANDROID-AI-MODEL-CATALOG")
        }
        val state = state(handle)
        val revision = catalog.optLong("revision", 0)
        if (revision < state.getLong("catalog_revision")) refuse("ANDROID-AI-MODEL-CATALOG")
        val models = list(catalog.optJSONArray("models") ?: refuse("ANDROID-AI-MODEL-CATALOG")).map {
            JSONObject()
                .put("id", it.getString("id")).put("name", it.getString("name")).put("revision", it.getString("revision"))
                .put("bytes", it.getLong("bytes")).put("sha256", it.getString("sha256").lowercase())
                .put("estimated_ram_bytes", it.getLong("estimated_ram_bytes")).put("license", it.getString("license"))
                .put("license_url", it.getString("license_url")).put("source_host", it.getString("source_host"))
                .put("runtime", it.optString("runtime", RUNTIME))
                .put("compatible", it.optString("runtime", RUNTIME) == RUNTIME)
        }
        state.put("catalog_revision", revision).put("choices", JSONArray(models))
        save(handle, state)
        return reply(choices(handle, state))
    }

    @Synchronized
    fun review(handle: Long, id: ByteArray): ByteArray {
        val state = state(handle)
        val model = list(choices(handle, state)).firstOrNull { it.getString("id") == String(id, Charsets.UTF_8) }
            ?: refuse("ANDROID-AI-MODEL-REVIEW")
        if (!model.getBoolean("compatible")) refuse("ANDROID-AI-MODEL-REVIEW")
        val available = folder(handle).usableSpace
        if (model.getLong("bytes") > available) refuse("ANDROID-AI-MODEL-SPACE")
        val token = ids.incrementAndGet()
        reviews[token] = Review(handle, model, "import", emptyList())
        return reply(JSONObject().put("token", token).put("model", model).put("available_bytes", available))
    }

    @Synchronized
    fun cancelReview(handle: Long, token: Long): Boolean = reviews[token]?.takeIf { it.handle == handle }?.let { reviews.remove(token) } != null

    private fun takeReview(handle: Long, token: Long, import: Boolean): Review =
        reviews[token]?.takeIf { it.handle == handle && (it.kind == "import") == import } ?: refuse("ANDROID-AI-MODEL-REVIEW")

    /** Reads the picked file through the descriptor's path, as the native side reads the raw fd. */
    @Synchronized
    fun import(handle: Long, token: Long, job: Long, fd: Int): ByteArray {
        liveJob(job)
        val model = checkNotNull(takeReview(handle, token, true).model)
        val bytes = try {
            File("/proc/self/fd/$fd").readBytes()
        } catch (_: Exception) {
            refuse("ANDROID-AI-MODEL-INPUT")
        }
        val digest = sha(bytes)
        if (bytes.size.toLong() != model.getLong("bytes") || digest != model.getString("sha256")) refuse("ANDROID-AI-MODEL-VERIFY")
        liveJob(job)
        val target = modelFile(handle, digest)
        val reused = target.isFile && sha(target.readBytes()) == digest
        if (!reused) target.writeBytes(bytes)
        val state = state(handle)
        val models = list(state.getJSONArray("models")).filter { it.getString("id") != model.getString("id") } +
            JSONObject().put("id", model.getString("id")).put("revision", model.getString("revision"))
                .put("runtime", model.getString("runtime")).put("bytes", bytes.size.toLong()).put("sha256", digest)
        save(handle, state.put("models", JSONArray(models)))
        return reply(JSONObject().put("inference_enabled", false).put("model_id", model.getString("id"))
            .put("bytes", bytes.size.toLong()).put("reused", reused))
    }

    @Synchronized
    fun saved(handle: Long): ByteArray {
        val state = state(handle)
        val models = list(state.getJSONArray("models")).map {
            val file = modelFile(handle, it.getString("sha256"))
            JSONObject(it.toString()).put("file_state", if (file.isFile && file.length() == it.getLong("bytes")) "present" else "missing")
        }
        val unused = unused(handle, state)
        return reply(JSONObject().put("models", JSONArray(models)).put("unused_files", unused.size)
            .put("unused_bytes", unused.sumOf { it.length() }).put("scan_limited", false))
    }

    @Synchronized
    fun reviewManagement(handle: Long, id: ByteArray): ByteArray {
        val state = state(handle)
        val models = list(state.getJSONArray("models"))
        val wanted = String(id, Charsets.UTF_8)
        val review = if (wanted.isEmpty()) {
            Review(handle, null, "cleanup", unused(handle, state))
        } else {
            val model = models.firstOrNull { it.getString("id") == wanted } ?: refuse("ANDROID-AI-MODEL-REVIEW")
            val shared = models.count { it.getString("sha256") == model.getString("sha256") } > 1
            val file = modelFile(handle, model.getString("sha256"))
            Review(handle, model, "remove", if (shared || !file.isFile) emptyList() else listOf(file))
        }
        val token = ids.incrementAndGet()
        reviews[token] = review
        val saved = review.model?.let { JSONObject(it.toString()).put("file_state", if (review.files.isNotEmpty()) "present" else "missing") }
        return reply(JSONObject().put("token", token).put("kind", review.kind).put("model", saved ?: JSONObject.NULL)
            .put("files", review.files.size).put("bytes", review.files.sumOf { it.length() })
            .put("shared_file", review.model != null && models.count { it.getString("sha256") == review.model.getString("sha256") } > 1))
    }

    @Synchronized
    fun applyManagement(handle: Long, token: Long, job: Long): ByteArray {
        liveJob(job)
        val review = takeReview(handle, token, false)
        reviews.remove(token)
        val state = state(handle)
        var removed: Any = JSONObject.NULL
        review.model?.let { model ->
            save(handle, state.put("models", JSONArray(list(state.getJSONArray("models")).filter { it.getString("id") != model.getString("id") })))
            removed = model.getString("id")
            AiEvaluationOperations.forgetModel(handle, model.getString("id"))
        }
        var count = 0
        var bytes = 0L
        var cancelled = false
        for (file in review.files) {
            if (jobs[job] == true) { cancelled = true; break }
            val size = file.length()
            if (file.delete()) { count++; bytes += size }
        }
        return reply(JSONObject().put("removed_model", removed).put("files_removed", count).put("bytes_removed", bytes)
            .put("cleanup_pending", !cancelled && count < review.files.size).put("cancelled", cancelled))
    }
}
