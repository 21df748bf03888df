/*
 * TLS and STARTTLS transport modes, serialized as "tls" and "start_tls".
 */
package app.garrania.transfer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TransportSecurity { @SerialName("tls") TLS, @SerialName("start_tls") START_TLS }
