// Stands for the native core's session and operation bookkeeping (libstrips_android_core): the
// open stores behind session handles, and the network, inbox and sender operation tokens begun on
// them. Handles and tokens are positive and unique in this process; every call checks them. Errors
// are IllegalStateExceptions whose message is a fixed code, as the Kotlin callers expect.
package app.garrania.host

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.concurrent.atomic.AtomicLong

/** Throws the fixed error code the Kotlin side branches on, e.g. `ANDROID-CORE-INPUT`. */
fun refuse(code: String): Nothing = throw IllegalStateException(code)

const val INPUT = "ANDROID-CORE-INPUT"
const val CLOSED = "ANDROID-CORE-CLOSED"
const val BUSY = "ANDROID-CORE-BUSY"
const val CANCELLED = "ANDROID-CORE-CANCELLED"
const val CONFLICT = "ANDROID-CORE-CONFLICT"
const val CONNECTION = "ANDROID-CORE-CONNECTION"
const val AUTHENTICATION = "ANDROID-CORE-AUTHENTICATION"
const val STORE = "ANDROID-CORE-STORE"

object HostCore {
    /** Kinds of operation token: a network turn, an inbox read scoped to one account, a sender. */
    enum class Kind { NETWORK, INBOX, SENDER }

    class Token(val id: Long, val handle: Long, val kind: Kind, val account: String?) {
        @Volatile var cancelled = false
    }

    private class Open(val handle: Long, val store: CoreStore, val lock: FileLock?)

    private val ids = AtomicLong(0)
    private val open = HashMap<Long, Open>()
    private val tokens = HashMap<Long, Token>()

    /** Opens the store kept in [directory]; a second open of the same folder is refused as busy. */
    @Synchronized
    fun openStore(directory: File, key: ByteArray): Long {
        if (!directory.isDirectory && !directory.mkdirs()) refuse(STORE)
        val channel = RandomAccessFile(File(directory, "core.lock"), "rw").channel
        val lock = try {
            channel.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        }
        if (lock == null) {
            channel.close()
            refuse(BUSY)
        }
        val store = try {
            CoreStore.open(directory, key)
        } catch (error: Throwable) {
            lock.release()
            channel.close()
            throw error
        }
        val handle = ids.incrementAndGet()
        open[handle] = Open(handle, store, lock)
        return handle
    }

    /** Closes a session; tokens begun on it end with it. Closing an unknown handle does nothing. */
    @Synchronized
    fun closeStore(handle: Long) {
        val entry = open.remove(handle) ?: return
        tokens.values.removeAll { it.handle == handle }
        entry.lock?.release()
        entry.lock?.channel()?.close()
        if (entry.lock != null) open.values.removeAll { it.store === entry.store }
    }

    /** A second session handle on an open store (e.g. the CalDAV setup session); it ends with its own close or the store's. */
    @Synchronized
    fun share(store: CoreStore): Long {
        if (open.values.none { it.store === store }) refuse(CLOSED)
        val handle = ids.incrementAndGet()
        open[handle] = Open(handle, store, null)
        return handle
    }

    @Synchronized
    fun store(handle: Long): CoreStore = open[handle]?.store ?: refuse(CLOSED)

    @Synchronized
    fun begin(handle: Long, kind: Kind, account: String? = null): Long {
        store(handle)
        val id = ids.incrementAndGet()
        tokens[id] = Token(id, handle, kind, account)
        return id
    }

    /** The live token of [kind] on [handle]; a cancelled one refuses with ANDROID-CORE-CANCELLED. */
    @Synchronized
    fun token(handle: Long, id: Long, vararg kinds: Kind): Token {
        store(handle)
        val token = tokens[id]?.takeIf { it.handle == handle } ?: refuse(CLOSED)
        if (token.kind !in kinds) refuse(INPUT)
        if (token.cancelled) refuse(CANCELLED)
        return token
    }

    /** Marks a token cancelled; true when it was live. An unknown token is left alone. */
    @Synchronized
    fun cancel(handle: Long, id: Long): Boolean {
        val token = tokens[id]?.takeIf { it.handle == handle } ?: return false
        val live = !token.cancelled
        token.cancelled = true
        return live
    }

    /** Ends a token. [strict] refuses an unknown token with ANDROID-CORE-CLOSED. */
    @Synchronized
    fun end(handle: Long, id: Long, strict: Boolean) {
        store(handle)
        val removed = tokens[id]?.takeIf { it.handle == handle }?.let { tokens.remove(id) }
        if (removed == null && strict) refuse(CLOSED)
    }

    /** A positive number unique in this process, e.g. a search-index epoch. */
    fun nextId(): Long = ids.incrementAndGet()
}
