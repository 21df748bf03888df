/*
 * Adapts EvaluationBackend to a native mail-core session: each method forwards to the matching
 * session call and decodes its result with EvaluationStatus.read, EvaluationSample.read or
 * DeviceApprovalReview.read. Calls that run a sample or save an approval also pass the Android
 * device.
 */
package app.garrania.android

class NativeEvaluationBackend(
    private val session: NativeMailCore.Session,
    private val device: AndroidLocalAiDevice,
) : EvaluationBackend {
    override fun begin(model: String): EvaluationStatus =
        EvaluationStatus.read(session.beginLocalAiEvaluation(model))
    override fun status(series: Long) =
        EvaluationStatus.read(session.localAiEvaluationStatus(series))
    override fun run(series: Long, task: LocalAiTask, job: Long, binding: ByteArray) =
        EvaluationSample.read(session.runLocalAiEvaluation(series, task, job, binding, device))
    /**
     * A positive review returns the decoded status. For a negative review, the only outcome that
     * does not throw is null, returned when an IllegalStateException with exactly that message is
     * raised. Any other exception, including a failed check, is rethrown.
     */
    override fun review(series: Long, sample: Long, accurate: Boolean): EvaluationStatus? = try {
        EvaluationStatus.read(session.reviewLocalAiEvaluationSample(series, sample, accurate))
            .also { check(accurate) }
    } catch (failure: IllegalStateException) {
        if (!accurate && failure.message == "ANDROID-AI-EVAL-FAILED") null else throw failure
    }
    override fun cancel(series: Long) {
        session.cancelLocalAiEvaluation(series)
    }
    override fun save(series: Long, job: Long, binding: ByteArray): Boolean =
        session.saveLocalAiDeviceApproval(series, job, binding, device)
    override fun approval(model: String): DeviceApprovalReview =
        DeviceApprovalReview.read(session.reviewLocalAiDeviceApproval(model))
    override fun cancelApproval(token: Long) {
        session.cancelLocalAiDeviceApprovalReview(token)
    }
    override fun forget(token: Long, job: Long, binding: ByteArray): Boolean =
        session.forgetLocalAiDeviceApproval(token, job, binding)
}
