/*
 * Native side of a local AI job: start, cancel, verify binding and result hash, release.
 */
package app.garrania.android

interface LocalAiJobPort {
    val runtimeCompiled: Boolean
    fun begin(binding: ByteArray): Long
    fun cancel(id: Long): Boolean
    fun check(id: Long, binding: ByteArray)
    fun checkResult(id: Long, binding: ByteArray, result: ByteArray)
    fun release(id: Long): Boolean
}
