// Stand-ins for the content providers of a phone's own apps that the device console answers the
// app's pickers with: the documents provider behind the system file picker (a host file, named by
// its absolute path, as a content URI the app can open, read and write), and the contacts provider
// behind the contact picker (an email address row). Both are registered by the device console.
package app.garrania.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

/** Host files as documents: content://app.garrania.host.documents/file/<absolute path>. */
class HostDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String = mimeType(file(uri))

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val file = file(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> file.name
                    OpenableColumns.SIZE -> file.length()
                    "mime_type" -> mimeType(file)
                    "last_modified" -> file.lastModified()
                    else -> null
                }
            })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(uri)
        if (mode != "r") file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (file(uri).delete()) 1 else 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        const val AUTHORITY = "app.garrania.host.documents"

        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath("file").appendPath(file.absolutePath).build()

        fun file(uri: Uri): File = File(checkNotNull(uri.lastPathSegment))

        fun mimeType(file: File): String = when (file.extension.lowercase()) {
            "eml" -> "message/rfc822"
            else -> URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        }
    }
}

/** The phone's contacts, as far as the app's contact picker reads them: one email row per pick. */
class HostContactsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String? =
        address(uri)?.let { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val columns = projection ?: arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS)
        return MatrixCursor(columns).apply {
            address(uri)?.let { address ->
                addRow(columns.map { column ->
                    when (column) {
                        ContactsContract.CommonDataKinds.Email.ADDRESS -> address
                        ContactsContract.Data.MIMETYPE -> ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                        ContactsContract.Contacts.DISPLAY_NAME -> address.substringBefore('@')
                        else -> null
                    }
                })
            }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private val picked = mutableListOf<String>()

        /** The data row URI the contact picker answers with for [address]. */
        @Synchronized
        fun uri(address: String): Uri {
            picked += address
            return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, picked.size.toString())
        }

        @Synchronized
        private fun address(uri: Uri): String? =
            uri.takeIf { it.pathSegments.firstOrNull() == "data" }?.lastPathSegment?.toIntOrNull()?.let { picked.getOrNull(it - 1) }
    }
}
