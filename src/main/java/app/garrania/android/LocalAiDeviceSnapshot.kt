/*
 * One reading of device state used by the policy's checks. A null battery, thermal or charging
 * value fails the resource check, and a null RSS or energy reading fails in evaluation.
 */
package app.garrania.android

class LocalAiDeviceSnapshot(
    val identity: String,
    val physical: Boolean,
    val elapsedMs: Long,
    val totalRamBytes: Long,
    val availableRamBytes: Long,
    val lowMemory: Boolean,
    val foreground: Boolean,
    val workspaceOpen: Boolean,
    val deviceUnlocked: Boolean,
    val powerSave: Boolean,
    val charging: Boolean?,
    val batteryPercent: Int?,
    val thermalStatus: Int?,
    val peakRssBytes: Long?,
    val remainingEnergyNanoWh: Long?,
)
