/*
 * Abstracts where the lock flag is read and stored; save may throw IOException.
 */
package app.garrania.android

import java.io.IOException

interface AppLockSettings {
    val enabled: Boolean

    @Throws(IOException::class)
    fun save(enabled: Boolean)
}
