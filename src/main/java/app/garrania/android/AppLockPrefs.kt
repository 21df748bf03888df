/*
 * Stores the lock setting as one ASCII line in an AtomicFile under the no-backup files directory,
 * with an optional namespace prefix on the file name. A read gives disabled only when the file
 * holds exactly "disabled\n"; any other content or any read error counts as enabled. save writes
 * the line, then reads it back to confirm it.
 */
package app.garrania.android

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class AppLockPrefs(context: Context, namespace: String = "") : AppLockSettings {
    private val file: AtomicFile

    init {
        require(namespace.matches(Regex("[a-zA-Z0-9.-]{0,100}")))
        file = AtomicFile(File(context.noBackupFilesDir, if (namespace.isEmpty()) "app-lock.v1" else "$namespace.app-lock.v1"))
    }

    override val enabled: Boolean
        get() = try {
            // At most 17 bytes are read, so any content after the line makes the text differ and
            // counts as enabled.
            file.openRead().use { input ->
                val buffer = ByteArray(17)
                var length = 0
                while (length < buffer.size) {
                    val read = input.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                }
                String(buffer, 0, length, Charsets.US_ASCII) != "disabled\n"
            }
        } catch (_: FileNotFoundException) {
            // Without a readable file, the lock counts as enabled while a base or backup file exists.
            file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()
        } catch (_: Exception) {
            true
        }

    @Throws(IOException::class)
    override fun save(enabled: Boolean) {
        val output = file.startWrite()
        try {
            output.write((if (enabled) "enabled\n" else "disabled\n").toByteArray(Charsets.US_ASCII))
            file.finishWrite(output)
            // If the read-back value differs, check throws and the exception reaches the caller
            // after failWrite.
            check(this.enabled == enabled)
        } catch (exception: Exception) {
            file.failWrite(output)
            throw exception
        }
    }
}
