/*
 * Exposes the device and job owner to reader AI, and allows action only while active() returns
 * true.
 */
package app.garrania.android

class AndroidReaderAiPlatform(
    val device: AndroidLocalAiDevice, override val jobs: LocalAiJobOwner,
    private val active: () -> Boolean,
) : ReaderAiPlatform {
    override fun canAct(): Boolean = active()
}
