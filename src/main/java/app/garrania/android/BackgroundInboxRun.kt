/*
 * Runs one unattended inbox sync pass over the stored mail accounts, bounded by a time budget and
 * a stop flag. run() rejects overlapping calls, installs a BackgroundMailBudget whose expiry
 * cancels the verification in flight, and then calls execute(). It maps exceptions and budget
 * expiry to a status and records it. execute() loads the vault, keeps the accounts that can sync
 * without the user, and opens the mail store. It then visits those accounts round-robin from a
 * persisted cursor, syncing Gmail or IMAP, fetching recent bodies and draining arrival
 * notifications through drainAlerts(). The shared current() check runs between steps, so cancel(),
 * disabling sync or budget expiry stops the work promptly.
 */
package app.garrania.android

import android.content.Context
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray

class BackgroundInboxRun(
    private val context: Context,
    private val namespace: String = "",
    private val google: GoogleMailAuthorizationPort = GooglePlayMailAuthorization(context),
    private val notificationPort: NotificationDeliveryPort? = null,
    private val budgetMillis: Long = BackgroundMailBudget.MAX_MILLIS,
    private val gmailRead: (NativeMailCore.Verification, LocalAccount, CharArray, List<String>) -> Unit =
        { verification, account, access, scopes ->
            verification.gmailSync(context, account, access, scopes)
        },
) {
    private val prefs = BackgroundSyncPrefs(context, namespace)
    // Set by cancel() and never reset, so once cancelled this instance only returns STOPPED from
    // later runs.
    private val stopped = AtomicBoolean(false)
    // Guards run() against concurrent entry: a second caller gets BUSY with the stored cursor
    // instead of waiting.
    private val running = AtomicBoolean(false)
    // Holds the verification currently in progress so cancel() and budget expiry can abort it from
    // another thread; owners clear it with compareAndSet so they never wipe a newer one.
    private val active = AtomicReference<NativeMailCore.Verification?>()
    // A budget of 0 or anything above MAX_MILLIS throws IllegalArgumentException at construction.
    init { require(budgetMillis in 1L..BackgroundMailBudget.MAX_MILLIS) }
    // Null outside run(), which makes current() false because null?.current() == true evaluates to
    // false.
    @Volatile private var timeBudget: BackgroundMailBudget? = null

    fun cancel() {
        stopped.set(true)
        // Cancelling is best effort; a failure while aborting the verification is swallowed so the
        // stop flag still stands.
        runCatching { active.get()?.cancel() }
    }

    // True only while not cancelled, background sync is still enabled in prefs, and the budget
    // installed by run() reports itself current.
    private fun current() =
        !stopped.get() &&
            prefs.enabled &&
            timeBudget?.current() == true

    private fun checkCurrent() {
        // This exact message is matched as a string in run() and in the account loop to recognise
        // a stop rather than a sync error.
        if (!current()) throw IllegalStateException("BACKGROUND-STOPPED")
    }

    fun run(): BackgroundSyncResult {
        if (!running.compareAndSet(false, true))
            return BackgroundSyncResult(BackgroundSyncResult.Status.BUSY, cursor = prefs.cursor)
        // When this run's budget expires, abort the verification in flight.
        val budget = BackgroundMailBudget(budgetMillis) {
            // The identity check keeps a callback from an older budget from cancelling a
            // verification that belongs to a later run.
            if (timeBudget === it) active.get()?.cancel()
        }
        timeBudget = budget
        return try {
            val result = try {
                execute()
            } catch (exception: Exception) {
                // Exceptions escaping execute() become STOPPED when cancelled or stopped by
                // checkCurrent(), BUSY when the core reports itself busy, and RETRY otherwise.
                BackgroundSyncResult(
                    if (stopped.get() || exception.message == "BACKGROUND-STOPPED")
                        BackgroundSyncResult.Status.STOPPED
                    else if (exception.message == "ANDROID-CORE-BUSY")
                        BackgroundSyncResult.Status.BUSY
                    else
                        BackgroundSyncResult.Status.RETRY,
                    cursor = prefs.cursor,
                )
            }
            budget.current()
            // Expiry is reported as TIME_LIMIT only if the run was neither cancelled nor disabled;
            // for example, cancel plus expiry keeps the result produced above.
            val resolved = if (budget.expired && !stopped.get() && prefs.enabled) {
                result.copy(BackgroundSyncResult.Status.TIME_LIMIT)
            } else {
                result
            }
            // Closed before recording and again in finally, so close() is called twice on the
            // normal path.
            budget.close()
            // A failure to persist the result is ignored so the caller still receives it.
            runCatching { prefs.record(resolved) }
            resolved
        } finally {
            budget.close()
            timeBudget = null
            running.set(false)
        }
    }

    // Returns true when nothing is pending or the arrivals were delivered and acknowledged. It
    // returns false when the run stopped or delivery did not ask for acknowledgement, so the
    // caller keeps the account marked as having pending alerts.
    private fun drainAlerts(
        session: NativeMailCore.Session,
        vault: AccountVault,
        account: String,
    ): Boolean {
        if (!current()) return false
        val payload = session.pendingArrivals(account)
        val arrivals = payload.getJSONArray("arrivals")
        if (arrivals.length() == 0) return true
        // Per-account notification settings fall back to the prefs default when the account has
        // none.
        val settings = vault.load().notificationSettings[account]
            ?: prefs.defaultNotificationSettings()
        if (!current()) return false
        val delivery = MailNotifications.deliver(
            context = context,
            account = account,
            settings = settings,
            arrivals = arrivals,
            replay = payload.getBoolean("replay"),
            replyVault = vault,
            replyStore = NotificationReplyStore(
                context,
                if (namespace.isEmpty()) "notification-replies.v1"
                else "$namespace.notification-replies.v1",
            ),
            current = { current() },
            deliveryPort = notificationPort,
        )
        // Arrivals are acknowledged only after delivery confirms and the run is still current;
        // otherwise they stay pending in the session for a later drain.
        if (!delivery.acknowledge || !current()) return false
        val keys = JSONArray()
        for (index in 0 until arrivals.length()) {
            keys.put(arrivals.getJSONObject(index).getJSONObject("key"))
        }
        // The receipt is optional in the payload and is passed as null when absent.
        session.acknowledgeArrivals(
            account,
            keys,
            if (payload.has("receipt")) payload.getString("receipt") else null,
        )
        return true
    }

    private fun execute(): BackgroundSyncResult {
        if (!prefs.enabled) return BackgroundSyncResult(BackgroundSyncResult.Status.DISABLED)
        if (stopped.get()) return BackgroundSyncResult(
            BackgroundSyncResult.Status.STOPPED,
            cursor = prefs.cursor,
        )
        // Non-null because run() sets timeBudget before calling execute(); the budget is started
        // only after the enabled and stopped checks pass.
        timeBudget!!.start()
        val vault = AccountVault(
            context,
            if (namespace.isEmpty()) "accounts.v1" else "$namespace.accounts.v1",
        )
        // An unreadable vault is reported as NEEDS_SETUP rather than as a retryable error.
        val workspace = try { vault.load() } catch (_: Exception) {
            return BackgroundSyncResult(BackgroundSyncResult.Status.NEEDS_SETUP)
        }
        // Only Gmail accounts and IMAP accounts with a stored password can sync unattended.
        val accounts = workspace.accounts.filter {
            // Accounts queued for removal are also left out, even if they could otherwise sync.
            it.id !in workspace.pendingRemovals &&
                (it.config.connection is Connection.Gmail ||
                    (it.config.connection as? Connection.Imap)?.password != null)
        }
        if (accounts.isEmpty()) {
            // needsSetup counts every stored account; for example, 3 IMAP accounts without
            // passwords give needsSetup = 3, and an empty vault gives 0.
            return BackgroundSyncResult(
                BackgroundSyncResult.Status.NEEDS_SETUP,
                needsSetup = workspace.accounts.size,
            )
        }
        val databaseKey = MailDatabaseKey(
            context,
            if (namespace.isEmpty()) "mail.v1" else "$namespace.mail.v1",
        )
        val key = databaseKey.loadOrCreate()
        val session = try {
            BackgroundStoreAdmission.open(
                checkCurrent = { checkCurrent() },
                acquire = { NativeMailCore.open(databaseKey.directory, key) },
            )
        } finally {
            // The raw database key is zeroed whether or not the store opened.
            key.fill(0)
        }
        return session.use {
            // Modulo keeps a cursor saved against a larger account list in range; for example,
            // stored 5 with 3 accounts starts at 2.
            var cursor = prefs.cursor % accounts.size
            var synchronized = 0
            var failures = 0
            // Accounts filtered out above count as skipped from the start.
            var skipped = workspace.accounts.size - accounts.size
            var offset = 0
            // IDs of accounts whose last drain failed or was refused; a later successful drain in
            // this run removes the entry.
            val alerts = mutableSetOf<String>()
            fun drainAccount(accountId: String) {
                val drained = try {
                    drainAlerts(
                        session = session,
                        vault = vault,
                        account = accountId,
                    )
                } catch (_: Exception) {
                    false
                }
                if (drained) alerts.remove(accountId) else alerts.add(accountId)
            }
            // Each eligible account is visited at most once per run, starting at the cursor and
            // wrapping around.
            while (offset < accounts.size) {
                if (!current()) return@use BackgroundSyncResult(
                    BackgroundSyncResult.Status.STOPPED,
                    synchronized,
                    cursor,
                    skipped,
                    failures,
                )
                val account = accounts[cursor]
                try {
                    if (account.config.connection is Connection.Gmail) {
                        // Before authorising, pending alerts are drained only if the Gmail cache
                        // already holds this account's ID with the same email (compared
                        // case-insensitively), so earlier arrivals can be delivered even if the
                        // grant then fails.
                        vault.withCurrentAccount(account) { current ->
                            val cached = session.gmailCacheStatus()
                            val matchesCache = (0 until cached.length()).any {
                                val item = cached.getJSONObject(it)
                                item.getString("account") == current.id &&
                                    item.getString("email").equals(current.config.email, ignoreCase = true)
                            }
                            if (!matchesCache) return@withCurrentAccount
                            drainAccount(current.id)
                        }
                        BackgroundGoogleMailGrant.use(
                            port = google,
                            email = account.config.email,
                            continueRun = { current() },
                        ) { access, scopes ->
                            vault.withCurrentAccount(account) { actual ->
                                if (!current()) throw BackgroundGoogleStopped()
                                // The account must be registered with the session before a
                                // verification is begun for it.
                                session.register(actual)
                                val verification = session.beginVerification()
                                active.set(verification)
                                try {
                                    if (!current()) {
                                        verification.cancel()
                                        throw BackgroundGoogleStopped()
                                    }
                                    // A separate copy of the access token is kept for body
                                    // downloads, each of which receives its own copy; this copy is
                                    // wiped once the downloads finish or fail.
                                    val permit = access.copyOf()
                                    try {
                                        gmailRead(verification, actual, access, scopes)
                                        RecentMessageBodies.download(
                                            session = session,
                                            account = actual.id,
                                            provider = "gmail",
                                            checkCurrent = { verification.checkCurrent(); if (!current()) throw BackgroundGoogleStopped() },
                                        ) { key -> verification.gmailBody(context, actual, key, permit.copyOf(), scopes).getBoolean("cached") }
                                    } finally {
                                        permit.fill('\u0000')
                                    }
                                    if (current()) drainAccount(actual.id)
                                } finally {
                                    // compareAndSet clears active only if it still points at this
                                    // verification.
                                    active.compareAndSet(verification, null)
                                    verification.close()
                                }
                            }
                        }
                    } else {
                        // IMAP drains alerts before syncing, so already pending arrivals go out
                        // even if the sync fails, and drains again afterwards for new ones.
                        vault.withSendingCredential(account) { actual, password ->
                            checkCurrent()
                            session.register(actual)
                            drainAccount(actual.id)
                            val verification = session.beginVerification()
                            active.set(verification)
                            try {
                                if (!current()) {
                                    verification.cancel()
                                    throw IllegalStateException("BACKGROUND-STOPPED")
                                }
                                verification.syncInbox(context, actual.id, password.copyOf())
                                if (current()) drainAccount(actual.id)
                            } finally {
                                active.compareAndSet(verification, null)
                                verification.close()
                            }
                            // Bodies are fetched after the sync verification is closed. Each fetch
                            // opens its own verification and publishes it in active, so cancel()
                            // and expiry can reach it.
                            RecentMessageBodies.download(
                                session = session,
                                account = actual.id,
                                provider = "imap",
                                checkCurrent = { checkCurrent() },
                            ) { key ->
                                val bodyVerification = session.beginVerification()
                                active.set(bodyVerification)
                                try {
                                    if (!current()) {
                                        bodyVerification.cancel()
                                        throw IllegalStateException("BACKGROUND-STOPPED")
                                    }
                                    bodyVerification.fetchMessage(context, key, password.copyOf())
                                        .getBoolean("offline_available")
                                } finally {
                                    active.compareAndSet(bodyVerification, null)
                                    bodyVerification.close()
                                }
                            }
                        }
                    }
                    // Counted only when the whole account step, including body downloads,
                    // completed without an exception.
                    synchronized += 1
                } catch (exception: Exception) {
                    // A stop returns at once and skips the cursor advance below, so a cancelled
                    // run resumes at the same account next time.
                    if (!current() || exception.message == "BACKGROUND-STOPPED") {
                        // A budget timeout moves past the account so the next run does not retry it first.
                        if (timeBudget?.expired == true && !stopped.get() && prefs.enabled) {
                            // For example, with 4 accounts a timeout on account 3 checkpoints
                            // cursor 0.
                            cursor = (cursor + 1) % accounts.size
                            prefs.checkpoint(cursor)
                        }
                        return@use BackgroundSyncResult(
                            BackgroundSyncResult.Status.STOPPED,
                            synchronized,
                            cursor,
                            skipped,
                            failures,
                        )
                    } else if (exception is BackgroundGoogleSetup ||
                        exception.message in setOf(
                            "ANDROID-CORE-AUTHENTICATION",
                            "ANDROID-CORE-CERTIFICATE",
                            "ANDROID-CORE-CONFLICT",
                            "ANDROID-CORE-INPUT",
                        )
                    ) {
                        // Setup-type errors count as skipped and all other errors as failures;
                        // both still advance the cursor.
                        skipped += 1
                    } else {
                        failures += 1
                    }
                }
                cursor = (cursor + 1) % accounts.size
                offset += 1
                // Checkpointing after every account lets an interrupted run resume at the next
                // account.
                prefs.checkpoint(cursor)
            }
            BackgroundSyncResult(
                when {
                    // Status precedence: pending alerts win, then a clean full pass is SUCCESS.
                    // With any sync it is PARTIAL; for example, 2 synced and 1 skipped out of 3
                    // gives PARTIAL. No syncs with at least one skip gives NEEDS_SETUP, and only
                    // failures give RETRY.
                    alerts.isNotEmpty() -> BackgroundSyncResult.Status.NOTIFICATIONS_PENDING
                    synchronized > 0 && failures == 0 && skipped == 0 && offset == accounts.size -> BackgroundSyncResult.Status.SUCCESS
                    synchronized > 0 -> BackgroundSyncResult.Status.PARTIAL
                    skipped > 0 -> BackgroundSyncResult.Status.NEEDS_SETUP
                    else -> BackgroundSyncResult.Status.RETRY
                },
                synchronized,
                cursor,
                skipped,
                failures,
            )
        }
    }
}
