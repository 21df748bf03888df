/*
 * Declares device access for evaluation: an action check, snapshot sampling, budget availability
 * and a cancellable lease.
 */
package app.garrania.android

interface EvaluationPlatform {
    fun canAct(): Boolean
    fun sample(): LocalAiDeviceSnapshot
    fun availability(budget: LocalAiDeviceBudget): LocalAiStop?

    fun lease(
        budget: LocalAiDeviceBudget,
        cancel: () -> Unit,
    ): LocalAiDevicePolicy.Lease
}
