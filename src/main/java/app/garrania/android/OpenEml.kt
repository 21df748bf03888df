/*
 * Holds an opened EML document, its URI and a stored digest, and compares fresh bytes against that
 * digest.
 */
package app.garrania.android

import android.net.Uri

import java.security.MessageDigest

class OpenEml(
    val document: EmlDocument,
    val uri: Uri,
    private val digest: ByteArray,
) {
    /**
     * MessageDigest.isEqual compares the two digests in time independent of where they differ.
     */
    fun matches(data: ByteArray): Boolean =
        MessageDigest.isEqual(digest, EmlFiles.digest(data))
}
