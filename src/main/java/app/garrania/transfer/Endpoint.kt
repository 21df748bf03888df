package app.garrania.transfer

import java.net.IDN
import java.net.URI

import kotlinx.serialization.Serializable

@Serializable
class Endpoint(
    val host: String,
    val port: Int,
    val security: TransportSecurity,
) {
    // Throws IllegalStateException unless host and port name one usable server.
    internal fun validate() = with(host) {
        check(validText(host, 253))
        // Port 0 cannot be connected to, and 65535 is the largest 16-bit port number.
        check(port in 1..65535)
        // A URI component separator (@ / ? #) can rewrite where the username, password, path,
        // query or fragment belong, so a host containing one is never one hostname.
        check(none { it.isWhitespace() || it in "/@?#" })
        if (startsWith("[")) {
            // A bracketed host must be a closed literal that URI accepts as a host.
            check(endsWith("]") && URI("https://$host").host != null)
        } else {
            // An unbracketed host with a colon is an IPv6 literal that lost its brackets.
            check(':' !in host)
            // Internationalized names are converted to their ASCII form, and an empty result
            // leaves no hostname to connect to.
            check(IDN.toASCII(host).isNotEmpty())
        }
    }
}
