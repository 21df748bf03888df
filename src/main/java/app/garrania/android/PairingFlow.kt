/*
 * Runs one QR pairing session at a time, either sending selected accounts to another device or
 * receiving a workspace from it. start connects on the worker executor, then poll reads a status
 * snapshot on the worker and applies it on the main handler every 400 ms until a terminal phase.
 * On the sending side the path is confirm, requestSend, an optional device unlock through
 * completeUnlock, then send; on the receiving side poll hands off to review. Every background task
 * captures the generation value when it launches and drops its result once cancelTransport has
 * bumped that counter or close has run.
 */
package app.garrania.android

import android.app.Application
import android.app.KeyguardManager
import android.os.Handler
import android.os.SystemClock
import app.garrania.transfer.Workspace
import app.garrania.transfer.WorkspaceBundle
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * The callbacks are the only way out: changed receives deduplicated views, ended receives the
 * final message, received takes ownership of a reviewed import, and sendSelected gets the
 * stillAuthorized predicate so it can recheck authorization while it transfers.
 */
class PairingFlow(
    private val app: Application,
    private val worker: Executor,
    private val main: Handler,
    private val core: () -> NativeMailCore.Session?,
    private val workspace: () -> Workspace?,
    private val changed: (PairingView) -> Unit,
    private val ended: (String) -> Unit,
    private val received: (WorkspaceImportReview) -> Unit,
    private val reviewReceived: (WorkspaceBundle) -> WorkspaceImportReview,
    private val captureAppearance: () -> AppearancePreferenceStore.Snapshot,
    private val sendSelected: (Workspace, Set<String>, Boolean, Boolean, Boolean,
        AppearancePreferenceStore.Snapshot?, () -> Boolean, NativeMailCore.Pairing) -> Unit,
) {
    /**
     * Epoch token for the session. Each cancelTransport increments it, so work tagged with the old
     * value becomes stale. For example, start captures 3, a cancel raises it to 4, and the connect
     * callback tagged 3 then returns early.
     */
    private val generation = AtomicLong(0L)
    /**
     * Held atomically because a worker task sets it while main-thread code clears it. getAndSet in
     * cancelTransport hands the pairing to exactly one closer.
     */
    private val active = AtomicReference<NativeMailCore.Pairing?>(null)
    private var origin: Workspace? = null
    private var latest: NativeMailCore.PairingStatus? = null
    private var poll: Runnable? = null
    /**
     * The outstanding unlock challenge. completeUnlock and the timeout match it by identity, so a
     * challenge from an earlier request is ignored.
     */
    private var pending: PairingUnlock? = null
    private var authDeadline: Runnable? = null
    private var working = false
    private var admitted = false
    private var sendRequested = false
    private var closed = false
    private var lastView: PairingView? = null

    /**
     * True only while the flow is open and no cancel has happened since epoch was captured.
     */
    private fun current(epoch: Long) = !closed && generation.get() == epoch

    /**
     * Builds the view from the latest status and the flags. canSend also requires that no send has
     * been requested yet.
     */
    private fun render(epoch: Long) {
        if (!current(epoch)) return
        val pairing = active.get()
        val view = PairingView(
            epoch = epoch,
            phase = latest?.phase ?: "connecting",
            code = latest?.comparisonCode,
            sendsAccounts = pairing?.sendsAccounts == true,
            credentialsAllowed = pairing?.credentialsAllowed == true,
            working = working,
            canSend = !sendRequested && latest?.phase == "ready",
            admitted = admitted,
            templatesSupported = latest?.templatesSupported == true,
            workspaceSupported = latest?.workspaceSupported == true,
        )
        // The fields are compared one by one so that polls with an unchanged status do not notify
        // again. lastView is reset to null in cancelTransport, so the first render afterwards
        // always emits.
        val last = lastView
        if (last == null || last.epoch != view.epoch ||
            last.phase != view.phase ||
            last.code != view.code ||
            last.sendsAccounts != view.sendsAccounts ||
            last.credentialsAllowed != view.credentialsAllowed ||
            last.working != view.working || last.canSend != view.canSend ||
            last.admitted != view.admitted ||
            last.templatesSupported != view.templatesSupported ||
            last.workspaceSupported != view.workspaceSupported
        ) {
            lastView = view
            changed(view)
        }
    }

    /**
     * cancelTransport runs first, so the epoch read below is the freshly incremented value and
     * callbacks from any earlier session are already stale.
     */
    fun start(descriptor: String, source: Workspace) {
        cancelTransport()
        if (closed) return
        val encoded = descriptor.toByteArray(Charsets.UTF_8)
        // The bound is on UTF-8 bytes, not characters. An empty descriptor (0 bytes) is rejected,
        // and so is one of 1025 bytes; a multi-byte character counts more than once.
        val supported = encoded.size in 1..1024
        // Wipe the encoded copy once its length has been checked.
        encoded.fill(0)
        if (!supported) {
            ended("This is not a supported STRIPS/flow pairing QR code. No accounts were transferred.")
            return
        }
        val epoch = generation.get()
        origin = source
        latest = null
        admitted = false
        sendRequested = false
        working = true
        render(epoch)
        worker.execute {
            try {
                // A missing core session raises an error, which falls through to the
                // connect-failure message below.
                val connected = core()?.connectPairing(descriptor, true, true, true)
                    ?: error("ANDROID-CORE-CLOSED")
                // If a cancel ran before the pairing was published, nothing else will close it, so
                // it is closed here.
                if (!current(epoch)) {
                    connected.close()
                    return@execute
                }
                active.set(connected)
                // A cancel may have run between the check above and set. compareAndSet removes the
                // pairing only if it is still this one, and then it is closed.
                if (!current(epoch)) {
                    active.compareAndSet(connected, null)
                    connected.close()
                    return@execute
                }
                main.post {
                    if (!current(epoch)) return@post
                    working = false
                    render(epoch)
                    // Polling starts only after the connected state is shown on the main thread.
                    poll(epoch)
                }
            } catch (_: Exception) {
                main.post {
                    if (current(epoch)) {
                        fail("Pairing could not connect. Check the QR, device versions and shared network, or use an encrypted transfer file.")
                    }
                }
            }
        }
    }

    private fun poll(epoch: Long) {
        if (!current(epoch)) return
        worker.execute {
            try {
                // A null pairing means the transport was torn down, so the task ends without
                // scheduling another poll.
                val pairing = active.get() ?: return@execute
                val status = pairing.snapshot()
                main.post {
                    if (!current(epoch)) return@post
                    latest = status
                    // Admission is sticky. Once any snapshot reports payloadAdmitted, cancel warns
                    // that the other device may hold accounts.
                    admitted = admitted || status.payloadAdmitted
                    // Any reported error or terminal phase ends the session. Only the expired
                    // phase gets its own message.
                    if (status.error != null || status.phase in setOf("failed", "expired", "cancelled")) {
                        fail(if (status.phase == "expired") "Pairing expired. Scan a new code." else "Pairing stopped. Check the shared network and scan a new code.")
                        return@post
                    }
                    // On the receiving side, the received phase moves straight to review instead
                    // of rendering.
                    if (status.phase == "received" && !pairing.sendsAccounts) {
                        review(epoch)
                        return@post
                    }
                    render(epoch)
                    // Polling stops at received or peer_decoded. In every other phase the next
                    // poll is stored so cancelTransport can remove it before it runs.
                    if (status.phase !in setOf("received", "peer_decoded")) {
                        val next = Runnable { poll(epoch) }
                        poll = next
                        main.postDelayed(next, 400L)
                    }
                }
            } catch (_: Exception) {
                main.post { if (current(epoch)) fail("Pairing could not continue. Scan a new code or use an encrypted transfer file.") }
            }
        }
    }

    /**
     * Accepted only in the comparing phase and when no other step is in progress. The code sent is
     * the one last shown to the user; polling continues separately and reports the next phase.
     */
    fun confirm(epoch: Long) {
        if (!current(epoch) || working || latest?.phase != "comparing") return
        val code = latest?.comparisonCode ?: return
        working = true
        render(epoch)
        worker.execute {
            try {
                val pairing = active.get() ?: error("PAIRING-CLOSED")
                pairing.confirm(code)
                main.post {
                    if (!current(epoch)) return@post
                    working = false
                    render(epoch)
                }
            } catch (_: Exception) {
                main.post { if (current(epoch)) fail("The verification code could not be confirmed. Scan a new code.") }
            }
        }
    }

    /**
     * Returns a PairingUnlock only when credentials need a device unlock. It returns null both
     * when the send starts directly and when a check fails; a failed check ends the session
     * through fail.
     */
    fun requestSend(
        epoch: Long,
        selected: Set<String>,
        includeCredentials: Boolean,
        includeTemplates: Boolean = false,
        includeFocused: Boolean = false,
        includePreferences: Boolean = false,
    ): PairingUnlock? {
        val pairing = active.get() ?: return null
        val source = origin ?: return null
        if (!current(epoch) || working || sendRequested || !pairing.sendsAccounts ||
            latest?.phase != "ready"
        ) return null
        // The workspace must be the same object captured at start, and every selected id must name
        // one of its accounts. For example, selecting a deleted account aborts the pairing.
        if (source !== workspace() ||
            selected.isEmpty() ||
            !selected.all { id -> source.accounts.any { it.id == id } }
        ) {
            fail("Account selection changed. Scan a new pairing code.")
            return null
        }
        if (includeTemplates && latest?.templatesSupported != true) {
            fail("This receiver does not support templates over QR. Start again with account settings only or use an encrypted transfer file.")
            return null
        }
        if ((includeFocused || includePreferences) && latest?.workspaceSupported != true) {
            fail("This receiver does not support Focused rules or appearance over QR. Update the receiver or choose supported components explicitly.")
            return null
        }
        // An appearance import that is still waiting blocks transferring preferences.
        if (includePreferences && source.pendingAppearanceImport != null) {
            fail("Resolve the waiting appearance import before transferring it.")
            return null
        }
        if ((includeTemplates || includeFocused) &&
            source.accounts.any { it.id in selected && it.hasPendingContent }
        ) {
            fail("Finish recovering the selected accounts' templates before transferring them.")
            return null
        }
        // The appearance is captured on this thread before any send, so a capture failure ends the
        // pairing instead of a partial transfer.
        val appearance = if (includePreferences) {
            try {
                captureAppearance()
            } catch (_: Exception) {
                fail("Choose an appearance in Settings, then start a new pairing.")
                return null
            }
        } else null
        // Without credentials no unlock is needed, so the send starts at once.
        if (!includeCredentials) {
            send(epoch, source, selected.toSet(), false, includeTemplates, includeFocused, appearance)
            return null
        }
        if (!pairing.credentialsAllowed) {
            fail("This receiver accepts settings only. Keep passwords on this phone and sign in on the receiving device.")
            return null
        }
        val keyguard = app.getSystemService(KeyguardManager::class.java)!!
        if (!keyguard.isDeviceSecure) {
            fail("Set a device PIN, password or pattern before transferring saved passwords, or pair again and send settings only.")
            return null
        }
        // The challenge records its creation time on the elapsed-realtime clock, which
        // completeUnlock and send measure against. working stays true until the unlock completes
        // or times out.
        return PairingUnlock(
            epoch,
            source,
            selected.toSet(),
            SystemClock.elapsedRealtime(),
            includeTemplates,
            includeFocused,
            appearance,
        ).also { challenge ->
            pending = challenge
            working = true
            render(epoch)
            // Fires after 60 seconds, but only ends the session if this challenge is still the
            // pending one and the epoch is unchanged.
            val timeout = Runnable {
                if (pending === challenge && current(epoch)) fail("Device unlock expired. Scan a new pairing code.")
            }
            authDeadline = timeout
            main.postDelayed(timeout, 60_000L)
        }
    }

    /**
     * Identity matching makes a repeated or outdated completion a no-op. The pending challenge and
     * its deadline are cleared before the checks, so a failure here does not fire the timeout too.
     */
    fun completeUnlock(challenge: PairingUnlock) {
        if (pending !== challenge) return
        pending = null
        authDeadline?.let(main::removeCallbacks)
        authDeadline = null
        val keyguard = app.getSystemService(KeyguardManager::class.java)!!
        val age = SystemClock.elapsedRealtime() - challenge.created
        // Everything is checked again at completion time. The age must fall in 0 to 59999 ms: a
        // challenge created at 100000 and completed at 160000 has age 60000 and fails.
        if (!current(challenge.epoch) ||
            challenge.source !== workspace() ||
            !keyguard.isDeviceSecure ||
            keyguard.isDeviceLocked ||
            age !in 0L until 60_000L ||
            active.get()?.credentialsAllowed != true
        ) {
            fail("The unlock or account selection is no longer current. Scan a new code.")
            return
        }
        // working is cleared so the view is consistent; send sets it again at once.
        working = false
        send(
            challenge.epoch,
            challenge.source,
            challenge.selected,
            true,
            challenge.templates,
            challenge.focused,
            challenge.appearance,
            authorizedAt = challenge.created,
        )
    }

    private fun send(
        epoch: Long,
        source: Workspace,
        selected: Set<String>,
        includeCredentials: Boolean,
        includeTemplates: Boolean,
        includeFocused: Boolean,
        appearance: AppearancePreferenceStore.Snapshot?,
        authorizedAt: Long? = null,
    ) {
        // send returns silently on these checks. requestSend and completeUnlock have already
        // validated the same conditions, so this only stops duplicate or stale calls.
        if (!current(epoch) || sendRequested || source !== workspace() ||
            latest?.phase != "ready"
        ) return
        // sendRequested is set before the worker starts, so a second request in the same session
        // is rejected even if the first fails.
        sendRequested = true
        working = true
        render(epoch)
        worker.execute {
            try {
                // Authorization is a predicate, not a snapshot. It is checked once here and again
                // by sendSelected. With credentials, it requires the challenge to be under 60
                // seconds old and the device to be secure and unlocked at each check.
                val stillAuthorized = {
                    current(epoch) &&
                        source === workspace() &&
                        (!includeCredentials ||
                            (authorizedAt != null &&
                                SystemClock.elapsedRealtime() - authorizedAt in
                                    0L until 60_000L &&
                                app.getSystemService(KeyguardManager::class.java)!!
                                    .let { keyguard ->
                                        keyguard.isDeviceSecure && !keyguard.isDeviceLocked
                                    }))
                }
                check(stillAuthorized())
                val activePairing = active.get() ?: error("PAIRING-CLOSED")
                // Receiver capabilities are read again from a fresh snapshot, because the status
                // that requestSend checked may be out of date.
                if ((includeCredentials && !activePairing.credentialsAllowed) ||
                    (includeTemplates && !activePairing.snapshot().templatesSupported) ||
                    (
                        (includeFocused || appearance != null) &&
                            !activePairing.snapshot().workspaceSupported
                        )
                ) {
                    error("Check failed.")
                }
                sendSelected(
                    source,
                    selected,
                    includeCredentials,
                    includeTemplates,
                    includeFocused,
                    appearance,
                    stillAuthorized,
                    activePairing,
                )
                main.post {
                    if (!current(epoch)) return@post
                    working = false
                    render(epoch)
                }
            } catch (_: Exception) {
                // Once the transfer has begun, some data may already have reached the receiver, so
                // the message does not say that nothing was sent.
                main.post { if (current(epoch)) fail("The transfer result is not confirmed. Check the receiving device before trying again.") }
            }
        }
    }

    fun review(epoch: Long) {
        if (!current(epoch) || working) return
        val pairing = active.get() ?: return
        if (pairing.sendsAccounts || latest?.phase != "received") return
        working = true
        render(epoch)
        worker.execute {
            // Kept outside the try so the catch can close a review that was created before a later
            // step threw.
            var replacement: WorkspaceImportReview? = null
            try {
                val bundle = active.get()?.takeReceivedWorkspace()
                    ?: error("PAIRING-CLOSED")
                val reviewed = reviewReceived(bundle)
                replacement = reviewed
                // A review that is now stale is closed here, because no one else holds a reference
                // to it.
                if (!current(epoch)) {
                    reviewed.close()
                    return@execute
                }
                main.post {
                    if (!current(epoch)) {
                        reviewed.close()
                        return@post
                    }
                    // The transport is torn down before handing off, which also bumps the
                    // generation so no later poll or callback touches this session. Ownership of
                    // the review passes to received, and ended is not called.
                    cancelTransport()
                    received(reviewed)
                }
            } catch (_: Exception) {
                replacement?.close()
                main.post {
                    if (current(epoch)) fail("Received accounts could not be reviewed. Scan a new code; no accounts have been saved.")
                }
            }
        }
    }

    /**
     * The app leaving the foreground for its own unlock prompt keeps the pending challenge alive.
     * With no connection and no captured workspace there is nothing to stop.
     */
    fun background(ownAuthentication: Boolean) {
        if ((ownAuthentication && pending != null) ||
            (active.get() == null && origin == null)
        ) return
        cancel("Pairing stopped when the app left the foreground.")
    }

    private fun fail(message: String) = cancel(message)

    /**
     * Delivery and warning state are computed before cancelTransport clears latest. The default
     * message is replaced only when the peer has already decoded the transfer. The warning applies
     * when a payload was admitted or a send was requested but delivery was not seen.
     */
    fun cancel(message: String = "Pairing cancelled.") {
        val delivered = latest?.phase == "peer_decoded"
        val warning = (admitted || sendRequested) && !delivered
        val text = if (delivered && message == "Pairing cancelled.") {
            "The other device decoded the transfer. Review and save it there, then complete sign-in. No mail was sent."
        } else {
            message
        }
        cancelTransport()
        // After close, the teardown still happens, but ended is not called.
        if (!closed) ended(text + if (warning) " The other device may have received accounts. Review it before repeating." else "")
    }

    /**
     * The generation is bumped first, so any callback queued from here on is already stale.
     * admitted and sendRequested are left as they are; start resets them for the next session.
     */
    private fun cancelTransport() {
        generation.incrementAndGet()
        poll?.let(main::removeCallbacks)
        poll = null
        authDeadline?.let(main::removeCallbacks)
        authDeadline = null
        pending = null
        active.getAndSet(null)?.close()
        origin = null
        latest = null
        working = false
        lastView = null
    }

    /**
     * closed is set first and never cleared, so current is false from here on and start returns
     * without connecting.
     */
    fun close() {
        closed = true
        cancelTransport()
    }
}
