/*
 * Holds a model size and peak memory budget. Construction throws unless 24 ≤ modelBytes ≤
 * peakRssBytes ≤ 2 GiB.
 */
package app.garrania.android

class LocalAiDeviceBudget(
    val modelBytes: Long,
    val peakRssBytes: Long,
    val evaluation: Boolean,
) {
    init {
        require(
            modelBytes >= 24 && peakRssBytes >= modelBytes &&
                peakRssBytes <= 2L * 1024 * 1024 * 1024,
        )
    }
}
