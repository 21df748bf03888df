// Stands for the mail servers the app talks to: IMAP/SMTP hosts and Gmail. The native core stand-in
// plays them itself on this machine, with no network. Hosts, ports, security, mailboxes and
// passwords come from stubs/host/servers.json (path relative to the project root; system property
// garrania.host.servers.config names another file). Each mailbox's folders and messages (RFC 822
// text with UID, flags and internal date) live as <address>.json in the server state folder:
// MailServers.folder, else system property garrania.host.servers, else a fresh temp folder per JVM.
//
// Google access tokens. A Gmail mailbox accepts exactly the token googleAccessToken(address) makes:
//   gmail-test.<base64url of the lower-case address, no padding>.<first 32 lower-hex of
//   HMAC-SHA256(gmail.token_secret, lower-case address)>
// The Google sign-in stand-in grants tokens of this form.
package app.garrania.host

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@Serializable
class ServerMessage(
    val uid: Long,
    val id: String,
    val thread: String,
    val flags: MutableList<String>,
    val internalDate: Long,
    val raw: String,
)

@Serializable
class ServerFolder(
    val name: String,
    val uidValidity: Long,
    var nextUid: Long = 1,
    val messages: MutableList<ServerMessage> = mutableListOf(),
)

@Serializable
class ServerMailbox(val address: String, val folders: MutableList<ServerFolder> = mutableListOf()) {
    fun folder(name: String): ServerFolder? = folders.firstOrNull { it.name.equals(name, name.equals("INBOX", true)) }

    /** Appends [raw] to [folder] under the next UID; the message id and thread are the server's. */
    fun append(folder: String, raw: String, flags: List<String>, now: Long = System.currentTimeMillis()): ServerMessage {
        val target = folder(folder) ?: refuse(INPUT)
        val parsed = Mime.parse(raw)
        val replyTo = parsed.header("In-Reply-To")?.trim()
        val thread = replyTo?.let { parent ->
            folders.flatMap { it.messages }.firstOrNull { Mime.parse(it.raw).header("Message-ID")?.trim() == parent }?.thread
        }
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val message = ServerMessage(target.nextUid++, id, thread ?: id, flags.toMutableList(), now, raw)
        target.messages += message
        return message
    }
}

object MailServers {
    /** The server state folder; when null, system property garrania.host.servers or a temp folder. */
    @Volatile var folder: File? = null

