package app.garrania.android

import android.os.Looper
import android.system.ErrnoException
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

object NativeMailCore {
  /**
   * 2 shl 20 is 2 × 1,048,576 = 2,097,152 bytes (2 MiB). Session.request checks the UTF-8 encoding
   * of the command against this, not its character count.
   */
  const val MaxRequestBytes = 2 shl 20

  class PairingStatus(
    val phase: String,
    val comparisonCode: String?,
    val payloadAdmitted: Boolean,
    val error: String?,
    val templatesSupported: Boolean,
    val workspaceSupported: Boolean = false,
  )

  class RecoveredWorkspace(
    @Volatile private var owner: Long,
    private val keys: MailDatabaseKey,
    private val envelope: ByteArray,
  ) : AutoCloseable {
    fun cachedMail(value: JSONObject): JSONObject {
      // Calls that block on native work are refused on the main thread. A worker thread with no
      // Looper gets null from myLooper() and passes.
      check(Looper.myLooper() != Looper.getMainLooper())
      // The volatile owner is read once, so the closed check and the native call use the same
      // value.
      val owner = this.owner
      check(owner > 0) { "ANDROID-CORE-CLOSED" }
      // The recovery envelope must still exist before every request, not only when the object is
      // built.
      keys.requireExistingRecoveryEnvelope(envelope)
      val bytes = value.toString().toByteArray(Charsets.UTF_8)
      return try {
        val response = recoveredMailRequestNative(owner, bytes)
        try {
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally { bytes.fill(0) }
    }

    @Synchronized
    override fun close() {
      val owner = this.owner
      if (owner > 0) {
        // Once owner is 0, later calls fail with ANDROID-CORE-CLOSED. A second close skips the
        // native close and only zeroes the envelope again.
        closeNative(owner)
        this.owner = 0
      }
      envelope.fill(0)
    }
  }

  class Recovery(
    @Volatile private var owner: Long,
    private val keys: MailDatabaseKey,
    private val envelope: ByteArray,
  ) : AutoCloseable {
    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    private fun request(value: JSONObject): JSONObject {
      check(Looper.myLooper() != Looper.getMainLooper())
      val owner = this.owner
      check(owner > 0) { "ANDROID-CORE-CLOSED" }
      keys.requireExistingRecoveryEnvelope(envelope)
      val bytes = value.toString().toByteArray(Charsets.UTF_8)
      return try {
        JSONObject(String(recoveryRequestNative(owner, bytes), Charsets.UTF_8))
      } finally { bytes.fill(0) }
    }

    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun status(): JSONObject = request(JSONObject().put("operation", "status"))

    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun catalog(): JSONObject = request(JSONObject().put("operation", "catalog"))

    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun review(copy: String): JSONObject =
      request(JSONObject().put("operation", "review").put("copy", copy))

    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun cancelReview(token: Long): JSONObject =
      request(JSONObject().put("operation", "cancel_review").put("token", token))

    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun approve(token: Long): JSONObject =
      request(JSONObject().put("operation", "approve").put("token", token))

    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun approveMissingPrimary(token: Long): JSONObject =
      request(JSONObject().put("operation", "approve_missing_primary").put("token", token))

    /**
     * This sends the id under the key "request", as terminal does.
     */
    fun settle(requestId: String): JSONObject =
      request(JSONObject().put("operation", "settle").put("request", requestId))

    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun terminal(requestId: String): JSONObject =
      request(JSONObject().put("operation", "terminal").put("request", requestId))

    @Synchronized
    override fun close() {
      val owner = this.owner
      if (owner > 0) {
        closeRecoveryNative(owner)
        this.owner = 0
      }
      envelope.fill(0)
    }
  }

  class Session internal constructor(@Volatile private var handle: Long) : AutoCloseable, SearchIndexPort {
    /**
     * A handle must be positive at construction. Later calls only test for 0, which is not a value
     * a Session can start with.
     */
    init { check(handle > 0) { "ANDROID-CORE-OPEN" } }

    override fun searchIndexActive(active: Boolean): Long {
      val handle = this.handle
      check(handle != 0L) { "ANDROID-CORE-CLOSED" }
      return controlSearchIndexNative(handle, active)
    }

    /**
     * Any failure is swallowed here, including a closed session or a call from the main thread.
     */
    override fun discardSearchIndex(epoch: Long) { runCatching { advanceSearchIndex(epoch) } }

    @Throws(JSONException::class)
    override fun advanceSearchIndex(epoch: Long): JSONObject {
      check(Looper.myLooper() != Looper.getMainLooper())
      val handle = this.handle
      check(handle != 0L) { "ANDROID-CORE-CLOSED" }
      val value = advanceSearchIndexNative(handle, epoch)
      return try { JSONObject(value.toString(Charsets.UTF_8)) } finally { value.fill(0) }
    }

    // Request and response buffers are zeroed once consumed.
    fun request(command: JSONObject): String {
      check(Looper.myLooper() != Looper.getMainLooper())
      check(handle != 0L) { "ANDROID-CORE-CLOSED" }
      val bytes = command.toString().toByteArray(Charsets.UTF_8)
      // The limit is checked after encoding, so multi-byte characters count once per UTF-8 byte.
      check(bytes.size <= MaxRequestBytes)
      return try {
        val response = requestNative(handle, bytes)
        try { String(response, Charsets.UTF_8) } finally { response.fill(0) }
      } finally { bytes.fill(0) }
    }

    /**
     * This runs the main-thread check and the closed check shared by the local AI calls. It
     * returns the handle read once, for use in the native call.
     */
    private fun modelSetupOwner(): Long {
      check(Looper.myLooper() != Looper.getMainLooper())
      val handle = this.handle
      check(handle != 0L) { "ANDROID-CORE-CLOSED" }
      return handle
    }

    fun beginLocalAiEvaluation(id: String): JSONObject {
      val owner = modelSetupOwner()
      val value = id.toByteArray(Charsets.UTF_8)
      // 1 until 97 allows 1 to 96 UTF-8 bytes, so an empty id is rejected.
      require(value.size in 1 until 97)
      return JSONObject(String(beginLocalAiEvaluationNative(owner, value), Charsets.UTF_8))
    }

    fun localAiEvaluationStatus(id: Long): JSONObject =
      JSONObject(String(localAiEvaluationStatusNative(modelSetupOwner(), id), Charsets.UTF_8))

    fun cancelLocalAiEvaluation(id: Long): Boolean =
      cancelLocalAiEvaluationNative(modelSetupOwner(), id)

    fun reviewLocalAiEvaluationSample(id: Long, sample: Long, quality: Boolean): JSONObject =
      JSONObject(String(reviewLocalAiEvaluationSampleNative(modelSetupOwner(), id, sample, quality), Charsets.UTF_8))

    fun runLocalAiEvaluation(
      id: Long,
      task: LocalAiTask,
      job: Long,
      binding: ByteArray,
      device: AndroidLocalAiDevice,
    ): JSONObject {
      val owner = modelSetupOwner()
      // The binding must be exactly 32 bytes, and id and job must be positive.
      require(id > 0 && job > 0 && binding.size == 32)
      // Native task numbers start at 1.
      return JSONObject(String(
        runLocalAiEvaluationNative(
          owner,
          id,
          task.ordinal + 1,
          job,
          binding,
          device,
        ),
        Charsets.UTF_8,
      ))
    }

    @Throws(JSONException::class)
    fun localAiDeviceChecksPresence(id: String): JSONObject {
      val owner = modelSetupOwner()
      val value = id.toByteArray(Charsets.UTF_8)
      return try {
        // The size check sits inside the try, so the id bytes are zeroed even when the check
        // throws.
        require(value.size in 1 until 97)
        val response = localAiDeviceChecksPresenceNative(owner, value)
        try {
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally {
        value.fill(0)
      }
    }

    fun reviewLocalAiDeviceApproval(id: String): JSONObject {
      val owner = modelSetupOwner()
      val value = id.toByteArray(Charsets.UTF_8)
      require(value.size in 1 until 97)
      val response = reviewLocalAiDeviceApprovalNative(owner, value)
      return try {
        JSONObject(String(response, Charsets.UTF_8))
      } finally {
        response.fill(0)
      }
    }

    fun cancelLocalAiDeviceApprovalReview(token: Long): Boolean =
      cancelLocalAiDeviceApprovalReviewNative(modelSetupOwner(), token)

    fun forgetLocalAiDeviceApproval(
      token: Long,
      job: Long,
      binding: ByteArray,
    ): Boolean {
      val owner = modelSetupOwner()
      require(token > 0 && job > 0 && binding.size == 32)
      return forgetLocalAiDeviceApprovalNative(owner, token, job, binding)
    }

    fun saveLocalAiDeviceApproval(
      id: Long,
      job: Long,
      binding: ByteArray,
      device: AndroidLocalAiDevice,
    ): Boolean {
      val owner = modelSetupOwner()
      require(id > 0 && job > 0 && binding.size == 32)
      return saveLocalAiDeviceApprovalNative(owner, id, job, binding, device)
    }

    @Throws(JSONException::class)
    fun readLocalAiMessageSource(key: JSONObject): JSONObject {
      val owner = modelSetupOwner()
      val value = key.toString().toByteArray(Charsets.UTF_8)
      return try {
        // The key may be 1 to 4096 bytes. The response may be 1 to 512 × 1024 = 524,288 bytes. The
        // response check sits inside the inner try, so an oversized response is still zeroed.
        require(value.size in 1..4096)
        val response = readLocalAiMessageSourceNative(owner, value)
        try {
          require(response.size in 1..512 * 1024)
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally { value.fill(0) }
    }

    fun readLocalAiDraftTarget(
      expected: String?,
      draft: JSONObject,
    ): JSONObject {
      val owner = modelSetupOwner()
      // A null expected is sent as JSON null, so the key is always present.
      val value = JSONObject()
        .put("expected", expected ?: JSONObject.NULL)
        .put("payload", draft)
        .toString()
        .toByteArray(Charsets.UTF_8)
      return try {
        // The request may be up to 3 × 1024 × 1024 = 3,145,728 bytes. Serializing empty JSON still
        // gives at least "{}", so the lower bound is always met.
        require(value.size in 1..3 * 1024 * 1024)
        val response = readLocalAiDraftTargetNative(owner, value)
        try {
          // A draft target response must fit in 4096 bytes.
          require(response.size in 1..4096)
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally { value.fill(0) }
    }

    @Throws(JSONException::class)
    fun readLocalAiEditorSource(
      expected: String?,
      draft: JSONObject,
    ): JSONObject {
      val owner = modelSetupOwner()
      val value = JSONObject()
        .put("expected", expected ?: JSONObject.NULL)
        .put("payload", draft)
        .toString()
        .toByteArray(Charsets.UTF_8)
      return try {
        require(value.size in 1..3 * 1024 * 1024)
        val response = readLocalAiEditorSourceNative(owner, value)
        try {
          require(response.size in 1..512 * 1024)
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally { value.fill(0) }
    }

    @Throws(JSONException::class)
    fun insertReviewedLocalAiReply(
      payload: JSONObject,
      cancelled: AtomicBoolean,
    ): JSONObject {
      val owner = modelSetupOwner()
      val value = payload.toString().toByteArray(Charsets.UTF_8)
      return try {
        require(value.size in 1..3 * 1024 * 1024)
        // The same AtomicBoolean is handed to native code, so the caller can set it from another
        // thread while this call runs.
        val response = insertReviewedLocalAiReplyNative(owner, value, cancelled)
        try {
          // The reply response may be up to 2 × 1024 × 1024 = 2,097,152 bytes.
          require(response.size in 1..2 * 1024 * 1024)
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally { value.fill(0) }
    }

  }

}
