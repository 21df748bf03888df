/*
 * Hands device sampling to device and budget checks and leases to policy, and decides whether
 * evaluation may act now.
 */
package app.garrania.android

class AndroidEvaluationPlatform(
    val device: AndroidLocalAiDevice, private val policy: LocalAiDevicePolicy,
    private val active: () -> Boolean,
) : EvaluationPlatform {
    override fun sample(): LocalAiDeviceSnapshot = device.sample()
    override fun availability(budget: LocalAiDeviceBudget): LocalAiStop? = policy.availability(budget)
    override fun lease(budget: LocalAiDeviceBudget, cancel: () -> Unit): LocalAiDevicePolicy.Lease =
        policy.open(budget) { cancel() }
    /**
     * Takes a fresh sample on each call. It allows action only while active() is true and the app
     * is in the foreground, the workspace is open and the device is unlocked.
     */
    override fun canAct(): Boolean = active() && sample().let { it.foreground && it.workspaceOpen && it.deviceUnlocked }
}
