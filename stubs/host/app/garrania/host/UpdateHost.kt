// Stands for the app's release servers: the update feed (https://updates.example/releases/
// android-latest.json) and the release host (https://garrania.app/releases/…apk), served over HTTPS
// on a loopback address of this machine. The JVM's jdk.net.hosts.file (set by tools/device and the
// test run) names that file; [address] writes the two host names into it, and start() makes the
// stand-in's certificate trusted for HttpsURLConnection. publish() builds a real APK of the app's package with
// aapt, signs it with apksig under the release key (or another key), and writes the feed for it.
// The installed app counts as signed with the release key, as it would be on a phone.
package app.garrania.host

import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkSigner
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.random.Random

object UpdateHost {
    const val FEED_HOST = "updates.example"
    const val RELEASE_HOST = "garrania.app"
    private const val PASSWORD = "update-host"
    private const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
    private var server: HttpsServer? = null
    @Volatile private var folder: File? = null
    @Volatile private var slow = false
    private lateinit var keys: KeyStore

    /**
     * The loopback address that both names resolve to, kept from the hosts file when it names one and
     * written there at once, so a lookup made before start() (names are cached) already finds it.
     */
    val address: InetAddress by lazy {
        val hosts = File(System.getProperty("jdk.net.hosts.file") ?: error("start the JVM with -Djdk.net.hosts.file=<file>"))
        val kept = hosts.takeIf { it.isFile }?.readLines()?.firstOrNull { it.endsWith(" $FEED_HOST $RELEASE_HOST") }
        val address = kept?.let { InetAddress.getByName(it.substringBefore(' ')) }
            ?: InetAddress.getByAddress(byteArrayOf(127, Random.nextInt(1, 255).toByte(), Random.nextInt(1, 255).toByte(), 1))
        hosts.apply { parentFile?.mkdirs() }.writeText("127.0.0.1 localhost\n${address.hostAddress} $FEED_HOST $RELEASE_HOST\n")
        address
    }

    /**
     * Serves [folder]'s feed and releases; the keys are made once and kept there. The server and its
     * address stay for the JVM's life (resolved names are cached); a later start only changes the folder.
     */
    @Synchronized
    fun start(folder: File) {
        folder.mkdirs()
        keys = keyStore(File(folder, "keys.p12"))
        signInstalledApp()
        this.folder = folder
        slow = false
        if (server != null) return
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(serverKeys(), PASSWORD.toCharArray()) }.keyManagers, trust(), null)
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        server = HttpsServer.create(InetSocketAddress(address, 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { task -> Thread(task, "update-host").apply { isDaemon = true } }
            createContext("/") { exchange ->
                val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                val path = exchange.requestURI.path
                val served = UpdateHost.folder
                val file = when {
                    host == FEED_HOST && path == "/releases/android-latest.json" -> File(served, "android-latest.json")
                    host == RELEASE_HOST && path.matches(Regex("/releases/[A-Za-z0-9.-]+\\.apk")) -> File(served, path.substringAfterLast('/'))
                    else -> null
                }
                try {
                    if (file?.isFile != true) {
                        exchange.sendResponseHeaders(404, -1)
                    } else {
                        exchange.sendResponseHeaders(200, file.length())
                        if (slow && file.extension == "apk") {
                            // A slow line: 128 bytes each quarter second.
                            file.readBytes().toList().chunked(128).forEach { chunk ->
                                exchange.responseBody.write(chunk.toByteArray())
                                exchange.responseBody.flush()
                                Thread.sleep(250)
                            }
                        } else {
                            file.inputStream().use { input -> input.copyTo(exchange.responseBody) }
                        }
                    }
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    /**
     * Builds and signs version [name] ([code]) of the app and offers it in the feed. With [otherKey]
     * it is signed with a key the installed app does not have; with [wrongHash] the feed names a
     * digest of other bytes; with [slowly] the release host sends it slowly.
     */
    @Synchronized
    fun publish(code: Long, name: String, otherKey: Boolean = false, wrongHash: Boolean = false, slowly: Boolean = false): File {
        slow = slowly
        val folder = checkNotNull(folder) { "the update host is not started" }
        val work = File(folder, "build").apply { mkdirs() }
        val manifest = File(work, "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.garrania.android" """ +
                """android:versionCode="$code" android:versionName="$name"><uses-sdk android:minSdkVersion="28" />""" +
                """<application android:label="Garrania" /></manifest>""",
        )
        val unsigned = File(work, "unsigned.apk").apply { delete() }
        run("aapt", "package", "-f", "-M", manifest.path, "-I", FRAMEWORK, "-F", unsigned.path)
        val apk = File(folder, "strips-flow-$name-android.apk")
        val alias = if (otherKey) "other" else "release"
        val signer = ApkSigner.SignerConfig.Builder(
            alias,
            keys.getKey(alias, PASSWORD.toCharArray()) as PrivateKey,
            listOf(keys.getCertificate(alias) as X509Certificate),
        ).build()
        ApkSigner.Builder(listOf(signer)).setInputApk(unsigned).setOutputApk(apk).setMinSdkVersion(28).build().sign()
        val digest = MessageDigest.getInstance("SHA-256").digest(apk.readBytes().let { if (wrongHash) it + 0 else it })
        File(folder, "android-latest.json").writeText(
            JSONObject().put("format", 1).put("versionCode", code).put("versionName", name)
                .put("url", "https://$RELEASE_HOST/releases/${apk.name}").put("bytes", apk.length())
                .put("sha256", digest.joinToString("") { "%02x".format(it) }).toString(),
        )
        return apk
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command[0]} failed: $output" }
    }

    private fun keyStore(file: File): KeyStore {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        listOf("release" to "CN=Garrania release", "other" to "CN=Someone else", "server" to "CN=$FEED_HOST").forEach { (alias, name) ->
            val store = KeyStore.getInstance("PKCS12")
            if (file.isFile) file.inputStream().use { store.load(it, PASSWORD.toCharArray()) }
            if (file.isFile && store.containsAlias(alias)) return@forEach
            run(
                keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", name,
                *(if (alias == "server") arrayOf("-ext", "SAN=dns:$FEED_HOST,dns:$RELEASE_HOST") else emptyArray()),
            )
        }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
    }

    private fun serverKeys(): KeyStore = KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setKeyEntry("server", keys.getKey("server", PASSWORD.toCharArray()), PASSWORD.toCharArray(), keys.getCertificateChain("server"))
    }

    private fun trust() = TrustManagerFactory.getInstance("PKIX").apply {
        init(KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("server", keys.getCertificate("server"))
        })
    }.trustManagers

    /** The installed app's signer is the release key. */
    private fun signInstalledApp() {
        val app = RuntimeEnvironment.getApplication()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(keys.getCertificate("release").encoded)))
        }
    }
}
