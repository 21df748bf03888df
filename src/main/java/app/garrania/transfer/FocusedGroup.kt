/*
 * Serializable record that pairs an email address with its list of sender rules.
 */
package app.garrania.transfer

import kotlinx.serialization.Serializable

@Serializable
class FocusedGroup(val email: String, val senders: List<SenderRule>)
