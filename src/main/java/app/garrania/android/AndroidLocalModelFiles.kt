/*
 * Opens model files through the content resolver with a cancellation signal. read copies the whole
 * file into memory but refuses anything over the byte limit. source hands the open descriptor to a
 * caller and closes it when the caller's code returns.
 */
package app.garrania.android

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream

class AndroidLocalModelFiles(private val context: Context) : LocalModelFiles {
    override fun read(uri: Uri, limit: Int, signal: CancellationSignal, cancelled: () -> Boolean): ByteArray {
        val descriptor = checkNotNull(context.contentResolver.openFileDescriptor(uri, "r", signal))
        return ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                // Cancellation is checked before each chunk and again at the end, and raises
                // IllegalStateException.
                check(!cancelled())
                // Asks for at most one byte more than the room left, so an oversized file is
                // caught. With limit 10 and 10 bytes already read, it asks for 1 byte; any byte
                // read fails the check below.
                val count = input.read(buffer, 0, minOf(buffer.size, limit - output.size() + 1))
                if (count < 0) break
                check(output.size() + count <= limit)
                output.write(buffer, 0, count)
            }
            check(!cancelled())
            output.toByteArray()
        }
    }

    override fun <T> source(
        uri: Uri,
        signal: CancellationSignal,
        body: (ParcelFileDescriptor) -> T,
    ): T = checkNotNull(context.contentResolver.openFileDescriptor(uri, "r", signal)).use(body)
}
