/*
 * A message's web links, plus whether only part of them was kept.
 */
package app.garrania.android

data class MessageLinkInventory(
    val links: List<MessageWebLink>,
    val limited: Boolean
)
