/*
 * Holds a network's identifier and whether it is Wi-Fi.
 */
package app.garrania.android

data class AttachmentNetwork(val id: Long, val wifi: Boolean)
