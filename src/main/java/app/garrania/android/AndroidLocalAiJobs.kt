/*
 * Forwards each job operation to NativeMailCore. A job is addressed by the id that begin returns,
 * along with the caller's binding bytes.
 */
package app.garrania.android

object AndroidLocalAiJobs : LocalAiJobPort {
    /**
     * Asked of native code on every access; the result is not cached.
     */
    override val runtimeCompiled: Boolean get() = NativeMailCore.localAiRuntimeCompiled()
    override fun begin(binding: ByteArray): Long = NativeMailCore.beginLocalAiJob(binding)
    override fun check(id: Long, binding: ByteArray) = NativeMailCore.checkLocalAiJob(id, binding)
    override fun checkResult(id: Long, binding: ByteArray, result: ByteArray) =
        NativeMailCore.checkLocalAiResult(id, binding, result)
    override fun cancel(id: Long) = NativeMailCore.cancelLocalAiJob(id)
    override fun release(id: Long) = NativeMailCore.releaseLocalAiJob(id)
}
