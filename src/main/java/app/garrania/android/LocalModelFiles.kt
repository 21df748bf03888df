/*
 * Uri access for model files: source hands a ParcelFileDescriptor to body and returns a nullable
 * result. read returns bytes under an Int limit, with a cancellation check.
 */
package app.garrania.android

import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor

interface LocalModelFiles {
    fun <T> source(
        uri: Uri,
        signal: CancellationSignal,
        body: (ParcelFileDescriptor) -> T,
    ): T?

    fun read(
        uri: Uri,
        limit: Int,
        signal: CancellationSignal,
        cancelled: () -> Boolean,
    ): ByteArray
}
