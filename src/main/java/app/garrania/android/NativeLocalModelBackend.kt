/*
 * Adapts the native mail session's local-model calls to LocalModelBackend and turns each JSON body
 * it returns into the app's model types. Review results carry a token, and the apply and import
 * calls take a token together with a job and a binding. Catalog acceptance passes the payload and
 * signature straight through, then reads each array entry as a choice.
 */
package app.garrania.android

import android.os.ParcelFileDescriptor

class NativeLocalModelBackend(private val session: NativeMailCore.Session) :
    LocalModelBackend {
    override fun saved(): SavedLocalModels =
        SavedLocalModels.read(session.savedLocalModels())
    override fun reviewManagement(id: String?): LocalModelManagementReview {
        val body = session.reviewLocalModelManagement(id)
        // A JSON null "model" becomes a null model. Every other field uses a throwing getter, so a
        // missing key fails the whole call.
        return LocalModelManagementReview(
            body.getLong("token"),
            body.getString("kind"),
            if (body.isNull("model")) null else SavedLocalModel.read(body.getJSONObject("model")),
            body.getInt("files"),
            body.getLong("bytes"),
            body.getBoolean("shared_file")
        )
    }
    override fun applyManagement(
        token: Long,
        job: Long,
        binding: ByteArray
    ): LocalModelManagementOutcome {
        val body = session.applyLocalModelManagement(token, job, binding)
        return LocalModelManagementOutcome(
            if (body.isNull("removed_model")) null else body.getString("removed_model"),
            body.getInt("files_removed"),
            body.getLong("bytes_removed"),
            body.getBoolean("cleanup_pending"),
            body.getBoolean("cancelled")
        )
    }

    override fun catalog(payload: ByteArray, signature: ByteArray): List<LocalModelChoice> {
        val body = session.acceptLocalModelCatalog(payload, signature)
        // Indices run from 0 until length in order, so the list keeps the native order, and an
        // empty array gives an empty list.
        return (0 until body.length()).map { LocalModelChoice.read(body.getJSONObject(it)) }
    }

    override fun review(id: String): LocalModelReview {
        val body = session.reviewLocalModel(id)
        return LocalModelReview(
            body.getLong("token"),
            LocalModelChoice.read(body.getJSONObject("model")),
            body.getLong("available_bytes")
        )
    }

    override fun cancelReview(token: Long) {
        session.cancelLocalModelReview(token)
    }

    override fun `import`(
        token: Long,
        job: Long,
        binding: ByteArray,
        source: ParcelFileDescriptor
    ): LocalModelOutcome {
        val body = session.importLocalModel(token, job, binding, source)
        // Import throws IllegalStateException if the native result reports inference as enabled.
        check(!body.getBoolean("inference_enabled"))
        return LocalModelOutcome(
            body.getString("model_id"),
            body.getLong("bytes"),
            body.getBoolean("reused")
        )
    }
}
