/*
 * Holds the immutable state of a local-model evaluation screen, closed and empty by default, and
 * derives progress from per-task run counts: for runs [3, 1, 2] the total is 6 and the next task
 * is entry 1.
 */
package app.garrania.android

data class LocalAiEvaluationView(
    val visible:      Boolean               = false,
    val phase:        String                = "closed",
    val model:        SavedLocalModel?      = null,
    val status:       EvaluationStatus?     = null,
    val sample:       EvaluationSample?     = null,
    val notice:       String                = "",
    val approval:     DeviceApprovalReview? = null,
    val storedMode:   Boolean               = false
) {
    /**
     * Zero when status or its runs list is null.
     */
    val done: Int get() = status?.runs?.sum() ?: 0
    // Task with the fewest runs, unless every task already has 3 runs.
    val nextTask: LocalAiTask? get() = status?.runs
        ?.takeUnless { runs -> runs.all { it == 3 } }
        ?.let { runs -> runs.indices.minBy { runs[it] } }
        ?.let { LocalAiTask.entries[it] }
}
