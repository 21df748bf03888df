/*
 * Backend for listing, reviewing, importing and managing local models. Each review call returns a
 * record with a Long token, the same type as the token that cancelReview, applyManagement and
 * import take. The two calls that change state also take a job number and a binding byte array.
 */
package app.garrania.android

import android.os.ParcelFileDescriptor

interface LocalModelBackend {
    fun catalog(payload: ByteArray, signature: ByteArray): List<LocalModelChoice>

    fun saved(): SavedLocalModels

    fun review(id: String): LocalModelReview
    fun cancelReview(token: Long)
    /**
     * Unlike review, this accepts a null id.
     */
    fun reviewManagement(id: String?): LocalModelManagementReview
    fun applyManagement(
        token: Long,
        job: Long,
        binding: ByteArray,
    ): LocalModelManagementOutcome

    fun import(
        token: Long,
        job: Long,
        binding: ByteArray,
        source: ParcelFileDescriptor,
    ): LocalModelOutcome
}
