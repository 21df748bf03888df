/*
 * Looks up a picked contact email one request at a time on a single background thread. The done
 * callback receives the Result on that worker thread. read takes type and query as functions, so
 * it can run without a real ContentResolver.
 */
package app.garrania.android

import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.provider.ContactsContract
import android.util.Patterns
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Reads the address of a picked contact email and validates it before returning it. */
object DeviceContactEmail {
    private val working = AtomicBoolean()
    private val executor = Executors.newSingleThreadExecutor()

    fun intent() =
        Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE)

    fun submit(
        resolver: ContentResolver,
        uri: Uri,
        signal: CancellationSignal,
        done: (Result<String>) -> Unit
    ): Boolean {
        // While a lookup is in flight, a new request is refused with false and nothing is queued.
        if (!working.compareAndSet(false, true)) return false
        executor.execute {
            val result = runCatching {
                read(uri, signal, resolver::getType) { selected, columns, cancel ->
                    resolver.query(selected, columns, null, null, null, cancel)
                }
            }
            // The flag is cleared before done runs, so the callback may submit again.
            working.set(false)
            done(result)
        }
        return true
    }

    internal fun read(
        uri: Uri,
        signal: CancellationSignal,
        type: (Uri) -> String?,
        query: (Uri, Array<out String>, CancellationSignal) -> Cursor?
    ): String {
        // Only content URIs with an authority, no fragment and at most 4096 characters are
        // accepted.
        require(
            uri.scheme == "content" && !uri.authority.isNullOrEmpty() &&
                uri.fragment == null && uri.toString().length <= 4096
        )
        signal.throwIfCanceled()
        require(type(uri) == ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
        signal.throwIfCanceled()
        return checkNotNull(query(uri, arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS), signal))
            .use { cursor ->
                signal.throwIfCanceled()
                // The query must return exactly one row; none or a second row fails check.
                check(cursor.moveToFirst())
                val address = cursor.getString(
                    cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS)
                ).orEmpty().trim()
                check(!cursor.moveToNext())
                // The address must be 3 to 320 characters with no whitespace, control characters
                // or , ; < >, and must match the platform email pattern.
                require(
                    address.length in 3..320 &&
                        address.none {
                            it.isWhitespace() || it.isISOControl() || it in ",;<>"
                        } &&
                        Patterns.EMAIL_ADDRESS.matcher(address).matches()
                )
                signal.throwIfCanceled()
                address
            }
    }
}
