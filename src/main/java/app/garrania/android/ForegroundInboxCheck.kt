/*
 * Runs one foreground mail check over a list of local accounts in two phases. First it syncs inbox
 * headers, IMAP and non-IMAP alike, on a pool of at most three threads. Then, one account at a
 * time, it prefetches message bodies for each account whose headers synced. All network work goes
 * through an ImapConnectRun owner built from the session and the current predicate, and each phase
 * rechecks current() so a cancel ends the run with a stopped Result. A single selected-read slot
 * guarded by readerGate admits one outside inbox read until cancel or the end of run closes
 * admission, and run waits for that read to finish before it returns.
 */
package app.garrania.android

import android.content.Context
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors

/**
 * The sync and body parameters default to the operation's Gmail header and body calls; current is
 * only handed to the owner.
 */
class ForegroundInboxCheck(
    private val context: Context,
    private val session: NativeMailCore.Session,
    private val vault: AccountVault,
    private val google: GoogleMailAuthorizationPort,
    private val attachmentPolicy: AttachmentNetworkPolicy,
    current: () -> Boolean,
    private val sync: (
        NativeMailCore.Verification, LocalAccount, CharArray, List<String>,
    ) -> org.json.JSONObject =
        { op, account, token, scopes ->
            op.gmailInboxHeaders(context, account, token, scopes)
        },
    private val body: (
        NativeMailCore.Verification, LocalAccount, org.json.JSONObject,
        CharArray, List<String>,
    ) -> org.json.JSONObject =
        { op, account, key, token, scopes ->
            op.gmailBody(context, account, key, token, scopes)
        },
) {
    // The finished latch is counted down only by finishSelectedRead, and run's final step awaits
    // it; cancel swallows any exception from the operation.
    class SelectedRead(val operation: NativeMailCore.Verification) {
        val finished = CountDownLatch(1)
        fun cancel() = runCatching { operation.cancel() }.let { }
    }
    // owner.checkCurrent throws once the run is no longer current, and every header read,
    // follow-up and fetch here goes through owner.readInbox.
    private val owner = ImapConnectRun(session, current)
    private val readerGate = Any()
    private var selectedRead: SelectedRead? = null
    // acceptingReader starts true and is only cleared by stopReaderAdmission, so no selected read
    // is admitted after cancel or the end of run.
    private var acceptingReader = true

    // Any exception from checkCurrent is turned into false.
    internal fun current(): Boolean =
        runCatching { owner.checkCurrent(); true }.getOrDefault(false)

    // Returns null when admission is closed, another read is still registered, the run is not
    // current, or beginInboxRead throws or yields null. A non-null result must reach
    // finishSelectedRead, or run's final await never returns.
    fun beginSelectedRead(account: String): SelectedRead? {
        synchronized(readerGate) {
            if (!acceptingReader || selectedRead != null || !current()) return null
            val operation =
                runCatching { session.beginInboxRead(account) }.getOrNull() ?: return null
            return SelectedRead(operation).also { selectedRead = it }
        }
    }

    // Runs while holding readerGate. The slot is cleared only if it still holds this read, and the
    // latch is released even when close throws.
    fun finishSelectedRead(read: SelectedRead) {
        synchronized(readerGate) {
            try {
                read.operation.close()
            } finally {
                if (selectedRead === read) selectedRead = null
                read.finished.countDown()
            }
        }
    }

    // Closes admission and hands back the read still registered, if any.
    private fun stopReaderAdmission(): SelectedRead? = synchronized(readerGate) {
        acceptingReader = false
        selectedRead
    }

    // Stops the owner first, then cancels any registered read; that read still needs
    // finishSelectedRead to release run.
    fun cancel() {
        owner.cancel()
        stopReaderAdmission()?.cancel()
    }

    // Each read gets its own copy of the token, zero-filled afterwards, so the caller's token
    // stays usable for later reads under the same grant.
    private fun gmailRead(
        account: String, token: CharArray,
        read: (NativeMailCore.Verification, CharArray) -> JSONObject,
    ): JSONObject = owner.readInbox(account) { operation ->
        val copy = token.copyOf()
        try { read(operation, copy) } finally { copy.fill('\u0000') }
    }

    // The returned summary must name the same account id and, ignoring case, the same email, or
    // the check fails with the authentication code, which receive files under setup. Any exception
    // is returned as the result's error, so one account cannot break the completion loop.
    private fun checkGmailHeaders(expected: LocalAccount): HeaderResult = try {
        BackgroundGoogleMailGrant.use(google, expected.config.email, ::current) { token, scopes ->
            vault.withInboxAccount(expected) { account ->
                owner.checkCurrent()
                session.register(account)
                owner.readInbox(account.id) { operation ->
                    val copy = token.copyOf()
                    try {
                        val summary = sync(operation, account, copy, scopes)
                        if (summary.getString("account") != account.id ||
                            !summary.getString("email").equals(account.config.email, true)
                        ) throw IllegalStateException("ANDROID-CORE-AUTHENTICATION")
                    } finally {
                        copy.fill('\u0000')
                    }
                }
            }
        }
        HeaderResult(expected)
    } catch (error: Exception) { HeaderResult(expected, error = error) }

    // The follow-up and the follow action share one grant and one vault account. The follow-up's
    // outcome is discarded, and follow receives the original token, not a copy.
    private fun <T> followUpGmail(
        expected: LocalAccount,
        follow: (LocalAccount, CharArray, List<String>) -> T,
    ): T = BackgroundGoogleMailGrant.use(google, expected.config.email, ::current) { token, scopes ->
        vault.withInboxAccount(expected) { account ->
            owner.checkCurrent()
            // A failed follow-up does not fail the read.
            runCatching {
                gmailRead(account.id, token) { operation, copy ->
                    operation.followUpGmailInbox(
                        context, account, copy, scopes, attachmentPolicy,
                    )
                }
            }
            // Stops before follow if the run was cancelled during the follow-up.
            owner.checkCurrent()
            follow(account, token, scopes)
        }
    }

    // started records whether downloadWithFetch invoked the lambda. If it did, the follow-up and
    // every body read share one grant, and each key succeeds when the body is cached. Returns true
    // when any download failed.
    private fun prefetchGmail(expected: LocalAccount): Boolean {
        var started = false
        val result = RecentMessageBodies.downloadWithFetch(
            session, expected.id, "gmail", owner::checkCurrent,
        ) { downloadWithFetch ->
            started = true
            followUpGmail(expected) { account, token, scopes ->
                downloadWithFetch { key ->
                    gmailRead(account.id, token) { operation, copy ->
                        body(operation, account, key, copy, scopes)
                    }.getBoolean("cached")
                }
            }
        }
        // The follow-up still runs when no body download was started.
        if (!started) runCatching { followUpGmail(expected) { _, _, _ -> } }
        return result.failed > 0
    }

    // The Boolean from syncInboxHeaders becomes recentFlags, and the sync gets its own password
    // copy. Exceptions are returned as the result's error.
    private fun checkImapHeaders(expected: LocalAccount): HeaderResult = try {
        owner.checkCurrent()
        val recent = vault.withInboxCredential(expected) { account, password ->
            owner.checkCurrent()
            session.register(account)
            owner.readInbox(account.id) { operation ->
                operation.syncInboxHeaders(context, account.id, password.copyOf())
            }
        }
        HeaderResult(expected, recentFlags = recent)
    } catch (error: Exception) { HeaderResult(expected, error = error) }

    // Uses one credential for both steps, and every readInbox call gets a fresh password copy. A
    // key counts as downloaded when offline_available is true. Exceptions from the vault or the
    // download reach run, which marks offline bodies incomplete.
    private fun prefetchImap(expected: LocalAccount, recentFlags: Boolean): Boolean =
        // Follow up on the inbox before choosing the bodies to download.
        vault.withInboxCredential(expected) { account, password ->
            owner.checkCurrent()
            // A failed follow-up does not stop the body download.
            runCatching {
                owner.readInbox(account.id) { operation ->
                    operation.followUpInbox(
                        context, account.id, password.copyOf(), recentFlags, attachmentPolicy,
                    )
                }
            }
            owner.checkCurrent()
            RecentMessageBodies.download(
                session, account.id, "imap", owner::checkCurrent,
            ) { key ->
                owner.readInbox(account.id) { operation ->
                    operation.fetchMessage(
                        context, key, password.copyOf(), true,
                    ).getBoolean("offline_available")
                }
            }.failed > 0
        }

    // headersCommitted fires once per synced account, prefetchStarted fires at most once before
    // the prefetch phase, and progress takes a one-based step and the account count. stopped is
    // true whenever run returns because current() turned false.
    fun run(
        accounts: List<LocalAccount>,
        headersCommitted: (String) -> Unit = {},
        prefetchStarted: () -> Unit = {},
        progress: (Int, Int) -> Unit = { _, _ -> },
    ): Result {
        try {
            // Linked sets keep account ids in completion order and collapse duplicate ids.
            val synced = linkedSetOf<String>()
            val needsSetup = linkedSetOf<String>()
            val failed = linkedSetOf<String>()
            val recentImapFlags = linkedSetOf<String>()
            var offlineIncomplete = false
            val imap = accounts.filter { it.config.connection is Connection.Imap }
            val gmail = accounts.filter { it.config.connection !is Connection.Imap }
            // Alternate IMAP and other accounts; at most three checks run at once.
            val checkOrder = buildList {
                repeat(maxOf(imap.size, gmail.size)) { index ->
                    imap.getOrNull(index)?.let(::add)
                    gmail.getOrNull(index)?.let(::add)
                }
            }
            // No pool is created when there are no accounts or the run is already stopped.
            if (checkOrder.isNotEmpty() && current()) {
                val workers = minOf(checkOrder.size, 3)
                val executor = Executors.newFixedThreadPool(workers)
                var received = 0
                try {
                    val completion = ExecutorCompletionService<HeaderResult>(executor)
                    // With three accounts, progress is called with 1 now, then with 2 and 3 after
                    // the first and second results; nothing is reported after the last one.
                    progress(1, accounts.size)
                    checkOrder.forEach { account ->
                        completion.submit {
                            if (account.config.connection is Connection.Imap) {
                                checkImapHeaders(account)
                            } else checkGmailHeaders(account)
                        }
                    }
                    // take blocks until the next check finishes, so results arrive in completion
                    // order, not submission order.
                    repeat(checkOrder.size) { finished ->
                        if (!current()) {
                            cancel()
                            return Result(
                                accounts.size, synced, needsSetup, failed, true,
                                offlineIncomplete,
                            )
                        }
                        receive(
                            completion.take().get(), synced, recentImapFlags, needsSetup, failed,
                            headersCommitted,
                        )
                        received = finished + 1
                        if (finished + 1 < checkOrder.size && current()) {
                            progress(finished + 2, accounts.size)
                        }
                    }
                } finally {
                    // Stop the checks that did not finish before the pool shuts down.
                    if (received < checkOrder.size) {
                        cancel()
                    }
                    executor.shutdownNow()
                }
            }
            if (!current()) return Result(
                accounts.size, synced, needsSetup, failed, true, offlineIncomplete,
            )
            // Bodies are prefetched one account at a time, in the given account order.
            if (synced.isNotEmpty()) prefetchStarted()
            // Accounts without synced headers are skipped.
            accounts.forEach { account ->
                if (account.id !in synced) return@forEach
                if (!current()) {
                    return Result(
                        accounts.size, synced, needsSetup, failed, true, offlineIncomplete,
                    )
                }
                try {
                    // Connection.Gmail accounts use the Gmail prefetch; all others use the IMAP
                    // prefetch with the flags recorded during the header phase.
                    val incomplete = if (account.config.connection is Connection.Gmail) {
                        prefetchGmail(account)
                    } else prefetchImap(account, account.id in recentImapFlags)
                    offlineIncomplete = offlineIncomplete || incomplete
                } catch (error: Exception) {
                    // A failure while the run is still current only marks bodies incomplete, and
                    // the loop moves on to the next account.
                    if (!current()) {
                        return Result(
                            accounts.size, synced, needsSetup, failed, true,
                            offlineIncomplete,
                        )
                    }
                    offlineIncomplete = true
                }
            }
            return Result(accounts.size, synced, needsSetup, failed, !current(), offlineIncomplete)
        } finally {
            // Closes admission and then blocks until any registered selected read has finished.
            stopReaderAdmission()?.finished?.await()
        }
    }

    private fun receive(
        result: HeaderResult,
        synced: MutableSet<String>,
        recentImapFlags: MutableSet<String>,
        needsSetup: MutableSet<String>,
        failed: MutableSet<String>,
        headersCommitted: (String) -> Unit,
    ) {
        // Results that arrive after the run stopped are dropped, not counted.
        if (!current()) return
        val id = result.account.id
        val error = result.error
        if (error != null) {
            // BackgroundGoogleSetup and the four listed codes go to setup, and every other error
            // goes to failed; an account mismatch in the Gmail header check therefore asks for
            // setup.
            val setup = error is BackgroundGoogleSetup ||
                error.message in setOf(
                    "ANDROID-CORE-AUTHENTICATION",
                    "ANDROID-CORE-CERTIFICATE",
                    "ANDROID-CORE-CONFLICT",
                    "ANDROID-CORE-INPUT",
                )
            if (setup) needsSetup += id else failed += id
            return
        }
        synced += id
        // Recent IMAP flags are followed up during the body prefetch.
        if (result.recentFlags) recentImapFlags += id
        // Called after the id is marked synced and before the arrivals are dismissed.
        headersCommitted(id)
        // Only this account's arrivals are dismissed; a failure here is ignored.
        runCatching { session.dismissArrivals(id) }
    }

    // A null error means the headers synced; only the IMAP check sets recentFlags.
    private data class HeaderResult(
        val account: LocalAccount,
        val recentFlags: Boolean = false,
        val error: Exception? = null,
    )

    // total is the number of accounts passed to run, and the sets hold account ids.
    data class Result(
        val total: Int,
        val synced: Set<String>,
        val setup: Set<String>,
        val failed: Set<String>,
        val stopped: Boolean,
        val offlineIncomplete: Boolean = false,
    ) {
        /**
         * Example: total 3, two synced, one failed, not stopped, bodies incomplete gives "Checked
         * 2 of 3 mailboxes. 1 could not be checked. Retry when connected. Some message bodies
         * still need to load when opened." The body note is left out when stopped.
         */
        val summary: String get() = buildString {
            append(if (stopped) "Mail check stopped. " else "")
            append("Checked ${synced.size} of $total mailboxes.")
            if (setup.isNotEmpty()) {
                append(" ${setup.size} need sign-in or account setup in Settings.")
            }
            if (failed.isNotEmpty()) {
                append(" ${failed.size} could not be checked. Retry when connected.")
            }
            if (offlineIncomplete && !stopped) {
                append(" Some message bodies still need to load when opened.")
            }
            if (total == 0) append(" Add an account in Settings.")
        }
    }
}
