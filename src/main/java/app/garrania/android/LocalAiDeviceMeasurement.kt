/*
 * Carries elapsed milliseconds plus peak memory and energy figures, each of which may be null.
 */
package app.garrania.android

class LocalAiDeviceMeasurement(
    val elapsedMs: Long,
    val peakRssBytes: Long?,
    val energyUsedMicroWh: Long?,
    val remainingEnergyBudgetMicroWh: Long?,
)