    private val temporary: File by lazy { Files.createTempDirectory("garrania-servers").toFile() }
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }

    val imapFolders = listOf("INBOX", "Sent", "Drafts", "Archive", "Trash", "Junk")
    val gmailLabels = listOf("INBOX", "SENT", "DRAFT", "TRASH", "SPAM")

    class Endpoint(val port: Int, val security: String)
    class Login(val address: String, val username: String, val password: String)
    class Host(val name: String, val imap: Endpoint, val smtp: Endpoint, val mailboxes: List<Login>)
    class Gmail(val domain: String, val secret: String, val mailboxes: List<String>)
    class Settings(val hosts: List<Host>, val gmail: Gmail?)

    fun stateFolder(): File = (folder ?: System.getProperty("garrania.host.servers")?.let(::File) ?: temporary)
        .also { it.mkdirs() }

    /** Reads servers.json anew on each call, so an edit takes effect at once. */
    fun settingsFile() = File(System.getProperty("garrania.host.servers.config") ?: "stubs/host/servers.json")

    fun settings(): Settings {
        val file = settingsFile()
        val root = JSONObject(file.readText())
        fun endpoint(value: JSONObject) = Endpoint(value.getInt("port"), value.getString("security"))
        val hosts = root.optJSONArray("hosts") ?: org.json.JSONArray()
        return Settings(
            List(hosts.length()) { index ->
                val host = hosts.getJSONObject(index)
                val boxes = host.getJSONArray("mailboxes")
                Host(
                    host.getString("host"),
                    endpoint(host.getJSONObject("imap")),
                    endpoint(host.getJSONObject("smtp")),
                    List(boxes.length()) {
                        val box = boxes.getJSONObject(it)
                        val address = box.getString("address").lowercase()
                        Login(address, box.optString("username", address), box.getString("password"))
                    },
                )
            },
            root.optJSONObject("gmail")?.let { gmail ->
                val boxes = gmail.getJSONArray("mailboxes")
                Gmail(gmail.getString("domain"), gmail.getString("token_secret"), List(boxes.length()) { boxes.getString(it).lowercase() })
            },
        )
    }

    /** Logs in to the IMAP side of an imapSettings config; gives the mailbox address. */
    fun imapLogin(config: JSONObject, password: String): String =
        login(config, "imap", password)

    /** Logs in to the SMTP side of an imapSettings config; gives the mailbox address. */
    fun smtpLogin(config: JSONObject, password: String): String =
        login(config, "smtp", password)

    private fun login(config: JSONObject, side: String, password: String): String {
        val name = config.optString("${side}_host").trim().lowercase()
        val host = settings().hosts.firstOrNull { it.name.equals(name, true) } ?: refuse(CONNECTION)
        val endpoint = if (side == "imap") host.imap else host.smtp
        if (endpoint.port != config.optInt("${side}_port") || endpoint.security != config.optString("${side}_security")) {
            refuse(CONNECTION)
        }
        val login = host.mailboxes.firstOrNull { it.username == config.optString("username") } ?: refuse(AUTHENTICATION)
        if (login.password != password) refuse(AUTHENTICATION)
        return login.address
    }

    /** Checks a Google access token for a Gmail mailbox; gives the mailbox address. */
    fun gmailLogin(email: String, access: String): String {
        val gmail = settings().gmail ?: refuse(CONNECTION)
        val address = email.trim().lowercase()
        if (address !in gmail.mailboxes) refuse(AUTHENTICATION)
        if (access != token(gmail, address)) refuse(AUTHENTICATION)
        return address
    }

    /** The access token the Gmail pseudo-server accepts for [address] (see the top of this file). */
    fun googleAccessToken(address: String): String {
        val gmail = settings().gmail ?: refuse(CONNECTION)
        return token(gmail, address.trim().lowercase())
    }

    private fun token(gmail: Gmail, address: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(gmail.secret.toByteArray(), "HmacSHA256")) }
        val signature = CoreStore.hex(mac.doFinal(address.toByteArray())).take(32)
        return "gmail-test." + Base64.getUrlEncoder().withoutPadding().encodeToString(address.toByteArray()) + "." + signature
    }

    /** Whether a mailbox on these servers receives mail for [address]. */
    fun receives(address: String): Boolean = isGmail(address) ||
        settings().hosts.any { host -> host.mailboxes.any { it.address == address.trim().lowercase() } }

    fun isGmail(address: String): Boolean = settings().gmail?.mailboxes?.contains(address.trim().lowercase()) == true

    /** Runs [block] on the stored state of one mailbox and saves it afterwards. */
    @Synchronized
    fun <T> mailbox(address: String, block: (ServerMailbox) -> T): T {
        val name = address.trim().lowercase()
        val file = File(stateFolder(), "$name.json")
        val box = if (file.exists()) json.decodeFromString(ServerMailbox.serializer(), file.readText()) else ServerMailbox(name)
        val wanted = if (isGmail(name)) gmailLabels else imapFolders
        wanted.forEachIndexed { index, folder ->
            if (box.folder(folder) == null) {
                box.folders += ServerFolder(folder, (System.currentTimeMillis() / 1000 + index) % 4_000_000_000L + 1)
            }
        }
        val result = block(box)
        val temporary = File(file.parentFile, "$name.json.new")
        temporary.writeText(json.encodeToString(ServerMailbox.serializer(), box))
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        return result
    }

    /** Puts [raw] in the inbox of each recipient these servers receive mail for; gives those addresses. */
    fun deliver(raw: String, recipients: List<String>): List<String> =
        recipients.map { it.trim().lowercase() }.distinct().filter(::receives).onEach { address ->
            mailbox(address) { it.append("INBOX", raw, emptyList()) }
        }
}
