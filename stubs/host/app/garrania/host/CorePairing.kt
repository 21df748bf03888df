// Stands for the desktop end of QR pairing and for the native core's pairing transport (NATIVE.md
// §1.10, §3.3). The desktop is a host played on this machine: it offers a pairing as QR text (the
// console's desktop-qr command prints it with the comparison code the desktop shows), keeps its own
// workspace in workspace.json and what it received under received/ in its state folder
// (DesktopHost.folder, else system property garrania.host.desktop, else a temp folder). The bundles
// the two ends exchange travel sealed with the app's transfer/EncryptedTransfer.kt under the secret
// the QR text carries.
package app.garrania.host

import app.garrania.transfer.Account
import app.garrania.transfer.AppPreferences
import app.garrania.transfer.Connection
import app.garrania.transfer.EncryptedTransfer
import app.garrania.transfer.Endpoint
import app.garrania.transfer.FocusedGroup
import app.garrania.transfer.FolderMapping
import app.garrania.transfer.Manifest
import app.garrania.transfer.PortableAppearance
import app.garrania.transfer.PortableCategory
import app.garrania.transfer.PortableTemplate
import app.garrania.transfer.PortableTemplateGroup
import app.garrania.transfer.SenderRule
import app.garrania.transfer.SignatureDefaults
import app.garrania.transfer.TransportSecurity
import app.garrania.transfer.WorkspaceBundle
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

object DesktopHost {
    /** The desktop's state folder; when null, system property garrania.host.desktop or a temp folder. */
    @Volatile var folder: File? = null
    private val temporary by lazy { Files.createTempDirectory("desktop").toFile() }
    private const val PREFIX = "garrania-pair:1"

    fun stateFolder(): File = (folder ?: System.getProperty("garrania.host.desktop")?.let(::File) ?: temporary).also { it.mkdirs() }

    class Offer(val id: String, val secret: String, val desktopSends: Boolean) {
        /** Six digits both ends show, from the offer's id and secret. */
        val code: String get() = sha256("$id:$secret").filter(Char::isDigit).padEnd(6, '0').take(6)
    }

    /** A new one-use offer: the desktop sends its workspace ([sends]) or receives one. Answers its QR text. */
    @Synchronized
    fun offer(sends: Boolean): Pair<String, Offer> {
        val offer = Offer(
            UUID.randomUUID().toString(),
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(SecureRandom()::nextBytes)),
            sends,
        )
        File(stateFolder(), "offers").mkdirs()
        File(stateFolder(), "offers/${offer.id}.json").writeText(
            JSONObject().put("secret", offer.secret).put("sends", sends).put("created", now()).toString(),
        )
        return "$PREFIX:${if (sends) "send" else "receive"}:${offer.id}:${offer.secret}" to offer
    }

    /** Takes the offer the QR text names, once; an unknown, used or stale offer is refused. */
    @Synchronized
    fun take(descriptor: String): Offer {
        val parts = descriptor.removePrefix("$PREFIX:").split(':')
        if (!descriptor.startsWith("$PREFIX:") || parts.size != 3 || parts[0] !in setOf("send", "receive")) refuse(INPUT)
        val file = File(stateFolder(), "offers/${UUID.fromString(parts[1])}.json")
        if (!file.isFile) refuse(CONNECTION)
        val saved = JSONObject(file.readText())
        file.delete()
        if (saved.getString("secret") != parts[2] || now() - saved.getLong("created") > 600_000) refuse(CONNECTION)
        return Offer(parts[1], parts[2], saved.getBoolean("sends"))
    }

    /** The desktop's workspace, sealed for the phone under the offer's secret. */
    fun sealWorkspace(offer: Offer): ByteArray {
        val file = File(stateFolder(), "workspace.json")
        if (!file.isFile) file.writeBytes(defaultWorkspace().encode(true, true, true, true))
        val bundle = WorkspaceBundle.decodeAuthenticated(file.readBytes())
        return EncryptedTransfer.sealWorkspace(bundle, offer.secret.toCharArray(), true, true, true, true)
    }

    /** Opens what the phone sent under the offer's secret and keeps it; answers the file it was kept in. */
    fun receive(offer: Offer, sealed: ByteArray): File {
        val bundle = EncryptedTransfer.openWorkspace(sealed, offer.secret.toCharArray())
        val target = File(stateFolder(), "received/${offer.id}.json")
        target.parentFile.mkdirs()
        target.writeBytes(bundle.encode(true, true, true, true))
        System.err.println("[desktop] received ${bundle.manifest.accounts.joinToString { it.email }} into $target")
        return target
    }

    /** What a new desktop holds: dee@other.test with her password, a template, an inbox rule and the dark theme. */
    private fun defaultWorkspace(): WorkspaceBundle {
        val server = "mail.other.test"
        val dee = Account(
            "Dee", "dee@other.test",
            Connection.Imap("dee@other.test", Endpoint(server, 143, TransportSecurity.START_TLS), Endpoint(server, 587, TransportSecurity.START_TLS), "dee-secret-1"),
            emptyList(), FolderMapping(), emptyList(), SignatureDefaults(),
        )
        return WorkspaceBundle(
            3,
            Manifest(1, listOf(dee)),
            listOf(PortableTemplateGroup(dee.email, listOf(PortableTemplate("Weekly report", "Weekly report", "This week I finished:")))),
            listOf(FocusedGroup(dee.email, listOf(SenderRule("boss@other.test", PortableCategory.PRIORITY)))),
            AppPreferences(PortableAppearance.DARK),
        )
    }
}

