/*
 * Binds a reply snapshot to its AI source after checking that both name the same account and that
 * the witness carries a 64-hex-digit draft revision. `forInsertion` and `forTask` build changed
 * copies from a witness rebuilt from the stored fields, so each copy passes the `init` checks
 * again. `request`, `stamp` and `insertion` build the model request, the source stamp and the
 * insertion record. `request` and `insertion` embed the same target object, which holds the
 * snapshot's expected revision and payload.
 */
package app.garrania.android

import org.json.JSONObject

class ReplyAiPrepared(
    val snapshot: ReplyAiSnapshot,
    val source: LocalAiReaderSource,
    witness: JSONObject,
    val preview: Boolean,
    val editorSource: Boolean = false,
    val replaceBody: Boolean = false,
    val task: LocalAiTask = LocalAiTask.REPLY_DRAFT,
) {
    /**
     * Read before `init` runs, so a missing key throws `JSONException` rather than failing the
     * `require`.
     */
    val targetRevision: String = witness.getString("draft_revision")

    init {
        // The witness must have exactly the keys `draft` and `draft_revision`; any extra or
        // missing key throws `IllegalArgumentException`.
        require(
            witness.keys().asSequence().toSet() ==
                setOf("draft", "draft_revision") &&
                witness.getString("draft") == snapshot.account &&
                source.account == snapshot.account &&
                targetRevision.matches(Regex("[0-9a-f]{64}")),
        )
        if (editorSource) {
            // An editor source must name this account in the editor message form, and its revision
            // must equal the target revision.
            require(
                source.message == "strips-android-editor-v1:${snapshot.account}" &&
                    source.revision == targetRevision,
            )
        } else {
            // `replaceBody` is allowed only for editor sources, so `forInsertion(true)` on a
            // non-editor instance throws.
            require(!replaceBody)
        }
    }

    fun forInsertion(replace: Boolean) = ReplyAiPrepared(
        snapshot,
        source,
        witness(),
        preview,
        editorSource,
        replace,
        task,
    )

    fun forTask(task: LocalAiTask): ReplyAiPrepared {
        // `SUMMARY` is never accepted, and a non-editor instance accepts only `REPLY_DRAFT`.
        require(task != LocalAiTask.SUMMARY && (editorSource || task == LocalAiTask.REPLY_DRAFT))
        return ReplyAiPrepared(
            snapshot,
            source,
            witness(),
            preview,
            editorSource,
            replaceBody,
            task,
        )
    }

    private fun witness() = JSONObject()
        .put("draft", snapshot.account)
        .put("draft_revision", targetRevision)

    private fun target() = JSONObject()
        .put("expected", snapshot.revision)
        .put("payload", snapshot.payload())

    fun request(model: SavedLocalModel) = JSONObject()
        .put("model_id", model.id)
        .put("task", task.ordinal + 1)
        .put("account", source.account)
        .put("message", source.message)
        .put("message_revision", source.revision)
        .put("body", source.body)
        .put("draft", snapshot.account)
        .put("draft_revision", targetRevision)
        .put("target_draft", target())
        .apply { if (editorSource) put("source_kind", "editor") }

    fun stamp(model: SavedLocalModel, runtime: String) = LocalAiSourceStamp.create(
        task,
        source.account,
        source.message,
        source.revision,
        source.body,
        model.sha256,
        runtime,
        snapshot.account,
        targetRevision,
    )

    fun insertion(candidate: JSONObject) = JSONObject()
        .put("source_revision", source.revision)
        .put("target_revision", targetRevision)
        .put("target", target())
        .put("candidate", candidate)
        .apply {
            // Editor insertions are marked by `source_kind`, while other insertions carry the
            // snapshot key instead.
            if (editorSource) put("source_kind", "editor")
            else put("key", snapshot.key())
        }
}
