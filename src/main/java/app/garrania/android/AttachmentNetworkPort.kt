/*
 * Abstracts reading the current network and watching it for changes.
 */
package app.garrania.android

interface AttachmentNetworkPort {
    fun current(): AttachmentNetwork?
    fun observe(changed: () -> Unit): AutoCloseable
}