/** The core's pairing transport: one session per token, reached through the offer the scanned QR text names. */
object PairingOperations {
    private class Link(val handle: Long, val offer: DesktopHost.Offer) {
        var phase = "comparing"
        var admitted = false
        var incoming: ByteArray? = null
    }

    private val links = HashMap<Long, Link>()

    fun start(handle: Long, payload: ByteArray): ByteArray {
        HostCore.store(handle)
        val command = guarded { JSONObject(String(payload, Charsets.UTF_8)) }
        if (command.optString("operation") != "connect") refuse(INPUT)
        val offer = DesktopHost.take(command.text("descriptor"))
        val token = HostCore.nextId()
        synchronized(links) { links[token] = Link(handle, offer) }
        return JSONObject().put("token", token).put("descriptor", JSONObject.NULL)
            .put("sends_accounts", !offer.desktopSends).put("credentials_allowed", true).toString().toByteArray()
    }

    fun control(handle: Long, token: Long, operation: Int, payload: ByteArray): ByteArray = synchronized(links) {
        val link = links[token]?.takeIf { it.handle == handle } ?: refuse(CLOSED)
        when (operation) {
            0 -> JSONObject().put("phase", link.phase)
                .put("comparison_code", if (link.phase == "comparing") link.offer.code else JSONObject.NULL)
                .put("payload_admitted", link.admitted).put("error", JSONObject.NULL)
                .put("templates_supported", true).put("workspace_supported", true).toString().toByteArray()
            1 -> {
                if (link.phase != "comparing") refuse(INPUT)
                if (String(payload, Charsets.UTF_8) != link.offer.code) {
                    link.phase = "failed"
                    refuse(INPUT)
                }
                if (link.offer.desktopSends) {
                    link.incoming = DesktopHost.sealWorkspace(link.offer)
                    link.admitted = true
                    link.phase = "received"
                } else {
                    link.phase = "ready"
                }
                ByteArray(0)
            }
            8, 9 -> {
                if (link.phase != "ready" || link.offer.desktopSends) refuse(INPUT)
                val wrapped = guarded { JSONObject(String(payload, Charsets.UTF_8)) }
                val bundle = WorkspaceBundle.decodeAuthenticated(wrapped.getJSONObject("bundle").toString().toByteArray())
                val sealed = EncryptedTransfer.sealWorkspace(
                    bundle, link.offer.secret.toCharArray(), operation == 9,
                    wrapped.getBoolean("templates"), wrapped.getBoolean("focused"), wrapped.getBoolean("preferences"),
                )
                link.admitted = true
                DesktopHost.receive(link.offer, sealed)
                link.phase = "peer_decoded"
                ByteArray(0)
            }
            10 -> {
                val sealed = link.incoming ?: return@synchronized ByteArray(0)
                link.incoming = null
                EncryptedTransfer.openWorkspace(sealed, link.offer.secret.toCharArray()).encode(true, true, true, true)
            }
            else -> refuse(INPUT)
        }
    }

    fun cancel(handle: Long, token: Long) {
        synchronized(links) { links[token]?.takeIf { it.handle == handle }?.let { links.remove(token) } }
    }
}
