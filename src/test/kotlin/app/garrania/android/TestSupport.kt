package app.garrania.android

import androidx.lifecycle.ViewModelProvider
import app.garrania.host.AndroidKeyStoreStandIn
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import app.garrania.host.CoreStore
import app.garrania.host.MailNetwork
import app.garrania.host.MailServers
import app.garrania.host.ServerFolder
import app.garrania.host.ServerMessage
import app.garrania.host.StoredAccount
import app.garrania.transfer.Account
import app.garrania.transfer.Connection
import app.garrania.transfer.FolderMapping
import app.garrania.transfer.SignatureDefaults
import org.json.JSONObject
import app.garrania.host.UpdateHost
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.Workspace
import java.util.UUID
import org.robolectric.util.ReflectionHelpers
import app.garrania.transfer.TransportSecurity
import java.util.concurrent.Executors

/** Runs block on a worker thread, as the app runs every blocking store and core call. */
fun <T> onWorker(block: () -> T): T {
    val executor = Executors.newSingleThreadExecutor()
    try {
        return executor.submit(block).get()
    } catch (failure: java.util.concurrent.ExecutionException) {
        throw failure.cause!!
    } finally {
        executor.shutdown()
    }
}

fun imapAccount(id: String, email: String, host: String = "mail.example.test") = LocalAccount(
    id,
    ManualImapSettings(
        "", email, "", host, "993", TransportSecurity.TLS, host, "465", TransportSecurity.TLS,
    ).account(),
)

/**
 * A fresh device for each test: an empty key store, and no view-model factory left over from an
 * earlier test's Application (androidx keeps the first one in a static field).
 */
fun freshDevice() {
    AndroidKeyStoreStandIn.install()
    UpdateHost.address
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
}

/**
 * Mail from outside reaches ann@example.test on the played server, and her account, saved in the
 * vault, syncs its inbox headers through the app's own core calls, as a check of mail would.
 */
fun seedInbox(context: Context, subject: String): LocalAccount = onWorker {
    val ann = mailFromOutside(context, subject)
    val vault = AccountVault(context)
    val keys = MailDatabaseKey(context)
    val secret = keys.loadOrCreate()
    NativeMailCore.open(keys.directory, secret).use { session ->
        session.register(ann)
        vault.withInboxCredential(ann) { account, password ->
            session.beginInboxRead(account.id).use { it.syncInboxHeaders(context, account.id, password.copyOf()) }
        }
    }
    secret.fill(0)
    ann
}

/** The app's mail core opened on a worker, as the app opens it, for [block]. */
fun <T> coreSession(context: Context, block: (NativeMailCore.Session) -> T): T = onWorker {
    val keys = MailDatabaseKey(context)
    val secret = keys.loadOrCreate()
    try {
        NativeMailCore.open(keys.directory, secret).use(block)
    } finally {
        secret.fill(0)
    }
}

/** [account]'s folder for [role] moves set to [folder] after a folder discovery, as its Folders screen does. */
fun chooseFolder(context: Context, account: LocalAccount, role: String, folder: String) = coreSession(context) { session ->
    session.beginVerification().use { it.discoverFolders(context, AccountVault(context), account) }
    session.setActionFolder(account.id, role, folder, session.folderSettings(account.id).getString("revision"))
}

/** Bob's message reaches ann@example.test on the played server; her account is saved in the vault, not yet synced. */
fun mailFromOutside(context: Context, subject: String): LocalAccount = onWorker {
    MailServers.deliver(
        "From: Bob <bob@example.test>\r\nTo: ann@example.test\r\nSubject: $subject\r\n" +
            "Date: Tue, 15 Dec 2026 09:30:00 +0000\r\nMessage-ID: <${UUID.randomUUID()}@example.test>\r\n\r\nHello Ann.\r\n",
        listOf("ann@example.test"),
    )
    val vault = AccountVault(context)
    val id = UUID.randomUUID().toString()
    vault.save(Workspace(accounts = listOf(imapAccount(id, "ann@example.test"))).withImapPassword(id, "ann-secret-1"))
    vault.load().accounts.single()
}

/** A Gmail account for [address] in the vault and the store, with the headers of [saved] (server messages of [folder] with their labels). */
fun saveGmail(context: Context, address: String, folder: ServerFolder, saved: List<Pair<ServerMessage, List<String>>>) = onWorker {
    val id = UUID.randomUUID().toString()
    val keys = MailDatabaseKey(context)
    val secret = keys.loadOrCreate()
    keys.directory.mkdirs()
    val store = CoreStore.open(keys.directory, secret)
    val account = StoredAccount(id, "gmail", address, JSONObject().put("id", id).put("email", address).toString())
    store.state.accounts += account
    saved.forEach { (server, labels) -> store.state.messages += MailNetwork.summary(account, folder, server).also { it.labels = labels.toMutableList() } }
    store.save()
    AccountVault(context).save(Workspace(accounts = listOf(LocalAccount(id, Account(address, address, Connection.Gmail(), emptyList(), FolderMapping(), emptyList(), SignatureDefaults())))))
}

fun startApp(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }

/** Lets the main looper run, and the app's workers work, until [done] or ten seconds have passed. */
fun MainActivity.await(what: String, done: MainActivity.() -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue(what, System.currentTimeMillis() < deadline)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun MainActivity.tagged(tag: String): View? = window.decorView.findViewWithTag(tag)

/** The message rows of the inbox list, in their order; the list's other rows (its controls, Older messages) are left out. */
fun MainActivity.inboxRows(): List<InboxSwipeView> =
    (((tagged("inbox-list") ?: tagged("mail-inbox-pane")) as DownloadedInboxList).getChildAt(0) as ViewGroup).let { column ->
        (0 until column.childCount).map(column::getChildAt).filterIsInstance<InboxSwipeView>()
    }

fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Clicks the control tagged [tag] once it is enabled, as a finger only can. */
fun MainActivity.click(tag: String) {
    await("$tag enabled") { tagged(tag)?.isEnabled == true }
    assertTrue(tag, tagged(tag)!!.performClick())
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps the control whose text or content description is [text], once it is enabled. */
fun MainActivity.tapText(text: String) {
    fun find(view: View): View? = when {
        view.contentDescription?.toString() == text || view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    await("$text enabled") { find(window.decorView)?.isEnabled == true }
    assertTrue(text, find(window.decorView)!!.performClick())
    shadowOf(Looper.getMainLooper()).idle()
}
