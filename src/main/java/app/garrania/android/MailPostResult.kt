/*
 * Carries a delivery status and count; only deferred results aren't acknowledged.
 */
package app.garrania.android

class MailPostResult(
    val status: MailPostStatus,
    val count: Int = 0,
) {
    val acknowledge: Boolean get() = status != MailPostStatus.DEFERRED
}
