/*
 * Serializable holder of three optional integers; any key absent from the input decodes as null.
 */
package app.garrania.transfer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only newMessage is renamed, to the serialized key new_message; reply and forward keep their
 * names.
 */
@Serializable
class SignatureDefaults(
  @SerialName("new_message") val newMessage: Int? = null,
  val reply: Int? = null,
  val forward: Int? = null,
)
