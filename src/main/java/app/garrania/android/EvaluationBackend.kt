/*
 * Declares the operations behind an evaluation series: approval review and its cancellation,
 * starting a series for a model, saving and forgetting a job with a binding, running a task into a
 * sample, status, per-sample review and cancelling.
 */
package app.garrania.android

interface EvaluationBackend {
    fun approval(model: String): DeviceApprovalReview
    fun begin(model: String): EvaluationStatus
    fun save(
        series: Long,
        job: Long,
        binding: ByteArray,
    ): Boolean

    fun run(
        series: Long,
        task: LocalAiTask,
        job: Long,
        binding: ByteArray,
    ): EvaluationSample

    fun status(series: Long): EvaluationStatus
    fun review(
        series: Long,
        sample: Long,
        accurate: Boolean,
    ): EvaluationStatus?

    fun cancel(series: Long)
    fun forget(
        token: Long,
        job: Long,
        binding: ByteArray,
    ): Boolean

    fun cancelApproval(token: Long)
}
