/*
 * Runs mail-core verifications and inbox reads so that one cancel() can stop them all. Each handle
 * is opened and registered under the shared lock, checked against the stop flag and the current()
 * callback, and closed when its block ends.
 */
package app.garrania.android

class ImapConnectRun(private val session: NativeMailCore.Session, private val current: () -> Boolean) {
    private val gate = Any()
    private var active: NativeMailCore.Verification? = null
    private val inboxReads = mutableSetOf<NativeMailCore.Verification>()
    private var stopped = false

    fun <T> read(action: (NativeMailCore.Verification) -> T): T {
        val verification = synchronized(gate) { checkCurrent(); session.beginVerification().also { active = it } }
        // The action's result is returned only if the verification and this run are both still
        // current afterwards; otherwise the thrown error replaces it.
        try { checkCurrent(); return action(verification).also { verification.checkCurrent(); checkCurrent() } }
        finally { synchronized(gate) { if (active === verification) active = null }; verification.close() }
    }
    fun <T> readInbox(account: String, run: (NativeMailCore.Verification) -> T): T {
        val verification = synchronized(gate) { checkCurrent(); session.beginInboxRead(account).also { inboxReads += it } }
        return try { run(verification) } finally { synchronized(gate) { try { verification.close() } finally { inboxReads -= verification } } }
    }
    fun checkCurrent() { synchronized(gate) { if (stopped || !current()) error("ANDROID-CORE-CANCELLED") } }
    fun cancel() = synchronized(gate) {
        stopped = true
        runCatching { active?.cancel() }
        // Each cancel failure is ignored so that the remaining inbox reads are still cancelled.
        inboxReads.toList().forEach { runCatching { it.cancel() } }
    }
}
