/*
 * Pairs a name with an email address as one kotlinx-serializable value.
 */
package app.garrania.transfer

import kotlinx.serialization.Serializable

@Serializable
class Identity(val name: String, val email: String)
