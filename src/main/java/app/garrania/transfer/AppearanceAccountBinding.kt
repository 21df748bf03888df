/*
 * Serializable pair of strings linking an account to a target.
 */
package app.garrania.transfer

import kotlinx.serialization.Serializable

@Serializable
class AppearanceAccountBinding(val account: String, val target: String)
