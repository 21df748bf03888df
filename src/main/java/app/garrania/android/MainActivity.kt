/*
 * Builds the whole workspace UI in code: every new SetupModel state, and many local choices, call
 * render, which rebuilds the shown destination's view tree from scratch with setContentView and
 * then puts back the focus, selection and scroll that a rebuild would lose. Lifecycle callbacks
 * start and stop the lock gate, the update receiver, the date observer, the search index and the
 * lazily created flows (Google Calendar, Gmail sign-in, reply context, pairing, local AI), and
 * onDestroy closes only the ones that were ever created. Text typed into forms lives in
 * activity-held maps keyed by field hint, so a rebuild keeps it. Activity result launchers are
 * fields, and each pairs with a ticket or pending value set just before launching and taken once
 * by its result.
 */
package app.garrania.android

import android.app.AlertDialog
import android.app.Dialog
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.Manifest
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.graphics.Typeface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.inputmethod.BaseInputConnection
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import androidx.activity.result.contract.ActivityResultContracts
import java.util.UUID
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.Formatter
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.TransportSecurity
import app.garrania.transfer.Workspace
import android.widget.ScrollView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.IntentSenderRequest
import android.content.pm.PackageManager
import com.journeyapps.barcodescanner.ScanContract
import androidx.activity.viewModels
import app.garrania.transfer.MailNotificationSettings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject

/**
 * Shown in the Folders tool whenever the browsed mailbox's status is anything other than synced.
 */
private const val FOLDER_SIGN_IN_NOTICE = "Sign in under Settings → Accounts to check the server. Saved messages are available here."

/**
 * View tag of the inbox's More mail options button; the .eml picker's cancel path looks it up to
 * give focus back.
 */
private const val MAIL_OPTIONS_BUTTON = "more-mail-options"

private val REMOTE_IMAGE = Regex("<img\\b[^>]*\\bsrc\\s*=\\s*[\"']?https?://", RegexOption.IGNORE_CASE)

/**
 * Any category other than exactly "priority", including an empty or unknown one, reads as Other.
 */
private fun categoryLabel(category: String) = if (category == "priority") "Priority" else "Other"

/**
 * The app's one workspace screen: mail, search, tools, outbox, saved sent, calendar and settings.
 * It renders the SetupState that SetupModel publishes, and owns the flows that need an activity:
 * the app lock prompt, private dialogs and the destination navigation.
 */
class MainActivity : FragmentActivity() {
    /**
     * The shared view model; its state LiveData drives render, and as a viewModels() instance it
     * survives configuration changes while this activity does not.
     */
    val model: SetupModel by viewModels()
    /**
     * Holds the app lock gate, so lock state outlives activity recreation.
     */
    private val lockModel: AppLockModel by viewModels()
    /**
     * Keeps the pending .eml request and picker origin across recreation; emlShown starts empty in
     * a new instance, so render sees the kept request as not yet shown and opens it again.
     */
    private val emlSession: LocalEmlSession by viewModels()
    /**
     * The .eml request this instance already opened or is opening, compared by identity so render
     * never starts a second read of the same request.
     */
    private var emlShown: LocalEmlSession.Request? = null
    /**
     * The origin recorded before launch is taken and cleared whether or not a file was chosen; a
     * cancel posts a task to the mail options button so focus returns there.
     */
    private val emlPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val origin = emlSession.pendingPickerOrigin
        emlSession.pendingPickerOrigin = null
        if (uri != null) {
            openEml(LocalEmlSession.Request(uri, origin))
        } else {
            window.decorView.findViewWithTag<View>(MAIL_OPTIONS_BUTTON)?.let { it.post(RestoreCancelledEmlPickerFocus(it, this)) }
        }
    }
    /**
     * Tracks the shown destination and is handed render as its callback; onCreate restores it and
     * onSaveInstanceState saves it.
     */
    private val navigation = WorkspaceNavigation(::render)
    /**
     * Dialogs registered through trackPrivateDialog; each removes itself when dismissed, and
     * onDestroy dismisses whatever is still listed.
     */
    private val privateDialogs = mutableListOf<Dialog>()
    /**
     * The open Settings section, or null for the list of sections; stored by key across
     * recreation.
     */
    private var settingsSection: SettingsSection? = null
    private var lockPrompt: BiometricPrompt? = null
    /**
     * Message about the last lock attempt, shown on the lock cover and under Privacy; empty means
     * nothing to say.
     */
    private var lockNotice = ""
    /**
     * Progress text of a foreground mail check, listed with the inbox notices while not empty.
     */
    private var foregroundProgress = ""
    /**
     * Assigned in onCreate, started in onStart and stopped in onStop; its callback refreshes the
     * MailDateTime labels across the whole window.
     */
    private lateinit var dateTimeObserver: MailDateTimeObserver
    /**
     * Assigned in onCreate; render, back, onSaveInstanceState and onDestroy all read it, so none
     * of them may run before onCreate has set it.
     */
    lateinit var recovery: WorkspaceRecoveryFlow
    /**
     * Ticket set just before the attach or inline image picker launches and taken once by its
     * result; it is saved across recreation, so a result delivered to a new instance still finds
     * it, and files are used only while valid() accepts the ticket.
     */
    private var attachmentSelection: AttachmentSelection? = null
    private val contactSignal = CancellationSignal()
    private var draftView = DraftViewState(0, 0, bodyFocused = false, recipientsExpanded = false, formattingExpanded = false)
    private var draftFocus: String? = null
    /**
     * No files, a missing ticket or a ticket valid() rejects all drop the result; the ticket is
     * cleared either way so a later result cannot reuse it.
     */
    private val attachPicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val selection = attachmentSelection
        attachmentSelection = null
        if (uris.isNotEmpty() && selection?.valid() == true) model.whenOpen { model.attach(uris) }
    }
    /**
     * Same ticket rule as the attach picker, for one image placed at the body's cursor.
     */
    private val inlinePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val selection = attachmentSelection
        attachmentSelection = null
        if (uri != null && selection?.valid() == true) model.whenOpen { insertInlineImage(uri) }
    }
    /**
     * A result without a contact URI ends here; the lookup runs with contactSignal so onDestroy
     * can cancel it.
     */
    private val contactPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@registerForActivityResult
        DeviceContactEmail.submit(contentResolver, uri, contactSignal) { picked ->
            runOnUiThread {
                picked.onSuccess(model::addRecipient).onFailure {
                    // A failure is reported through the draft's save status line, which the
                    // composer shows under the header.
                    current?.draft?.saveStatus = "The contact's address could not be added (${it.message})."
                    render()
                }
            }
        }
    }
    /**
     * Decides when an opened message has been on screen long enough to be marked read; consulted
     * by tick.
     */
    private val readingDelay = ReadingDelay()
    /**
     * One Runnable instance, so removeCallbacks in scheduleTick and onStop can cancel the pending
     * tick.
     */
    private val ticker = Runnable { tick() }
    /**
     * Set when update notification settings are opened, so the next onResume knows the person came
     * back from there and reruns the update reminder once.
     */
    private var updateSettingsOpened = false
    /**
     * Registered in onStart and removed in onStop; any update check or download change just
     * re-renders.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshCurrentAppUpdates()
    }
    /**
     * Created on first use; its callbacks arrive through a main-thread Handler, and lifecycle code
     * checks isInitialized so the flow is never created just to be stopped or closed.
     */
    private val googleCalendarFlow = lazy {
        GoogleCalendarFlow(this, model.worker, Handler(mainLooper), model::reminderSession, changed = { render() })
    }
    /**
     * Account whose Gmail sign-in was last started; its id and email go into the published sign-in
     * status.
     */
    private var gmailEntry: LocalAccount? = null
    /**
     * Id of the Gmail sign-in waiting on Google's consent screen; onActivityResult takes it once,
     * and onStop tells the flow whether that screen is still open.
     */
    private var gmailConsent: String? = null
    /**
     * The Lazy type is written out because the granted callback reads gmailAuthorization.value,
     * and a property whose initializer refers to itself needs an explicit type.
     */
    private val gmailAuthorization: Lazy<GoogleMailAuthorization> = lazy {
        // current checks the account is still in the workspace, consent opens Google's screen
        // under GMAIL_CONSENT, granted connects the mail and then finishes the sign-in, and
        // changed turns each status into a message for the model.
        GoogleMailAuthorization(
            GooglePlayMailAuthorization(this),
            current = { entry -> current?.workspace?.accounts?.any { it.id == entry.id } == true },
            consent = { id, intent ->
                gmailConsent = id
                startIntentSenderForResult(intent.intentSender, GMAIL_CONSENT, null, 0, 0, 0)
            },
            granted = { access -> model.connectGmail(access) { gmailAuthorization.value.finish(access) } },
            changed = { id, status ->
                val entry = gmailEntry
                model.googleSignInChanged(GoogleSignInView(id, entry?.id.orEmpty(), status, gmailSignInMessage(status, entry?.config?.email.orEmpty())))
            },
        )
    }

    /**
     * Restores the original message of a saved notification reply through Google sign-in; its
     * reader fails with ANDROID-CORE-CLOSED when the model has no open session.
     */
    private val replyContextFlow = lazy {
        NotificationReplyContextFlow(
            model.worker,
            Handler(mainLooper),
            GooglePlayMailAuthorization(this),
            { entry -> current?.workspace?.accounts?.any { it.id == entry.id } == true },
            { NativeNotificationReplyContextRead(this, model.reminderSession() ?: error("ANDROID-CORE-CLOSED")) },
            { _, view, _ -> replySignIn = view; render() },
        ) { _, ticket, _, restored, _ ->
            replySignIn = null
            // On finish the sign-in view is cleared; the ticket is looked up again in the current
            // list, since it may have gone while the sign-in ran.
            val saved = current?.notificationReplies?.firstOrNull { it.ticket.id == ticket }?.ticket
            // Only a restored context with its ticket still listed sends the reply again; anything
            // else just re-renders.
            if (restored && saved != null) model.sendNotificationReply(saved, ::replyCurrent) {} else render()
        }
    }
    /**
     * Google sign-in state of the reply context being restored, shown under Saved notification
     * replies.
     */
    private var replySignIn: GoogleSignInView? = null
    /**
     * True while Google's consent screen for a reply is open; onStop passes it to the flow's
     * background call.
     */
    private var replyConsentOpen = false

    /**
     * Latest published state, or null before the model has published one; render and most helpers
     * return early on null.
     */
    val current: SetupState? get() = model.state.value
    var shownInvitationReader: MessageReader? = null
    var shownInvitationAttempt = 0L
    /**
     * Advanced by attachSearchFocus on each search render; a posted AttachedMessageFocus acts only
     * while its captured value still matches.
     */
    var searchViewGeneration = 0L
    /**
     * When indexing settles the search notice is cleared; when it fails INDEX_STOPPED is shown,
     * which adds the Restart indexing button on Search.
     */
    private val searchIndex = SearchIndexRunner(
        settled = { model.searchIndexing(null) },
        failed = { model.searchIndexing(INDEX_STOPPED) },
    )
    /**
     * Whether this activity has the index running, so indexSearch wakes or pauses it only on a
     * change and not on every render.
     */
    private var indexAwake = false

    private val lockGate: AppLockGate get() = lockModel.gate
    /**
     * Whatever the answer, the screen re-renders so the blocked-notifications notice reflects it.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { render() }

    override fun attachBaseContext(newBase: Context) {
        // The saved appearance theme wraps the base context before any resource is read or view
        // inflated.
        super.attachBaseContext(DesktopAppearance.themedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recovery work runs on the model's worker, or on a new thread once the worker has shut
        // down; results are posted back to the main thread and end in render.
        val recoveryPosts = Handler(mainLooper)
        recovery = WorkspaceRecoveryFlow(
            NativeWorkspaceRecoveryPort(MailDatabaseKey(this)),
            { if (model.worker.isShutdown) Thread(it).start() else model.worker.execute(it) }, { recoveryPosts.post(it) }, ::render,
        )
        // The recovery hint, destination, attachment ticket and settings section all come back
        // before the state observer is added, so the first render already sees them.
        recovery.rememberHint(savedInstanceState?.getString(RECOVERY_REQUEST))
        navigation.restore(savedInstanceState)
        attachmentSelection = AttachmentSelection.restore(savedInstanceState)
        // An unknown saved key leaves Settings on its list of sections.
        settingsSection = savedInstanceState?.getString(SETTINGS_SECTION)
            ?.let { key -> SettingsSection.entries.firstOrNull { it.key == key } }
        dateTimeObserver = MailDateTimeObserver(this) { MailDateTime.refresh(window.decorView) }
        // Back goes to back() first; when it declines, this callback is switched off for one
        // dispatch so the system default runs, then switched on again.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!back()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
        // Each published state rebuilds the screen; the observer is tied to this activity's
        // lifecycle.
        model.state.observe(this) { render() }
        // Only a fresh start handles the launching intent; on recreation its effect comes back
        // from the saved bundle instead.
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent before it is handled.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // The gate is told whether the device keyguard is showing as the screen starts.
        lockGate.start(getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)
        dateTimeObserver.start()
        LocalCalendarReminders.attach(model)
        // Paired with model.leave in onStop, which is skipped in some cases.
        model.enter()
        // Not exported, so only broadcasts sent from inside the app reach the receiver.
        ContextCompat.registerReceiver(
            this, updateReceiver, IntentFilter(AppUpdates.CHECK_FINISHED).apply { addAction(UpdateDownloads.CHANGED) },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Rendering first puts the lock cover up before any automatic unlock prompt starts.
        render()
        // The prompt starts on its own only when the gate reports an automatic unlock to consume.
        if (lockGate.consumeAutomaticUnlock()) requestLock(AppLockPurpose.UNLOCK)
    }

    override fun onResume() {
        super.onResume()
        // Coming back from update notification settings reruns the reminder checks once; every
        // resume may run the automatic update check.
        if (updateSettingsOpened) {
            updateSettingsOpened = false
            AppUpdates.allowReminderAfterNotificationSettings(this)
            AppUpdates.remindAboutCheckedOffer(this)
        }
        AppUpdates.checkAutomatically(this)
    }

    override fun onStop() {
        // Matches the registration in onStart.
        unregisterReceiver(updateReceiver)
        // Each flow is sent to the background only if it was created, with a flag saying whether a
        // prompt or consent screen of its own is still open.
        if (pairingFlow.isInitialized()) pairingFlow.value.background(pairingPrompt != null)
        lockGate.stop(isChangingConfigurations)
        if (gmailAuthorization.isInitialized()) gmailAuthorization.value.background(gmailConsent != null)
        // Pauses the search index if this activity had woken it.
        indexSearch(false)
        dateTimeObserver.stop()
        // Stops the tick loop; the render in the next onStart schedules it again when there is
        // work.
        window.decorView.removeCallbacks(ticker)
        LocalCalendarReminders.detach(model)
        // The session is left only on a real stop: not for a configuration change, not while local
        // AI setup or a device check holds it, and not while the pairing scanner or a pairing is
        // on screen, since the scanner is another activity whose opening stops this one.
        if (!isChangingConfigurations && !localAiRetainsSession() && !pairingScanOpen && pairingView == null) model.leave()
        if (googleCalendarFlow.isInitialized()) googleCalendarFlow.value.background(googleConsentOpen)
        if (replyContextFlow.isInitialized()) replyContextFlow.value.background(replyConsentOpen)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved beside the platform's view state so onCreate can rebuild the same screen.
        navigation.save(outState)
        attachmentSelection?.save(outState)
        settingsSection?.let { outState.putString(SETTINGS_SECTION, it.key) }
        // The recovery hint is saved only when there is one.
        recovery.requestHint?.let { outState.putString(RECOVERY_REQUEST, it) }
    }

    override fun onDestroy() {
        // Only helpers that were created are closed; reading value on an unused lazy would create
        // it just to close it.
        if (googleCalendarFlow.isInitialized()) googleCalendarFlow.value.close()
        if (gmailAuthorization.isInitialized()) gmailAuthorization.value.close()
        searchIndex.close()
        if (replyContextFlow.isInitialized()) replyContextFlow.value.close()
        if (pairingFlow.isInitialized()) pairingFlow.value.close()
        if (localModelSetup.isInitialized()) localModelSetup.value.close()
        if (readerAi.isInitialized()) readerAi.value.close()
        if (replyAi.isInitialized()) replyAi.value.close()
        if (localAiEvaluation.isInitialized()) localAiEvaluation.value.close()
        // Both authentication prompts and the contact lookup are cancelled so no callback reaches
        // a destroyed activity.
        pairingPrompt?.cancelAuthentication()
        lockPrompt?.cancelAuthentication()
        contactSignal.cancel()
        // The list is copied first because each dismiss runs the listener that removes its dialog
        // from privateDialogs.
        privateDialogs.toList().forEach(Dialog::dismiss)
        privateDialogs.clear()
        recovery.shutdown()
        super.onDestroy()
    }

    /**
     * Both Google consent screens are started with startIntentSenderForResult and come back here
     * by request code.
     */
    @Deprecated("Google's consent screens answer through the activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val id = gmailConsent
        // The pending Gmail id is cleared before completing, so a repeated result for the same
        // request is ignored.
        if (requestCode == GMAIL_CONSENT && id != null) {
            gmailConsent = null
            gmailAuthorization.value.completeResolution(id, data)
        }
        // A reply consent result is passed on only while a reply sign-in is shown; the open flag
        // is cleared either way.
        if (requestCode == REPLY_CONTEXT_CONSENT) {
            replyConsentOpen = false
            replySignIn?.let { replyContextFlow.value.resolution(it.id, data) }
        }
    }

    /**
     * Density-independent pixels to pixels, through the same appearance helper the views use.
     */
    fun dp(value: Int): Int = DesktopAppearance.dp(this, value)

    /** Dialogs built here are tracked, dismissed with the activity and kept out of screenshots. */
    fun privateDialogBuilder(): AlertDialog.Builder = TrackedDialogBuilder(this, PrivateDialogTracker(this))

    /**
     * Any dismiss listener already on the dialog is replaced by the one that removes it from the
     * list.
     */
    fun trackPrivateDialog(dialog: Dialog) {
        privateDialogs += dialog
        dialog.setOnDismissListener { privateDialogs -= dialog }
    }

    /** Work that shows or changes private mail goes on only while this screen is alive and unlocked. */
    fun replyCurrent(): Boolean = !isFinishing && !isDestroyed && lockGate.open

    /**
     * The same check as replyCurrent, handed to the .eml reader, which checks it again before
     * showing anything.
     */
    fun canShowEml(): Boolean = replyCurrent()

    /**
     * Called with progress from a foreground mail check; an empty string hides the progress line.
     */
    fun updateForegroundInboxProgress(progress: String) {
        foregroundProgress = progress
        render()
    }

    /**
     * Opens this app's page in Android settings, used for notification and camera permission
     * problems.
     */
    fun openAndroidAppSettings() {
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
        )
    }

    fun openUpdateNotificationSettings() {
        // Marks that the person left for these settings, so onResume acts on the return.
        updateSettingsOpened = true
        startActivity(
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, AppUpdates.NOTIFICATION_CHANNEL),
        )
    }

    /**
     * Update broadcasts only need a fresh render to show the new status.
     */
    fun refreshCurrentAppUpdates() = render()

    /**
     * Used by showChangeRecovery's dialog; creates the calendar flow if it does not exist yet.
     */
    fun updateGoogleAgenda(agenda: GoogleCalendarAgenda) = googleCalendarFlow.value.update(agenda)

    /**
     * Focus helpers like this one are called by tasks posted after a render; a missing tag is
     * ignored.
     */
    fun restoreCancelledEmlPickerFocus() {
        window.decorView.findViewWithTag<View>(MAIL_OPTIONS_BUTTON)?.requestFocus()
    }

    fun restoreSavedSentSetupFocus() {
        window.decorView.findViewWithTag<View>("mail-saved-sent-setup")?.requestFocus()
    }

    fun restoreSentRouteFocus() {
        window.decorView.findViewWithTag<View>("sent-route")?.requestFocus()
    }

    private fun handleIntent(intent: Intent?) {
        // A null or unknown action does nothing.
        when (intent?.action) {
            AppUpdates.OPEN -> openSettings(SettingsSection.ABOUT)
            // A view intent that does not carry a readable .eml file is ignored.
            Intent.ACTION_VIEW -> EmlFiles.fromIntent(intent)?.let { openEml(LocalEmlSession.Request(it, null)) }
            // The widget's destination is matched by enum name in any letter case; an unknown name
            // is ignored.
            MailWidget.OPEN -> intent.getStringExtra(MailWidget.DESTINATION)
                ?.let { name -> WorkspaceDestination.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
                ?.let(navigation::open)
            // A saved notification reply opens Mail tools and reloads the saved replies.
            NotificationReplyInput.OPEN_SAVED -> {
                navigation.open(WorkspaceDestination.TOOLS)
                model.refreshNotificationReplies()
            }
            // Both notification actions open Mail and the target message; a target that cannot be
            // read from the intent is ignored.
            MailNotifications.OPEN_MAIL, MailNotifications.CHANGE_MAIL ->
                MailNotificationTarget.fromIntent(this, intent)?.let { target ->
                    navigation.open(WorkspaceDestination.MAIL)
                    model.openNotification(target)
                }
        }
    }

    private fun openSettings(section: SettingsSection?) {
        // The section is set before navigating, so the first Settings render already shows it.
        settingsSection = section
        navigation.open(WorkspaceDestination.SETTINGS)
        render()
    }

    /** Back leaves a Settings section, then Settings, then the mail side screens; false lets the system act. */
    private fun back(): Boolean {
        // The recovery screen takes Back before anything else and always consumes it.
        if (recovery.view.visible) return true.also { recovery.back() }
        when (navigation.destination) {
            // In Settings, Back first leaves an open section, then Settings itself.
            WorkspaceDestination.SETTINGS -> if (settingsSection != null) {
                settingsSection = null
                render()
            } else {
                navigation.leaveSettings()
            }
            // In Mail, Back closes an open message; with none open, the system handles Back, as it
            // does in Calendar.
            WorkspaceDestination.MAIL -> if (current?.reader != null) model.closeMessage() else return false
            WorkspaceDestination.CALENDAR -> return false
            else -> navigation.open(WorkspaceDestination.MAIL)
        }
        return true
    }

    private fun authenticationAvailable() = try {
        // Any exception from the biometric check counts as unavailable, as does any answer other
        // than success.
        BiometricManager.from(this).canAuthenticate(LOCK_AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS
    } catch (_: Throwable) {
        false
    }

    /** Starts a device authentication for turning the lock on or off, or for unlocking. */
    private fun requestLock(purpose: AppLockPurpose) {
        // begin returns null when the gate refuses an attempt; the screen-lock notice is set only
        // when authentication is unavailable, otherwise the screen just re-renders.
        val attempt = lockGate.begin(purpose, authenticationAvailable())
        if (attempt == null) {
            if (!authenticationAvailable()) lockNotice = "Set up a screen lock in Android settings to use the app lock."
            render()
            return
        }
        // A new attempt clears the previous notice.
        lockNotice = ""
        val prompt = BiometricPrompt(this, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            private fun finish(success: Boolean) {
                // Answers that arrive after the activity is gone, or for an attempt the gate no
                // longer holds, are ignored, so a late answer to an old prompt changes nothing.
                if (isFinishing || isDestroyed || lockGate.active != attempt) return
                // complete reports whether the attempt counted; a false answer shows
                // Authentication did not finish.
                lockNotice = if (lockGate.complete(attempt, success)) "" else "Authentication did not finish."
                render()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = finish(true)

            // Any error, including the person cancelling, ends the attempt as failed; a single
            // unmatched fingerprint is not an error, so the prompt stays open for another try.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = finish(false)
        })
        // Kept so onDestroy can cancel a prompt still showing.
        lockPrompt = prompt
        try {
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(
                        when (purpose) {
                            AppLockPurpose.ENABLE -> "Turn on app lock"
                            AppLockPurpose.DISABLE -> "Turn off app lock"
                            AppLockPurpose.UNLOCK -> "Unlock the app"
                        },
                    )
                    .setSubtitle("Use your fingerprint, face, or device screen lock.")
                    .setAllowedAuthenticators(LOCK_AUTHENTICATORS)
                    .build(),
            )
        } catch (_: Exception) {
            // When the prompt cannot start, the attempt is closed as failed so the gate is not
            // left waiting on it.
            lockGate.complete(attempt, false)
            lockNotice = "Device authentication could not start."
        }
        // Re-renders in every case so the cover and Privacy reflect the attempt.
        render()
    }

    private fun render() {
        // Rebuilds the whole screen from current state in a fixed order: guards, theme, lock
        // cover, recovery screen, pending consent and .eml, the destination's content,
        // setContentView, then the focus, scroll and tick steps that need the new views.
        if (isFinishing || isDestroyed) return
        val state = current ?: return
        // Runs once per new workspace object, compared by identity.
        if (state.workspace !== themedWorkspace) {
            // An imported appearance is applied with the workspace that records it.
            themedWorkspace = state.workspace
            val theme = DesktopAppearance.preference(this)
            // The first pass only records the theme; a later pass that finds a different saved
            // theme recreates the activity instead of rendering.
            if (themeShown != null && theme != themeShown) return recreate()
            themeShown = theme
        }
        // The local AI device, if created, follows the lock state on every render.
        if (localAiDevice.isInitialized()) localAiDevice.value.setWorkspaceOpen(lockGate.open)
        // A locked gate shows only the cover, so nothing from the mail state reaches the view tree
        // while locked.
        if (!lockGate.open) {
            setContentView(lockCover())
            return
        }
        // The recovery screen replaces the whole window while it is visible.
        if (recovery.view.visible) return recoveryScreen()
        // Opens a Google consent screen that the calendar flow has waiting.
        if (googleCalendarFlow.isInitialized()) googleConsent(googleCalendarFlow.value)
        // Opens a pending .eml request this instance has not opened yet, such as one kept across
        // recreation.
        emlSession.request?.takeIf { it !== emlShown }?.let(::openEml)
        val destination = navigation.destination
        // Composing wins over reading in Mail.
        val composing = destination == WorkspaceDestination.MAIL && state.draft != null
        // On a screen that supports the mail split, an open message is shown beside the inbox, so
        // it does not count as reading here.
        val reading = destination == WorkspaceDestination.MAIL && state.reader != null &&
            !DesktopAppearance.supportsMailSplit(resources.configuration)
        // Focus and selection are read from the old views before they are replaced.
        if (composing) rememberDraftFocus()
        // The reader AI follows the open message only while Mail shows it and no draft is open.
        if (readerAi.isInitialized()) readerAi.value.observe(state.reader, destination == WorkspaceDestination.MAIL && !composing)
        // The reply AI follows the draft only while composing.
        if (replyAi.isInitialized()) replyAi.value.observe(state.draft, composing)
        // Key of the focused search result row, taken from the old views before they go.
        val focusedResult = window.decorView.findFocus()?.let {
            window.decorView.findViewWithTag<DownloadedInboxList>("search-results")?.keyOf(it)
        }
        // Wakes the search index while Search is shown and pauses it otherwise.
        indexSearch(destination == WorkspaceDestination.SEARCH)
        // Leaving Search clears the query and filters; posted so the state change and its own
        // render come after this render.
        if (destination != WorkspaceDestination.SEARCH && state.query.isNotEmpty()) {
            Handler(mainLooper).post { model.search("", CachedSearchFilters.Values()) }
        }
        val content = when (destination) {
            WorkspaceDestination.MAIL -> if (composing) composer(state) else if (reading) reader(state) else inbox(state)
            WorkspaceDestination.SEARCH -> search(state)
            WorkspaceDestination.TOOLS -> tools(state)
            WorkspaceDestination.OUTBOX -> outbox(state)
            WorkspaceDestination.SAVED_SENT -> savedSent(state)
            WorkspaceDestination.CALENDAR -> calendar(state)
            WorkspaceDestination.SETTINGS -> settings(state)
        }
        // The previous scroll offset is kept only when the same destination is rendered again; a
        // new destination starts at the top.
        val previous = window.decorView.findViewWithTag<ScrollView>("workspace-scroll")
            ?.takeIf { renderedDestination == destination }?.scrollY
        // Recorded after the comparison above, for the next render.
        renderedDestination = destination
        // The inbox proper: Mail with neither a message open full screen nor a draft.
        val inboxShown = destination == WorkspaceDestination.MAIL && !reading && !composing
        // A phone's inbox has too little room under fixed rows: its controls scroll away with the rows (mailBody).
        val fixed = if (inboxShown && !DesktopAppearance.supportsMailSplit(resources.configuration)) null else WorkspaceChrome.fixedControls(this, content)
        // mailBody takes the compose button and footer out of the inbox content and sets
        // inboxFooter, which bottomContent below reads, so it must run before the workspace is
        // built.
        val body = if (inboxShown) mailBody(state, content as LinearLayout) else content
        // The navigation highlights mail for every destination but Calendar, Search and Settings,
        // so Tools, Outbox and Saved sent count as Mail.
        setContentView(
            DesktopAppearance.workspace(
                this,
                body,
                navigation = DesktopAppearance.destinations(
                    this,
                    when (destination) {
                        WorkspaceDestination.CALENDAR -> "calendar"
                        WorkspaceDestination.SEARCH -> "search"
                        WorkspaceDestination.SETTINGS -> "settings"
                        else -> "mail"
                    },
                    state.ready,
                    onMail = { navigation.open(WorkspaceDestination.MAIL) },
                    onCalendar = { navigation.open(WorkspaceDestination.CALENDAR) },
                ),
                scrollContent = !inboxShown && !composing,
                headerAction = DesktopAppearance.accountsAction(
                    this,
                    enabled = true,
                    selected = destination == WorkspaceDestination.SETTINGS,
                ) { openSettings(null) },
                fixedControls = fixed,
                bottomContent = if (inboxShown) inboxFooter else null,
            ),
        )
        // After the new views exist: composer focus comes back first, then search focus is posted,
        // then scroll is restored just before the next draw.
        if (composing) restoreDraftFocus()
        if (destination == WorkspaceDestination.SEARCH) attachSearchFocus(content as LinearLayout, focusedResult)
        if (previous != null) {
            window.decorView.findViewWithTag<ScrollView>("workspace-scroll")?.let { scroll ->
                scroll.viewTreeObserver.addOnPreDrawListener(RestoreScrollOnPreDraw(scroll, previous))
            }
        }
        // A pending refocus is posted after every render while the model is busy, and dropped
        // after the first render that finds it idle.
        refocus?.let { (tag, task) ->
            window.decorView.findViewWithTag<View>(tag)?.let { it.post(task(it)) }
            if (!state.busy) refocus = null
        }
        // Every render decides again whether the tick loop is needed.
        scheduleTick()
    }

    /** The tag of a choice control and its focus task, posted after the renders its choice causes until the work is done. */
    private var refocus: Pair<String, (View) -> Runnable>? = null

    /** While an open message may turn read or swipes wait, checks four times a second whether one is due. */
    private fun scheduleTick() {
        // The pending tick is always removed first, so at most one is queued.
        val state = current
        window.decorView.removeCallbacks(ticker)
        // Waits while an opened message has not yet tried auto-read and the chosen delay is above
        // zero, or while any swipe is still queued; for example a reader with autoReadAttempted
        // false and delay 1 is checked in 250 ms steps.
        val waiting = state != null && (
            (state.reader?.autoReadAttempted == false && ReaderAutoReadPrefs(this).delay > 0) ||
                state.swipeChanges.any { it.stage == "queued" }
            )
        // A finishing activity schedules nothing more.
        if (waiting && !isFinishing) window.decorView.postDelayed(ticker, 250)
    }

    private fun tick() {
        val state = current ?: return
        // uptimeMillis leaves out time the device spent asleep, so the reading delay counts only
        // awake time.
        val now = SystemClock.uptimeMillis()
        // Auto-read and due swipes act only while Mail is shown and the app is unlocked.
        val mail = navigation.destination == WorkspaceDestination.MAIL && lockGate.open
        val reader = state.reader
        // due receives whether auto-read is still pending for this message; the non-null check
        // below rests on that.
        if (readingDelay.due(reader, mail && reader?.autoReadAttempted == false, ReaderAutoReadPrefs(this).delay, now)) {
            model.autoRead(checkNotNull(reader))
        }
        // Queued swipes whose wait has passed are applied against the same instant.
        if (mail) model.applyDueSwipes(now)
        // The loop keeps itself going while scheduleTick still finds work.
        scheduleTick()
    }

    /**
     * Destination of the last render, used to decide whether its scroll offset carries over.
     */
    private var renderedDestination: WorkspaceDestination? = null
    /**
     * Workspace object the theme was last checked against, compared by identity.
     */
    private var themedWorkspace: Workspace? = null
    /**
     * Theme preference of this activity instance, null until its first render.
     */
    private var themeShown: String? = null
    /**
     * Footer taken out of the inbox by mailBody and shown as the workspace's bottom content.
     */
    private var inboxFooter: View? = null

    /**
     * The only view while locked.
     */
    private fun lockCover() = DesktopAppearance.workspace(
        this,
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            tag = "app-lock-cover"
            setPadding(dp(24), dp(32), dp(24), dp(24))
            addView(DesktopAppearance.text(this@MainActivity, "The app is locked", 22f, strong = true))
            addView(DesktopAppearance.text(this@MainActivity, "Your mail stays hidden until you unlock.", muted = true))
            if (lockNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, lockNotice))
            // The Unlock button is disabled while an attempt is active and then reads Waiting for
            // authentication.
            addView(
                DesktopAppearance.button(
                    this@MainActivity,
                    if (lockGate.active != null) "Waiting for authentication" else "Unlock",
                    enabled = lockGate.active == null,
                    primary = true,
                ) { requestLock(AppLockPurpose.UNLOCK) },
            )
        },
    )

    /**
     * A vertical column with the padding every destination uses, tagged so tests and focus code
     * can find it.
     */
    private fun column(tag: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        this.tag = tag
        setPadding(dp(16), dp(8), dp(16), dp(16))
    }

    private fun heading(tag: String, value: String) =
        DesktopAppearance.text(this, value, 20f, strong = true).apply { this.tag = tag }

    /**
     * A back button sized to its label.
     */
    private fun backTo(tag: String, label: String, action: () -> Unit) =
        DesktopAppearance.button(this, label, fillWidth = false, action = action).apply { this.tag = tag }

    /**
     * The inbox column; mailBody later finds the list by its inbox-list tag and takes the list,
     * compose button and footer out of it.
     */
    private fun inbox(state: SetupState) = column("mail-inbox").apply {
        addView(LinearLayout(this@MainActivity).apply {
            tag = "inbox-toolbar"
            orientation = LinearLayout.HORIZONTAL
            addView(DesktopAppearance.text(this@MainActivity, "Inbox", 20f, strong = true),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(InboxChrome.toolbarAction(
                DesktopAppearance.iconAction(this@MainActivity, "Search mail", R.drawable.flow_search, state.ready) {
                    navigation.open(WorkspaceDestination.SEARCH)
                },
            ))
            // Check mail is disabled while a foreground check already runs.
            addView(InboxChrome.toolbarAction(
                DesktopAppearance.iconAction(
                    this@MainActivity, "Check mail now", R.drawable.flow_refresh, state.ready && !state.foregroundInboxChecking,
                ) { model.checkMail(ForegroundInboxProgressAction(this@MainActivity)) },
            ))
            addView(InboxChrome.toolbarAction(
                DesktopAppearance.iconAction(this@MainActivity, "More mail options", R.drawable.flow_more, state.ready) {
                    mailOptions()
                },
            ).apply { tag = MAIL_OPTIONS_BUTTON })
        })
        addView(LinearLayout(this@MainActivity).apply {
            tag = "inbox-quick-filters"
            orientation = LinearLayout.HORIZONTAL
            // Tapping a filter that is on resets it to all; tapping Unread while Read is on
            // switches to Unread. Each filter call keeps the category and account filters
            // unchanged.
            listOf("unread" to "Unread", "read" to "Read").forEach { (value, label) ->
                val on = state.mailReadFilter == value
                addView(InboxChrome.filter(DesktopAppearance.button(this@MainActivity, label, state.ready, fillWidth = false) {
                    model.filterInbox(if (on) "all" else value, state.mailCategoryFilter, state.mailAccountFilter)
                }, on))
            }
            // The category pills work the same way, keeping the read and account filters.
            listOf("priority" to "Priority", "other" to "Other").forEach { (value, label) ->
                val on = state.mailCategoryFilter == value
                addView(InboxChrome.filter(DesktopAppearance.button(this@MainActivity, label, state.ready, fillWidth = false) {
                    model.filterInbox(state.mailReadFilter, if (on) "all" else value, state.mailAccountFilter)
                }, on))
            }
        })
        // The bulk toolbar appears as soon as one message is selected.
        if (state.selectedMail.isNotEmpty()) addView(bulkToolbar(state))
        // The mailbox choice shows with two or more accounts, or while a mailbox filter is set, so
        // a leftover filter can still be cleared.
        if (state.workspace.accounts.size > 1 || state.mailAccountFilter != null) {
            // Index 0 is null, meaning All mailboxes, so the dialog's which maps straight onto
            // this list.
            val mailboxes = listOf<String?>(null) + state.workspace.accounts.map { it.id }
            // An account gone from the workspace shows its id; a status other than synced is added
            // in brackets after the address.
            fun label(account: String?) = account?.let { id ->
                val email = state.workspace.accounts.firstOrNull { it.id == id }?.config?.email ?: id
                val status = state.inboxStatus[id]
                if (status == null || status.state == "synced") email else "$email (${status.state})"
            } ?: "All mailboxes"
            addView(InboxChrome.secondary(DesktopAppearance.button(this@MainActivity, "Mailbox: ${label(state.mailAccountFilter)}", state.ready) {
                privateDialogBuilder()
                    .setTitle("Show mail from")
                    .setItems(mailboxes.map(::label).toTypedArray()) { _, which ->
                        model.filterInbox(state.mailReadFilter, state.mailCategoryFilter, mailboxes[which])
                    }
                    .show()
            }, pill = true).apply { tag = "inbox-scope" })
        }
        // Non-empty notices are joined one per line.
        val notice = listOf(state.notice, state.mailNotice, foregroundProgress).filter { it.isNotEmpty() }
        if (notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, notice.joinToString("\n"), muted = true))
        addView(DownloadedInboxList(this@MainActivity).apply {
            tag = "inbox-list"
            val swipes = InboxSwipePrefs(this@MainActivity)
            state.mailRows.forEach { row ->
                val waiting = state.swipeChanges.any { it.key == row.key && it.stage == "queued" }
                val swipeable = state.ready && !waiting && state.workspace.accounts.any { it.id == row.account }
                // Each row is added with its key, which the list can later map back from a focused
                // view.
                add(
                    InboxSwipeView(this@MainActivity, DesktopAppearance.message(
                        this@MainActivity,
                        subject = row.subject,
                        sender = row.from,
                        mailbox = state.workspace.accounts.firstOrNull { it.id == row.account }?.config?.email ?: row.account,
                        unread = row.unread,
                        selected = state.reader?.matchesDisplayKey(row.key) == true || row.key in state.selectedMail,
                        selecting = state.selectedMail.isNotEmpty(),
                        enabled = state.ready,
                        open = { if (state.selectedMail.isEmpty()) model.openMessage(row.key) else model.toggleSelection(row.key) },
                        toggle = { model.toggleSelection(row.key) },
                        account = row.account,
                        dateMillis = row.dateMillis,
                    ), swipes.action(true), swipes.action(false), swipeable) { model.swipe(row, it) },
                    row.key,
                )
            }
            // Older messages is the list's last row while the model reports more.
            if (state.nextMail) {
                add(DesktopAppearance.button(this@MainActivity, "Older messages", state.ready) { model.refreshInbox(older = true) })
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(LinearLayout(this@MainActivity).apply {
            tag = "inbox-status-content"
            orientation = LinearLayout.VERTICAL
            // Swipe undos and stop buttons come first, then the send notice, then the background
            // status.
            inboxStatus(this, state)
            sendNotice(this, state)
            addView(InboxBackgroundStatus(
                this@MainActivity, state.mailRows.size, state.mailRows.count { it.unread }, state.ready,
            ) { openSettings(SettingsSection.NOTIFICATIONS) })
            if (state.foregroundInboxChecking) {
                addView(DesktopAppearance.button(this@MainActivity, "Stop checking mail", fillWidth = false) {
                    model.stopMailCheck()
                }.apply { tag = "inbox-stop-operation" })
            }
        })
        // Compose needs at least one account and a ready state.
        addView(InboxChrome.compose(this@MainActivity, enabled = state.ready && state.workspace.accounts.isNotEmpty()) {
            model.compose()
        })
    }

    /** "Sending…" with Undo after a message is queued, or what went wrong with the undo. */
    private fun sendNotice(screen: LinearLayout, state: SetupState) {
        // No notice once it is undone or while a draft is open; a problem replaces the Sending
        // text and takes Undo away.
        val notice = state.sendNotice?.takeIf { !it.undone && state.draft == null } ?: return
        screen.addView(DesktopAppearance.text(this, notice.problem ?: "Sending… The message leaves after a short wait.").apply { tag = "compose-send-notice" })
        screen.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            if (notice.problem == null) addView(DesktopAppearance.button(this@MainActivity, "Undo", fillWidth = false) { model.undoSend() }.apply { tag = "inbox-send-undo" })
            addView(DesktopAppearance.button(this@MainActivity, "Dismiss", fillWidth = false) { model.dismissSendNotice() })
        })
    }

    private fun composer(state: SetupState): View {
        // render calls this only when a draft exists.
        val draft = state.draft!!
        val header = column("composer-header").apply {
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(backTo("composer-close", "Back to inbox") { model.closeDraft() })
                // Send is disabled while the draft is being handed off.
                addView(DesktopAppearance.button(this@MainActivity, "Send", state.ready && !draft.handingOff, primary = true, fillWidth = false) {
                    model.send()
                }.apply { tag = "composer-send" })
            })
            addView(heading("composer-heading", if (draft.replyContext != null) "Reply" else "New message"))
            addView(DesktopAppearance.text(this@MainActivity, "From: " + (state.workspace.accounts.firstOrNull { it.id == draft.account }?.config?.email ?: draft.account), muted = true))
            addView(DesktopAppearance.text(this@MainActivity, draft.saveStatus, 13f, muted = true).apply { tag = "composer-status" })
            // The signature notice and a send problem for this draft's own account are shown under
            // the header.
            listOfNotNull(draft.signatureNotice.takeIf { it.isNotEmpty() }, state.sendNotice?.takeIf { it.account == draft.account }?.problem)
                .forEach { addView(DesktopAppearance.text(this@MainActivity, it)) }
        }
        val sheet = ComposerAppearance.sheet(this).apply {
            // Typing in To, Cc or Bcc both edits the draft and asks for recipient suggestions for
            // that field.
            draftField(draft, "To", draft.to) { draft.to = it; model.suggestRecipients("To", it) }
            // Cc and Bcc stay hidden until asked for or already filled.
            if (draftView.recipientsExpanded || draft.cc.isNotEmpty() || draft.bcc.isNotEmpty()) {
                draftField(draft, "Cc", draft.cc) { draft.cc = it; model.suggestRecipients("Cc", it) }
                draftField(draft, "Bcc", draft.bcc) { draft.bcc = it; model.suggestRecipients("Bcc", it) }
            }
            draftField(draft, "Subject", draft.subject) { draft.subject = it }
            addView(ComposerAppearance.divider(this@MainActivity))
            addView(EditText(this@MainActivity).apply {
                hint = "Message"
                contentDescription = "Message"
                tag = "composer-body"
                gravity = Gravity.TOP or Gravity.START
                minLines = 8
                // Saved HTML is decoded back into spans when possible; a decode failure falls back
                // to the plain body.
                setText(draft.html?.let { runCatching { RichComposeBody.decode(it) }.getOrNull() } ?: draft.body)
                ComposerAppearance.input(this)
                // Each edit stores plain text with the U+FFFC image placeholders removed, and HTML
                // only when the text carries formatting.
                addTextChangedListener(DraftFieldTextWatcher({ value ->
                    draft.body = value.replace("\uFFFC", "")
                    draft.html = richBody(text)
                }, this@MainActivity, draft))
            })
            // Inline images live in the body, so only the other attachments are listed here.
            draft.attachments.filter { !it.inline }.forEach {
                // Sizes round up to whole KB: 1 byte shows 1 KB, 1024 bytes 1 KB and 1025 bytes 2
                // KB.
                addView(DesktopAppearance.text(this@MainActivity, "${it.name} · ${(it.bytes + 1023) / 1024} KB", 13f, muted = true))
            }
            draft.templates?.let { draftTemplates(this, draft, it) }
        }
        val tools = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            tag = "composer-tools"
            fun add(tool: View) = addView(tool, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            add(ComposerAppearance.tool(this@MainActivity, "Attach", "Attach files", R.drawable.flow_attach, state.ready) {
                // A new ticket per launch ties the result to this account, the draft's revision
                // and the moment of launch.
                attachmentSelection = AttachmentSelection(UUID.randomUUID().toString(), draft.account, draft.revision, SystemClock.elapsedRealtime())
                attachPicker.launch(arrayOf("*/*"))
            })
            add(ComposerAppearance.tool(this@MainActivity, "Contacts", "Add a recipient from contacts", R.drawable.flow_contacts, true) {
                contactPicker.launch(DeviceContactEmail.intent())
            })
            add(ComposerAppearance.tool(this@MainActivity, "Format", "Bold, italic, underline", R.drawable.flow_format, true) {
                // Formatting toggles the format row and re-renders.
                draftView = draftView.copy(formattingExpanded = !draftView.formattingExpanded)
                render()
            }.apply { isSelected = draftView.formattingExpanded })
            add(ComposerAppearance.tool(this@MainActivity, "Insert", "Insert a template", R.drawable.flow_insert, state.ready) { model.draftTemplates() })
            // The AI tool needs a saved revision with no unsaved or saving changes.
            add(ComposerAppearance.tool(this@MainActivity, "AI", "Draft a reply, rewrite or translate on this device", R.drawable.flow_compose,
                state.ready && draft.revision != null && !draft.dirty && !draft.saving) { openReplyAi(draft) })
            add(ComposerAppearance.tool(this@MainActivity, "More", "More compose actions", R.drawable.flow_more, true) { composerActions(draft) })
        }
        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Suggestions show only when there are rows; picking one fills the field that asked
            // for them.
            draft.recipientChoices?.takeIf { it.rows.isNotEmpty() }?.let { choices ->
                addView(DesktopAppearance.text(this@MainActivity, "Suggestions from ${choices.source}", 13f, muted = true))
                choices.rows.forEach { choice ->
                    addView(DesktopAppearance.button(this@MainActivity, if (choice.name.isEmpty()) choice.email else "${choice.name} <${choice.email}>") {
                        chooseRecipient(draft, choices.field, choice.email)
                    })
                }
            }
            replyAiPanel(this)
            if (draftView.formattingExpanded) addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Each label carries a factory, so every tap applies a new span object; setting
                // the same span object again would only move it.
                listOf("Bold" to { StyleSpan(Typeface.BOLD) }, "Italic" to { StyleSpan(Typeface.ITALIC) }, "Underline" to { UnderlineSpan() })
                    .forEach { (label, span) ->
                        addView(DesktopAppearance.button(this@MainActivity, label, fillWidth = false) { format(draft, span()) })
                    }
                addView(DesktopAppearance.button(this@MainActivity, "Link", fillWidth = false) { linkDialog(draft) })
            })
            addView(tools)
        }
        // Header above, sheet in the middle, suggestions, AI panel, format row and tools at the
        // bottom.
        return ComposerAppearance.workspace(this, sheet, header, bottom)
    }

    /**
     * Values typed into the chosen template's fields, keyed by field name; cleared when another
     * template is chosen.
     */
    private val templateValues = mutableMapOf<String, String>()

    /** The template chooser of the draft: the templates, the chosen one's fields, its preview and Insert. */
    private fun draftTemplates(sheet: LinearLayout, draft: DraftEditor, templates: DraftTemplates) = sheet.apply {
        addView(ComposerAppearance.divider(this@MainActivity))
        val review = templates.review
        // Without a review the templates are listed; with one, its fields, Preview, and Insert
        // once a preview exists.
        if (review == null) {
            addView(DesktopAppearance.text(this@MainActivity, "Insert a template", 17f, strong = true))
            if (templates.rows.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "No templates yet. Create one under Mail tools.", muted = true))
            templates.rows.forEach { row ->
                addView(DesktopAppearance.button(this@MainActivity, row.name) {
                    templateValues.clear()
                    model.reviewTemplate(row)
                })
            }
        } else {
            addView(DesktopAppearance.text(this@MainActivity, review.row.name, 17f, strong = true))
            review.fields.forEach { field(templateValues, it) }
            addView(DesktopAppearance.button(this@MainActivity, "Preview") {
                // Every field is sent, unfilled ones as empty strings.
                model.previewTemplate(review.fields.associateWith { templateValues[it].orEmpty() })
            })
            review.rendered?.let { rendered ->
                addView(DesktopAppearance.text(this@MainActivity, listOfNotNull(review.subject, rendered).joinToString("\n\n")).apply {
                    tag = "template-preview"
                    addOnLayoutChangeListener(TemplatePreviewRevealer(draft, review, this@MainActivity))
                })
                addView(DesktopAppearance.button(this@MainActivity, "Insert template", primary = true) { model.insertTemplate() })
            }
        }
        // Close is offered in both the list and the review.
        addView(DesktopAppearance.button(this@MainActivity, "Close templates") { model.closeTemplates() })
    }

    private fun LinearLayout.draftField(draft: DraftEditor, hint: String, value: String, update: (String) -> Unit) {
        addView(EditText(this@MainActivity).apply {
            this.hint = hint
            contentDescription = hint
            // The tag is composer- plus the lowercased hint, such as composer-cc, which is how
            // draftFocus finds the field again.
            tag = "composer-${hint.lowercase()}"
            setText(value)
            // Only Subject is plain text; the address fields get the email keyboard type.
            inputType = if (hint == "Subject") InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            ComposerAppearance.input(this)
            addTextChangedListener(DraftFieldTextWatcher(update, this@MainActivity, draft))
        })
    }

    /** The body's HTML when it carries formatting, else null (plain text). */
    private fun richBody(text: Spanned): String? {
        // Bold or italic spans, links or inline images count as formatting. Underline counts only
        // without the keyboard's composing flag, so typing with suggestions does not make the body
        // rich.
        val styled = text.getSpans(0, text.length, StyleSpan::class.java).isNotEmpty() ||
            text.getSpans(0, text.length, RichComposeBody.LinkSpan::class.java).isNotEmpty() ||
            text.getSpans(0, text.length, RichComposeBody.InlineImageSpan::class.java).isNotEmpty() ||
            text.getSpans(0, text.length, UnderlineSpan::class.java).any { text.getSpanFlags(it) and Spanned.SPAN_COMPOSING == 0 }
        // Null keeps the draft as plain text.
        return if (styled) RichComposeBody.fromSpanned(text) else null
    }

    private fun format(draft: DraftEditor, span: Any) {
        // Works on the body currently on screen; nothing happens without one.
        val body = window.decorView.findViewWithTag<EditText>("composer-body") ?: return
        val start = body.selectionStart
        val end = body.selectionEnd
        // Needs a selection whose start is before its end; a bare cursor does nothing.
        if (start >= end) return
        body.text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        draft.html = richBody(body.text)
        // The selection and focus are remembered so they come back after the render this change
        // causes.
        draftView = draftView.copy(start = start, end = end)
        draftFocus = "composer-body"
        model.draftChanged(draft)
    }

    /** Asks for a link's address; it links the body's selection, or goes into the body linked where nothing is selected. */
    private fun linkDialog(draft: DraftEditor) {
        // Selection ends are put in order, and a missing selection (-1) uses the end of the text.
        val body = window.decorView.findViewWithTag<EditText>("composer-body") ?: return
        val start = minOf(body.selectionStart, body.selectionEnd).takeIf { it >= 0 } ?: body.text.length
        val end = maxOf(body.selectionStart, body.selectionEnd).takeIf { it >= 0 } ?: body.text.length
        val address = EditText(this).apply {
            hint = "Link address"
            contentDescription = "Link address"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        privateDialogBuilder()
            .setTitle("Add a link")
            .setView(address)
            .setPositiveButton("Add link") { _, _ ->
                val href = address.text.toString().trim()
                // Only http, https and mailto addresses pass; anything else is reported in the
                // save status.
                if (!RichComposeBody.validLink(href)) {
                    draft.saveStatus = "The link was not added: only http, https and mailto addresses can be linked."
                    render()
                    return@setPositiveButton
                }
                // The body is looked up again, since renders while the dialog was open replace the
                // field.
                val field = window.decorView.findViewWithTag<EditText>("composer-body") ?: return@setPositiveButton
                val text = SpannableStringBuilder(field.text)
                // The keyboard's composing spans are taken off the copy so they are not stored
                // with the text.
                BaseInputConnection.removeComposingSpans(text)
                // Bounds are clamped because the text may have shrunk since the dialog opened.
                // With no selection the address itself is inserted and linked: at offset 5, a
                // 12-character address is linked from 5 to 17.
                val from = start.coerceAtMost(text.length)
                val to = if (start == end) from + href.length else end.coerceAtMost(text.length)
                // Links already in the range are removed first so links never overlap; for an
                // insertion only links touching the insertion point are removed.
                text.getSpans(from, if (start == end) from else to, RichComposeBody.LinkSpan::class.java).forEach(text::removeSpan)
                if (start == end) text.insert(from, href)
                text.setSpan(RichComposeBody.LinkSpan(href), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The cursor goes after the link and is recorded before setText, whose watcher
                // saves the body and HTML and leads to a render.
                draftView = draftView.copy(start = to, end = to)
                draftFocus = "composer-body"
                field.setText(text)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Puts a picked image where the body's cursor is; the draft takes it as an inline part. */
    private fun insertInlineImage(uri: Uri) {
        // Nothing happens without an open draft and composer body.
        val draft = current?.draft ?: return
        val body = window.decorView.findViewWithTag<EditText>("composer-body") ?: return
        // A cursor outside the text puts the image at the end.
        val at = body.selectionEnd.takeIf { it in 0..body.text.length } ?: body.text.length
        val id = UUID.randomUUID().toString()
        // The image takes one U+FFFC character holding its span, named by a new random id.
        val text = SpannableStringBuilder(body.text).insert(at, "\uFFFC")
        BaseInputConnection.removeComposingSpans(text)
        text.setSpan(RichComposeBody.InlineImageSpan(id, "Image", ColorDrawable(Color.GRAY)), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The model receives the plain text without the placeholder and the HTML built from the
        // spans, which includes the image.
        model.attachInline(uri, id, text.toString().replace("\uFFFC", ""), RichComposeBody.fromSpanned(text))
    }

    private fun chooseRecipient(draft: DraftEditor, field: String, email: String) {
        // Drops whatever follows the last comma and appends the chosen address with a trailing
        // comma and space: "one, tw" with choice "two" gives "one, two, ", and text without a
        // comma gives just "two, ".
        fun chosen(value: String) = value.substringBeforeLast(',', "").trim().let { if (it.isEmpty()) "$email, " else "$it, $email, " }
        when (field) {
            "Cc" -> draft.cc = chosen(draft.cc)
            "Bcc" -> draft.bcc = chosen(draft.bcc)
            else -> draft.to = chosen(draft.to)
        }
        // Clears the suggestions so they close once one is chosen.
        draft.recipientChoices = null
        model.draftChanged(draft)
    }

    private fun composerActions(draft: DraftEditor) {
        // Buttons here are only data for the adapter; a tap calls performClick on the chosen one,
        // while the adapter's isEnabled keeps disabled rows from being chosen.
        val actions = listOf(
            DesktopAppearance.button(this, "Show Cc and Bcc", !draftView.recipientsExpanded) {
                draftView = draftView.copy(recipientsExpanded = true)
                render()
            },
            DesktopAppearance.button(this, "Keep aside in Saved drafts", !draft.handingOff) { model.shelveDraft() },
            DesktopAppearance.button(this, "Saved drafts") {
                model.readShelf(draft.account)
                // Saved drafts are shown under Mail tools.
                navigation.open(WorkspaceDestination.TOOLS)
            },
            DesktopAppearance.button(this, "Insert an inline image", current?.ready == true) {
                // The inline picker gets the same kind of ticket as the attach picker.
                attachmentSelection = AttachmentSelection(UUID.randomUUID().toString(), draft.account, draft.revision, SystemClock.elapsedRealtime())
                inlinePicker.launch(arrayOf("image/*"))
            },
        )
        privateDialogBuilder()
            .setTitle("Compose")
            .setAdapter(ComposerActionAdapter(this, actions)) { _, which -> actions[which].performClick() }
            .show()
    }

    private val replyAi = lazy {
        // The reply AI backend is made only with an open session; without one, done receives null.
        LocalAiReplyFlow({ _, done -> done(model.reminderSession()?.let { NativeReplyAiBackend(it, localAiDevice.value) }) }, model::insertAiReply, ::render)
    }

    /** The Compose AI tool: a reply to the message answered, or the draft's own text rewritten or translated. */
    private fun openReplyAi(draft: DraftEditor) {
        // A snapshot that fails or is missing leaves the tool closed.
        val snapshot = runCatching { model.aiSnapshot(draft) }.getOrNull() ?: return
        // A draft that is not a reply works on its own text, so the tool offers rewrite and
        // translate instead of drafting a reply.
        replyAi.value.open(snapshot, localAiPlatform(), editorSource = draft.replyContext == null)
    }

    private fun replyAiPanel(screen: LinearLayout) = screen.apply {
        // Adds nothing unless the reply AI flow was created and its panel is visible.
        val flow = replyAi.takeIf { it.isInitialized() }?.value ?: return@apply
        val view = flow.view
        if (!view.visible) return@apply
        aiPanel(this, view, flow::choose, flow::stop, flow::dismiss)
        // Task buttons show when ready and again during review, so another task can replace the
        // suggestion.
        if (view.phase == "ready" || view.phase == "review") {
            if (flow.isEditorSource) buttons(
                "Rewrite" to { flow.run(LocalAiTask.REPLY_DRAFT) },
                "Translate to English" to { flow.run(LocalAiTask.TRANSLATE_ENGLISH) },
                "Translate to Polish" to { flow.run(LocalAiTask.TRANSLATE_POLISH) },
            ) else buttons("Draft reply" to { flow.run() })
        }
        if (view.phase == "review") {
            aiReview(this, flow.suggestion(), flow.sourceLabel(), flow.sourceText())
            // The review handle is read while building, so Apply acts on the suggestion that was
            // on screen.
            val review = flow.reviewHandle()
            buttons("Apply above draft" to { flow.apply(false, review) })
            // Only a draft's own text can be replaced; a reply suggestion is placed above the
            // draft.
            if (flow.isEditorSource) buttons("Replace draft text" to { flow.apply(true, review) })
        }
    }

    /** Remembers which composer field has focus, and the body's selection, across a render. */
    private fun rememberDraftFocus() {
        // Only a focused EditText counts.
        val focused = currentFocus as? EditText ?: return
        draftFocus = focused.tag as? String
        // The selection is remembered for the body only.
        if (draftFocus == "composer-body") {
            draftView = draftView.copy(start = focused.selectionStart, end = focused.selectionEnd, bodyFocused = true)
        }
    }

    private fun restoreDraftFocus() {
        // Nothing to restore when no field had focus or its tag is gone.
        val field = draftFocus?.let { window.decorView.findViewWithTag<EditText>(it) } ?: return
        field.requestFocus()
        val length = field.text.length
        if (draftFocus == "composer-body") {
            // The remembered selection is clamped to the new text length, so a shorter body cannot
            // make setSelection fail; other fields get the cursor at the end.
            field.setSelection(draftView.start.coerceIn(0, length), draftView.end.coerceIn(0, length))
        } else {
            field.setSelection(length)
        }
    }

    /** The swipes waiting with their Undo, and Stop for a Gmail download, below the status chip. */
    private fun inboxStatus(status: LinearLayout, state: SetupState) = status.apply {
        // Every swipe change lists its notice; only queued ones get an Undo, enabled when the
        // change allows it.
        state.swipeChanges.forEach { change ->
            val subject = change.subject.ifEmpty { "(No subject)" }
            addView(DesktopAppearance.text(this@MainActivity, "${change.action.label}: $subject. ${change.notice}", 13f, muted = true))
            if (change.stage == "queued") {
                addView(DesktopAppearance.button(this@MainActivity, "Undo ${change.action.label}: $subject", change.canUndo, fillWidth = false) {
                    model.undoSwipe(change)
                }.apply { tag = "inbox-swipe-undo" })
            }
        }
        stopGmailDownload(this)
        stopDelivery(this, state)
    }

    private fun stopDelivery(screen: LinearLayout, state: SetupState) {
        // Shown in both the inbox and Mail tools while queued mail is being delivered.
        if (!state.delivering) return
        screen.addView(DesktopAppearance.button(this, "Stop sending queued mail", fillWidth = false) {
            model.stopDelivery()
        }.apply { tag = "inbox-stop-delivery" })
    }

    private fun stopGmailDownload(screen: LinearLayout) {
        // Shown in both the inbox status and the Gmail tools while a download runs.
        if (!model.gmailDownloading) return
        screen.addView(DesktopAppearance.button(this, "Stop downloading Gmail mail", fillWidth = false) {
            model.stopGmailDownload()
        }.apply { tag = "stop-gmail-download" })
    }

    /** Moves the inbox's compose button and footer out, and puts the reader beside it when the screen is wide. */
    private fun mailBody(state: SetupState, content: LinearLayout): View {

        // After the compose button, footer and list are taken out, content holds only the inbox
        // controls.
        val compose = InboxChrome.takeCompose(content)
        inboxFooter = InboxChrome.takeFooter(this, content)
        val list = content.findViewWithTag<DownloadedInboxList>("inbox-list")
        content.removeView(list)
        // On a narrow screen the list is the whole body.
        if (!DesktopAppearance.supportsMailSplit(resources.configuration)) {
            return LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                tag = "mail-inbox"
                // The inbox's own controls scroll away with the rows, as the list's first row.
                list.add(content, index = 0)
                addView(InboxChrome.body(this@MainActivity, list, compose),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            }
        }
        // Both panes keep their scroll across renders; a message that was not open before shows from its top.
        val shown = window.decorView.findViewWithTag<View>("mail-split")
        // Offsets come from the split still on screen, before setContentView replaces it; a
        // missing pane reads as 0.
        val inboxY = shown?.findViewWithTag<View>("mail-inbox-pane")?.scrollY ?: 0
        // The reader keeps its offset only when the same message is still open.
        val readerY = shown?.findViewWithTag<View>("mail-reader-pane")?.scrollY?.takeIf { state.reader?.key == splitReader } ?: 0
        // Recorded for the next render's comparison.
        splitReader = state.reader?.key
        return DesktopAppearance.mailSplit(
            this,
            list,
            reader(state),
            inboxControls = content.takeIf { it.childCount > 0 },
            inboxCompose = compose,
        ).apply { addOnLayoutChangeListener(ScrollPanesOnLayoutChange(this, inboxY, readerY)) }
    }

    /**
     * Key of the message the split reader showed at the last render.
     */
    private var splitReader: String? = null

    private fun reader(state: SetupState): View = column("mail-reader").apply {
        val reader = state.reader
        // A split reader with no message open shows only a hint.
        if (reader == null) {
            addView(DesktopAppearance.text(this@MainActivity, "Choose a message to read it here.", muted = true))
            return@apply
        }
        // Back to inbox is needed only on narrow screens, where the reader replaces the inbox.
        if (!DesktopAppearance.supportsMailSplit(resources.configuration)) {
            addView(backTo("mail-reader-back", "Back to inbox") { model.closeMessage() })
        }
        addView(DesktopAppearance.text(this@MainActivity, reader.subject.ifEmpty { "(No subject)" }, 20f, strong = true))
        addView(DesktopAppearance.text(this@MainActivity, "From: ${reader.from}", muted = true))
        reader.recipientHeaders?.let { recipients ->
            if (recipients.to.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, "To: ${recipients.to.joinToString()}", muted = true))
            if (recipients.cc.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, "Cc: ${recipients.cc.joinToString()}", muted = true))
        }
        if (reader.notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, reader.notice))
        addView(LinearLayout(this@MainActivity).apply {
            tag = "reader-reply-actions"
            orientation = LinearLayout.HORIZONTAL
            // Reply actions also need the screen alive and unlocked when it is built.
            val can = state.canReplyToReader && replyCurrent()
            addView(DesktopAppearance.button(this@MainActivity, "Reply", can, fillWidth = false) { model.reply(all = false) })
            addView(DesktopAppearance.button(this@MainActivity, "Reply all", can, fillWidth = false) { model.reply(all = true) })
            addView(DesktopAppearance.button(this@MainActivity, "Forward", can, fillWidth = false) { model.reply(all = false, forward = true) })
        })
        if (reader.autoReadNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, reader.autoReadNotice))
        readerAi(this, reader)
        readerPriority(this, reader)
        // The message key is JSON; a provider of imap gets the IMAP actions and any other key the
        // Gmail actions.
        if (JSONObject(reader.key).optString("provider") == "imap") imapActions(this, reader) else gmailActions(this, reader)
        // Load body is offered for messages not kept offline, and disabled after one attempt.
        if (!reader.offline) {
            addView(DesktopAppearance.button(this@MainActivity, "Load body", !reader.bodyLoadAttempted, primary = true) {
                model.loadBody()
            }.apply { tag = "reader-load-body" })
        }
        val html = reader.html
        if (html != null) {
            readerImages(this, reader, html)
            addView(MailBodyView(this@MainActivity).apply {
                tag = "reader-body"
                openLink = { url -> MessageLinks.intent(url)?.let(::startActivity) }
                // When remote images were loaded, that version is shown with images allowed;
                // otherwise the HTML without them.
                showBody(reader.remoteImagesHtml ?: html, allowImages = reader.remoteImagesHtml != null)
            })
        } else {
            // A plain-text body is shown as text when there is no HTML.
            reader.plain?.let { addView(DesktopAppearance.text(this@MainActivity, it).apply { tag = "reader-body" }) }
        }
        readerLinks(this, reader)
        invitation(this, reader)
        incomingFiles(this, reader, state)
        gmailFiles(this, reader)
    }

    /**
     * Created on first use with the current lock state; render keeps it told afterwards.
     */
    private val localAiDevice = lazy { AndroidLocalAiDevice(this, lockGate.open) }
    private val localAiPolicy by lazy { LocalAiDevicePolicy(localAiDevice.value) }
    private val localAiJobs = lazy {
        // Jobs may run only while the screen is alive, unlocked and at least resumed.
        LocalAiJobOwner(localAiPolicy, { replyCurrent() && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) })
    }
    /**
     * A new platform object per use, sharing one device and one job owner.
     */
    private fun localAiPlatform() = AndroidReaderAiPlatform(localAiDevice.value, localAiJobs.value, ::replyCurrent)
    private val readerAi = lazy {
        // The reader AI backend is made only with an open session; without one, done receives
        // null.
        LocalAiReaderFlow({ _, done -> done(model.reminderSession()?.let { NativeReaderAiBackend(it, localAiDevice.value) }) }, ::render)
    }

    /** On-device summary or translation of the open message: models, tasks, then the suggestion beside the source. */
    private fun readerAi(screen: LinearLayout, reader: MessageReader) = screen.apply {
        // Reading value here creates the reader AI flow on the first message shown; render keeps
        // it observing from then on.
        val flow = readerAi.value
        val view = flow.view
        if (!view.visible) {
            // Enabled only when the message offers source text for the AI.
            addView(DesktopAppearance.button(this@MainActivity, "Summarize or translate", reader.aiSource != null, fillWidth = false) {
                flow.open(reader, localAiPlatform())
            }.apply { tag = "reader-ai" })
            return@apply
        }
        aiPanel(this, view, flow::choose, flow::stop, flow::dismiss)
        if (view.phase == "ready" || view.phase == "review") buttons(
            "Summarize" to { flow.run(LocalAiTask.SUMMARY) },
            "Translate to English" to { flow.run(LocalAiTask.TRANSLATE_ENGLISH) },
            "Translate to Polish" to { flow.run(LocalAiTask.TRANSLATE_POLISH) },
        )
        if (view.phase == "review") aiReview(this, flow.suggestion(), flow.sourceLabel(), flow.sourceText())
    }

    /** The parts both AI panels share: the notice, the model choice, Stop and Close. */
    private fun aiPanel(screen: LinearLayout, view: ReaderAiView, choose: (ReaderAiModel) -> Unit, stop: () -> Unit, close: () -> Unit) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "On-device AI", 17f, strong = true))
        addView(DesktopAppearance.text(this@MainActivity, view.notice).apply { tag = "ai-notice" })
        // Model choices are listed only in the models phase, each enabled by its checks flag.
        if (view.phase == "models") view.models.forEach { choice ->
            addView(DesktopAppearance.button(this@MainActivity, "Use ${choice.model.id} ${choice.model.revision}", choice.checks) { choose(choice) })
        }
        // After choosing, the selected model is named instead.
        view.selected?.takeIf { view.phase != "models" }?.let { addView(DesktopAppearance.text(this@MainActivity, "Model: ${it.id} ${it.revision}", muted = true)) }
        // Stop shows only while a task runs or its result is being applied.
        if (view.phase == "running" || view.phase == "applying") buttons("Stop" to stop)
        buttons("Close AI" to close)
    }

    private fun aiReview(screen: LinearLayout, suggestion: String, label: String, source: String) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Suggestion", strong = true))
        addView(DesktopAppearance.text(this@MainActivity, suggestion).apply { tag = "ai-suggestion" })
        addView(DesktopAppearance.text(this@MainActivity, label, strong = true))
        addView(DesktopAppearance.text(this@MainActivity, source, muted = true).apply { tag = "ai-source" })
    }

    /** The invitation card of a message with a saved calendar part, its answer review and the answers queued. */
    private fun invitation(screen: LinearLayout, reader: MessageReader) = screen.apply {
        // The invitation notice shows even when no preview is available.
        if (reader.invitationNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, reader.invitationNotice))
        val preview = reader.invitationPreview ?: return@apply
        val part = reader.invitationPart ?: return@apply
        val review = reader.invitationResponse
        // Maps each answered response key back to its event index by building the key for every
        // event; with three events and an answer for event 1 this gives {1}, and keys matching no
        // event are dropped.
        val answered = reader.invitationResponses.keys.mapNotNull { key -> (0 until preview.getJSONArray("events").length()).firstOrNull { invitationResponseKey(part, it) == key } }
        // busy while an answer is under review; Close clears the preview on the reader itself and
        // re-renders.
        addView(InvitationDetails.view(
            this@MainActivity, preview, busy = review != null,
            close = { reader.invitationPreview = null; render() },
            link = { url -> MessageLinks.intent(url)?.let(::startActivity) },
            respond = { event, choice -> model.respondInvitation(event, choice) },
            unavailable = answered.toSet(),
        ).also { it.addOnLayoutChangeListener(FocusInvitationListener(reader, reader.invitationAttempt, this@MainActivity)) })
        if (review != null) {
            // Asks before the chosen answer goes to the organizer; both buttons lock once an
            // attempt was made.
            addView(DesktopAppearance.text(this@MainActivity, "Send “${invitationChoice(review.choice)}” to ${review.native.getString("organizer")}?"))
            addView(DesktopAppearance.button(this@MainActivity, "Send response", !review.attempted, primary = true) { model.answerInvitation(send = true) })
            addView(DesktopAppearance.button(this@MainActivity, "Don't send", !review.attempted) { model.answerInvitation(send = false) })
        }
        // Answers already queued are listed under the card.
        reader.invitationResponses.values.forEach {
            addView(DesktopAppearance.text(this@MainActivity, "${invitationChoice(it.choice)} · ${it.title}", muted = true))
        }
    }

    /** The message's web links, each opening in the browser. */
    private fun readerLinks(screen: LinearLayout, reader: MessageReader) = screen.apply {
        // Nothing is shown when there are no links.
        val links = reader.messageLinks.links.takeIf { it.isNotEmpty() } ?: return@apply
        addView(DesktopAppearance.text(this@MainActivity, "Links (${links.size})", 17f, strong = true).apply { tag = "reader-links" })
        links.forEach { link ->
            addView(DesktopAppearance.button(this@MainActivity, if (link.label == link.url) link.url else "${link.label} · ${link.host}") {
                MessageLinks.intent(link.url)?.let(::startActivity)
            })
        }
        // The model marks the list as limited when it kept only the first links.
        if (reader.messageLinks.limited) addView(DesktopAppearance.text(this@MainActivity, "Only the first links are listed.", muted = true))
    }

    /** "Show images" while an HTML body has remote images not loaded, and how many of them loaded. */
    private fun readerImages(screen: LinearLayout, reader: MessageReader, html: String) = screen.apply {
        // The count shows only once a remote-image version exists.
        if (reader.remoteImagesHtml != null) {
            addView(DesktopAppearance.text(
                this@MainActivity, "Images: ${reader.remoteImagesLoaded} of ${reader.remoteImagesTotal} loaded", muted = true,
            ).apply { tag = "reader-image-count" })
        }
        // Show images stays while the HTML has a remote image and none or not all have loaded,
        // disabled while loading; 2 of 5 keeps it, 5 of 5 hides it.
        if (REMOTE_IMAGE.containsMatchIn(html) && (reader.remoteImagesHtml == null || reader.remoteImagesLoaded < reader.remoteImagesTotal)) {
            addView(DesktopAppearance.button(this@MainActivity, "Show images", !reader.remoteImagesLoading, fillWidth = false) {
                model.showImages()
            }.apply { tag = "reader-show-images" })
        }
        if (reader.remoteImagesNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, reader.remoteImagesNotice))
    }

    /** The message's category and what set it, with choices for the message and for its sender. */
    private fun readerPriority(screen: LinearLayout, reader: MessageReader) = screen.apply {
        // priorityContext is JSON with sender, source and category; source "message" means a
        // choice for this message, "sender" a rule for the sender, anything else no choice yet.
        reader.priorityContext?.let { context ->
            val sender = context.getString("sender")
            val source = when (context.getString("source")) {
                "message" -> "chosen for this message"
                "sender" -> "rule for $sender"
                else -> "no choice yet"
            }
            addView(DesktopAppearance.text(this@MainActivity, "${categoryLabel(context.getString("category"))} · $source", muted = true)
                .apply { tag = "reader-priority" })
            // For each category, one button for this message and one rule for the sender.
            addView(AdaptiveActionBar(this@MainActivity, 2).apply {
                listOf("priority", "other").forEach { category ->
                    addView(DesktopAppearance.button(this@MainActivity, "Mark ${categoryLabel(category)}", fillWidth = false) {
                        model.choosePriority("message", category)
                    })
                    addView(DesktopAppearance.button(this@MainActivity, "Always ${categoryLabel(category)} from $sender", fillWidth = false) {
                        model.choosePriority("sender", category)
                    })
                }
            })
        }
        if (reader.priorityNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, reader.priorityNotice))
    }

    /**
     * A horizontal row of buttons sharing one enabled flag; callers spread prepared arrays into
     * the vararg with *.
     */
    private fun LinearLayout.buttons(vararg actions: Pair<String, () -> Unit>, enabled: Boolean = true) {
        addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            actions.forEach { (label, action) ->
                addView(DesktopAppearance.button(this@MainActivity, label, enabled, fillWidth = false) { action() })
            }
        })
    }

    /** Read state, flag and moves of an IMAP message: pending changes with retry or cancel, a move's review and its undo. */
    private fun imapActions(screen: LinearLayout, reader: MessageReader) = screen.apply {
        // Missing flag data reads as read and not flagged.
        val unread = reader.flagDisplay?.optBoolean("unread") == true
        val flagged = reader.flagDisplay?.optBoolean("flagged") == true
        addView(DesktopAppearance.text(this@MainActivity, (if (unread) "Unread" else "Read") + if (flagged) " · Flagged" else "", muted = true))
        // Mark read sends seen as true when unread and false otherwise; the flag button sends the
        // opposite of the current flag.
        buttons(
            (if (unread) "Mark read" else "Mark unread") to { model.flagMessage("seen", unread) },
            (if (flagged) "Remove flag" else "Flag") to { model.flagMessage("flagged", !flagged) },
        )
        // Each change the server has not confirmed shows what waits, with Retry or Cancel by its
        // request id.
        reader.flagDisplay?.optJSONArray("pending")?.let { pending ->
            (0 until pending.length()).map(pending::getJSONObject).forEach { change ->
                addView(DesktopAppearance.text(this@MainActivity, "Waiting for the server: ${flagLabel(change)}"))
                val request = change.getString("request")
                buttons("Retry" to { model.settleFlag(request, true) }, "Cancel change" to { model.settleFlag(request, false) })
            }
        }
        if (reader.flagNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, reader.flagNotice))
        // Missing move data reads as an empty list.
        val moves = reader.moves?.let { list -> (0 until list.length()).map(list::getJSONObject) }.orEmpty()
        // Moves awaiting review ask for confirmation.
        moves.filter { it.getString("state") == "review" }.forEach { move ->
            val request = move.getString("request")
            addView(DesktopAppearance.text(this@MainActivity, "Move “${move.getString("subject")}” from ${move.getString("source")} to ${move.getString("destination")}?"))
            buttons("Move" to { model.settleMove(request, "confirm") }, "Cancel move" to { model.settleMove(request, "cancel") })
        }
        // A finished, not undone move offers Undo only when its current location, as JSON text,
        // equals the reader key.
        moves.filter { it.getString("state") == "done" && it.isNull("undone_by") && it.getJSONObject("current").toString() == reader.key }.forEach { move ->
            addView(DesktopAppearance.text(this@MainActivity, "Moved from ${move.getString("source")} to ${move.getString("destination")}."))
            buttons("Undo" to { model.settleMove(move.getString("request"), "undo") })
        }
        // IMAP keys must carry account and folder; the folder picker leaves out the current
        // folder.
        val account = JSONObject(reader.key).getString("account")
        val folder = JSONObject(reader.key).getString("folder")
        buttons(
            "Archive" to { model.prepareMove("archive") },
            "Trash" to { model.prepareMove("trash") },
            "Junk" to { model.prepareMove("junk") },
            "Move to folder" to { chooseFolder(account, folder) { name, revision -> model.prepareMove(null, name, revision) } },
        )
        if (reader.moveNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, reader.moveNotice))
    }

    /** Gmail actions on the open message with their status, a queued one's Apply now and Undo, and moves between labels. */
    private fun gmailActions(screen: LinearLayout, reader: MessageReader) = screen.apply {
        // Nothing until the Gmail action snapshot is loaded.
        val snapshot = reader.gmailActions ?: return@apply
        val labels = snapshot.getJSONArray("labels").let { list -> (0 until list.length()).map(list::getString) }
        val blocked = gmailActionsBlocked(snapshot)
        addView(DesktopAppearance.text(this@MainActivity, "Labels: ${labels.joinToString()}", muted = true))
        // Buttons follow the labels: UNREAD gives mark read, STARRED unstar, archive only while in
        // INBOX, TRASH restore and SPAM not spam.
        listOf(
            listOfNotNull(if ("UNREAD" in labels) "mark_read" else "mark_unread", if ("STARRED" in labels) "unstar" else "star", "archive".takeIf { "INBOX" in labels }),
            listOf(if ("TRASH" in labels) "restore_from_trash" else "trash", if ("SPAM" in labels) "mark_not_spam" else "mark_spam"),
        ).forEach { row -> buttons(*row.map { action -> gmailActionLabel(action) to { model.gmailAction(action) } }.toTypedArray(), enabled = !blocked) }
        buttons("Move labels" to { model.gmailMoveChoice() }, enabled = !blocked)
        // Queued actions can be applied at once or undone by request id.
        gmailActionRows(snapshot).filter { it.getString("state") == "queued" }.forEach { intent ->
            addView(DesktopAppearance.text(this@MainActivity, "${gmailActionLabel(intent)}: queued"))
            val request = intent.getString("request")
            buttons("Apply now" to { model.gmailAction(null, request) }, "Undo" to { model.gmailAction(null, request, undo = true) })
        }
        if (reader.gmailActionNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, reader.gmailActionNotice))
        // The move choice shows only after Move labels was asked for.
        val choice = reader.gmailMoveChoice ?: return@apply
        addView(DesktopAppearance.text(this@MainActivity, "Move from", strong = true))
        choice.sources.forEach { source ->
            addView(InboxChrome.filter(DesktopAppearance.button(this@MainActivity, source.name, fillWidth = false) {
                model.gmailMoveChoice(choice.selecting(source))
            }, source === choice.source))
        }
        val source = choice.source
        choice.destinations.forEach { destination ->
            val label = if (source?.id == null) "Add label ${destination.name}" else "Move from ${source.name} to ${destination.name}"
            addView(DesktopAppearance.button(this@MainActivity, label) { model.gmailLabelMove(destination) })
        }
    }

    /** Label moves for the selected Gmail messages: each one's source, "keep all", and the destinations they share. */
    private fun bulkLabelMove(screen: LinearLayout, choice: GmailBulkMoveChoice) = screen.apply {
        // Items without a choice are skipped; an item with no source set lists its sources to pick
        // from.
        choice.items.forEach { item ->
            val current = item.choice ?: return@forEach
            addView(DesktopAppearance.text(this@MainActivity, "${item.row.subject.ifEmpty { "(No subject)" }}: from ${current.source?.name ?: "…"}", muted = true))
            if (current.source == null) {
                buttons(*current.sources.map { source -> source.name to { model.gmailBulkMoveChoice(choice.selecting(item, source)) } }.toTypedArray())
            }
        }
        buttons("Keep all labels" to { model.gmailBulkMoveChoice(choice.keepingAll()) })
        // Under each destination, the items that can go there are listed with what would happen to
        // each.
        choice.destinations.forEach { destination ->
            addView(DesktopAppearance.button(this@MainActivity, "To ${destination.name}") { model.gmailBulkLabelMove(destination) })
            choice.items.filter { item -> item.choice?.destinations?.any { it.id == destination.id } == true }.forEach { item ->
                addView(DesktopAppearance.text(this@MainActivity, choice.actionLabel(item, destination), muted = true))
            }
        }
    }

    /**
     * Any pair other than the first three, including flagged false, reads Remove flag.
     */
    private fun flagLabel(change: JSONObject) = when (change.getString("flag") to change.getBoolean("desired")) {
        "seen" to true -> "Mark read"
        "seen" to false -> "Mark unread"
        "flagged" to true -> "Flag"
        else -> "Remove flag"
    }

    /** The account's folders in a list with the app's colours; [chosen] gets the folder and the folder list revision. */
    private fun chooseFolder(account: String, current: String?, chosen: (String, String) -> Unit) = model.moveFolders(account) { folders, revision ->
        val choices = folders.filter { it != current }
        // Folders come back through the model's callback with a revision; the current folder is
        // left out, and the tapped name goes to chosen with that revision.
        privateDialogBuilder()
            .setTitle("Move to folder")
            .setAdapter(FolderMoveChoiceAdapter(this, choices)) { _, which -> chosen(choices[which], revision) }
            .show()
    }

    /** The selection's actions: read state and flag for all, and moves when every selected message is of one IMAP account. */
    private fun bulkToolbar(state: SetupState) = LinearLayout(this).apply {
        tag = "bulk-selection-toolbar"
        orientation = LinearLayout.VERTICAL
        addView(DesktopAppearance.text(this@MainActivity, "${state.selectedMail.size} selected", strong = true))
        // Accounts are read from each selected key's JSON; a selection spanning two accounts gets
        // neither Gmail nor IMAP move actions.
        val accounts = state.selectedMail.map { JSONObject(it).getString("account") }.toSet()
        // Gmail actions appear only when every selected message belongs to one Gmail account.
        val gmail = state.workspace.accounts.firstOrNull { it.id == accounts.singleOrNull() && it.config.connection is Connection.Gmail }
        if (gmail != null) {
            listOf(listOf("mark_read", "mark_unread", "star"), listOf("archive", "trash", "mark_spam")).forEach { row ->
                buttons(*row.map { action -> gmailActionLabel(action) to { model.gmailBatch(action) } }.toTypedArray(), enabled = state.ready)
            }
            buttons("Move labels" to { model.gmailBulkMoveChoice() }, enabled = state.ready)
            state.selectedGmailMoveChoice?.let { bulkLabelMove(this, it) }
        } else if (state.selectedMail.none { JSONObject(it).optString("provider") == "gmail" }) {
            // Otherwise the flag buttons appear only when no selected message is Gmail, which
            // covers selections across several IMAP accounts.
            buttons(
                "Mark read" to { model.bulkFlag("seen", true) },
                "Mark unread" to { model.bulkFlag("seen", false) },
                "Flag" to { model.bulkFlag("flagged", true) },
                "Remove flag" to { model.bulkFlag("flagged", false) },
                enabled = state.ready,
            )
        }
        // Moves need every selected message in one IMAP account.
        val entry = state.workspace.accounts.firstOrNull { it.id == accounts.singleOrNull() && it.config.connection is Connection.Imap }
        if (entry != null) {
            // Archive passes an empty revision and no folder; Move to folder passes the picked
            // folder and its list revision.
            fun choice(revision: String, destinations: List<String>) =
                SelectedFolderMoveChoice(entry, state.selectedMail, state.selectedMail, destinations, revision)
            buttons(
                "Archive" to { model.bulkMove(choice("", emptyList()), "archive", null) },
                "Move to folder" to {
                    chooseFolder(entry.id, null) { name, revision -> model.bulkMove(choice(revision, listOf(name)), null, name) }
                },
                enabled = state.ready,
            )
        }
        // Results of the bulk flag run, one line per message.
        state.bulkFlagResults.forEach { result ->
            addView(DesktopAppearance.text(this@MainActivity, "${result.action}: ${result.subject.ifEmpty { "(No subject)" }} · ${result.status}", muted = true))
        }
        buttons("Stop" to { model.stopBulkFlags() }, "Clear selection" to { model.clearSelection() })
    }

    /** The open IMAP message's attachments, each opening in another app. */
    private fun incomingFiles(screen: LinearLayout, reader: MessageReader, state: SetupState) = screen.apply {
        // Gmail messages list their files in gmailFiles; an empty list shows nothing.
        val files = reader.files?.takeIf { it.isNotEmpty() && JSONObject(reader.key).optString("provider") != "gmail" } ?: return@apply
        addView(DesktopAppearance.text(this@MainActivity, "Attachments (${files.size})", 17f, strong = true))
        if (reader.attachmentNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, reader.attachmentNotice))
        files.forEach { file ->
            val label = "Open ${file.name} · ${Formatter.formatShortFileSize(this@MainActivity, file.bytes)}${if (file.cached) " · Saved" else ""}"
            // Every open button is disabled while any IMAP attachment download runs.
            addView(DesktopAppearance.button(this@MainActivity, label, state.imapAttachmentDownloadKey == null) {
                model.openIncomingFile(file) { prepared -> openAttachment(reader, prepared) }
            })
        }
    }

    /** ACTION_VIEW of a prepared attachment of the open message, or a notice when no app opens its type. */
    private fun openAttachment(reader: MessageReader, prepared: AttachmentOpening.Prepared) {
        try {
            // Hands the prepared file to another app.
            startActivity(prepared.intent())
        } catch (_: ActivityNotFoundException) {
            // When no app handles the type, the prepared copy is discarded and a notice is set on
            // the reader.
            AttachmentOpening.discard(this, prepared)
            reader.attachmentNotice = "Install an app that can open this attachment type."
            render()
        }
    }

    /**
     * The Gmail file being saved, set just before the save picker launches and taken by its
     * result.
     */
    private var gmailSaveFile: GmailFile? = null
    private val gmailSaver = registerForActivityResult(SaveGmailContract()) { uri ->
        val file = gmailSaveFile ?: return@registerForActivityResult
        gmailSaveFile = null
        // A cancelled picker drops the file; a chosen place saves it there.
        if (uri != null) model.gmailAttachment(file, null, uri)
    }

    /** The open Gmail message's attachments, once listed: each opens in another app, is saved, or shows its invitation. */
    private fun gmailFiles(screen: LinearLayout, reader: MessageReader) = screen.apply {
        if (JSONObject(reader.key).optString("provider") != "gmail") return@apply
        val idle = !model.gmailAttachmentBusy
        // Only a complete inventory lists files; until then Show attachments asks for it, once the
        // Gmail action snapshot exists.
        val inventory = reader.gmailInventory?.takeIf { it.complete }
        if (inventory == null) {
            addView(DesktopAppearance.button(this@MainActivity, "Show attachments", idle && reader.gmailActions != null, fillWidth = false) {
                model.gmailAttachment(null, null)
            })
        } else {
            addView(DesktopAppearance.text(this@MainActivity, "Attachments (${inventory.files.size})", 17f, strong = true))
        }
        if (reader.attachmentNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, reader.attachmentNotice))
        inventory?.files?.forEach { file ->
            val size = Formatter.formatShortFileSize(this@MainActivity, file.bytes)
            addView(DesktopAppearance.text(this@MainActivity, "${file.name} · $size${if (file.cached) " · Saved" else ""}"))
            // View invitation is offered only for calendar attachments; every action is disabled
            // while a Gmail attachment is busy.
            val actions = listOfNotNull(
                "Open in another app" to { model.gmailAttachment(file, SavedAttachmentAction.OpenInAnotherApp) { openAttachment(reader, it) } },
                ("View invitation" to { model.gmailAttachment(file, SavedAttachmentAction.ViewInvitation) })
                    .takeIf { calendarAttachment(file.name, file.mediaType) },
                "Save as" to { gmailSaveFile = file; gmailSaver.launch(file.name) },
            )
            buttons(*actions.toTypedArray(), enabled = idle)
        }
    }

    private fun mailOptions() {
        // Each destination reloads its data before opening.
        val choices = listOf(
            "Mail tools" to WorkspaceDestination.TOOLS,
            "Outbox" to WorkspaceDestination.OUTBOX,
            "Sent from this device" to WorkspaceDestination.SAVED_SENT,
        )
        privateDialogBuilder()
            .setTitle("Mail options")
            .setItems((choices.map { it.first } + "Open .eml").toTypedArray()) { _, which ->
                if (which < choices.size) {
                    when (choices[which].second) {
                        WorkspaceDestination.OUTBOX -> model.refreshOutbox()
                        WorkspaceDestination.SAVED_SENT -> model.readSavedSent()
                        else -> {
                            model.readShelf()
                            model.refreshNotificationReplies()
                        }
                    }
                    navigation.open(choices[which].second)
                } else {
                    // The origin is recorded before launch; emlPicker takes and clears it in its
                    // result.
                    emlSession.pendingPickerOrigin = LocalEmlSession.MailOptionsOrigin(current?.mailAccountFilter, current?.reader?.key)
                    // The picker offers message/rfc822 documents.
                    emlPicker.launch(arrayOf("message/rfc822"))
                }
            }
            .show()
    }

    /**
     * Search field values keyed by hint, kept across renders.
     */
    private val searchForm = mutableMapOf<String, String>()
    /**
     * The Has attachment switch, kept across renders.
     */
    private var searchAttachments = false
    /**
     * Account chosen for server search; when unset or gone, the first account is used.
     */
    private var serverAccount: String? = null

    /**
     * Filters that were never typed become empty strings.
     */
    private fun searchFilters() = CachedSearchFilters.Values(
        searchForm["Sender"].orEmpty(), searchForm[SEARCH_AFTER].orEmpty(), searchForm[SEARCH_BEFORE].orEmpty(), searchAttachments,
    )
    /** Reads the chosen or viewed .eml file off the main thread, then shows it in an EmlReader. */
    private fun openEml(request: LocalEmlSession.Request) {
        // Recorded in the session first, so a recreation during the read still has it, and in
        // emlShown so render does not start a second read.
        emlSession.request = request
        emlShown = request
        lifecycleScope.launch {
            val opened = try {
                // The file is read on the IO dispatcher; the rest runs back on the main thread.
                withContext(Dispatchers.IO) { readPendingEml(this@MainActivity, request) }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // Any other failure clears the session request only if it is still this one, and
                // shows the problem, unavailable by default.
                if (emlSession.request === request) emlSession.request = null
                emlShown = null
                val problem = (failure as? EmlOpenException)?.problem ?: EmlOpenProblem.UNAVAILABLE
                privateDialogBuilder().setMessage(problem.message).setPositiveButton("Close", null).show()
                return@launch
            }
            // A newer request replaced this one during the read, so its result is dropped.
            if (emlSession.request !== request) return@launch
            // Clearing emlShown while the session keeps the request lets render's identity check
            // open it again.
            if (!canShowEml()) {
                // Shown by the next render once the app is unlocked.
                emlShown = null
                return@launch
            }
            EmlReader(this@MainActivity, lifecycleScope, opened, ::privateDialogBuilder, ::canShowEml) {
                // On close the session request is cleared unless the activity is only being
                // recreated, so the file reopens after a rotation.
                if (emlSession.request === request && !isChangingConfigurations) emlSession.request = null
                if (emlShown === request) emlShown = null
            }.show()
        }
    }

    private fun search(state: SetupState) = column("mail-search").apply {
        addView(heading("search-heading", "Search saved mail"))
        addView(LinearLayout(this@MainActivity).apply {
            tag = "search-input-row"
            orientation = LinearLayout.VERTICAL
            field(searchForm, "Search text")
            // Search runs with the typed text and the current filters.
            addView(DesktopAppearance.button(this@MainActivity, "Search", state.ready, primary = true) {
                model.search(searchForm["Search text"].orEmpty(), searchFilters())
            })
        })
        addView(LinearLayout(this@MainActivity).apply {
            tag = "search-filters"
            orientation = LinearLayout.VERTICAL
            listOf("Sender", SEARCH_AFTER, SEARCH_BEFORE).forEach { field(searchForm, it) }
            switchRow("Has attachment", searchAttachments) { searchAttachments = it }
        })
        addView(DesktopAppearance.text(this@MainActivity, state.searchNotice ?: "Search looks through mail saved on this device.", muted = true))
        // Restart indexing shows only after indexing stopped, and needs an open session.
        if (state.searchNotice == INDEX_STOPPED) {
            addView(DesktopAppearance.button(this@MainActivity, "Restart indexing") {
                model.reminderSession()?.let { searchIndex.wake(it, retry = true) }
            }.apply { tag = "restart-local-search" })
        }
        // Results show only for a non-empty query.
        if (state.query.isNotEmpty()) {
            addView(DesktopAppearance.text(this@MainActivity, "Saved mail matching ${state.query}", 17f, strong = true))
            if (state.mailNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, state.mailNotice, muted = true))
            addView(resultList("search-results", state, state.mailRows, state.nextMail) { model.refreshInbox(older = true) })
        }
        serverSearch(this, state)
    }

    /** Rows of messages that open in the reader, with an Older button when there are more. */
    private fun resultList(tag: String, state: SetupState, rows: List<MailRow>, older: Boolean, more: () -> Unit) =
        DownloadedInboxList(this).apply {
            // The tag lets attachSearchFocus find this list again.
            this.tag = tag
            // Rows are added with their keys so focus can find a row again; opening goes to Mail
            // before the message opens.
            rows.forEach { row ->
                add(DesktopAppearance.message(
                    this@MainActivity, row.subject, row.from,
                    state.workspace.accounts.firstOrNull { it.id == row.account }?.config?.email ?: row.account,
                    row.unread, selected = false, selecting = false, enabled = state.ready,
                    open = { navigation.open(WorkspaceDestination.MAIL); model.openMessage(row.key) }, toggle = {},
                    account = row.account, dateMillis = row.dateMillis,
                ), row.key)
            }
            if (older) add(DesktopAppearance.button(this@MainActivity, "Older results", state.ready) { more() })
        }

    /** Searching the inbox of an IMAP account on its server, with a read filter and older pages. */
    private fun serverSearch(screen: LinearLayout, state: SetupState) = screen.apply {
        val accounts = state.workspace.accounts
        // No accounts, no server search.
        if (accounts.isEmpty()) return@apply
        addView(DesktopAppearance.text(this@MainActivity, "Search on the server", 17f, strong = true))
        // The chosen server account, or the first when none or a removed one was chosen.
        val account = accounts.firstOrNull { it.id == serverAccount } ?: accounts.first()
        if (accounts.size > 1) {
            choice("Server mailbox", accounts.map { it.config.email }, accounts.indexOf(account)) { serverAccount = accounts[it].id; render() }
        }
        val results = state.providerResults
        // Gmail accounts search through Gmail, others on their IMAP server, with the same text and
        // filters.
        fun run(read: String, older: Boolean = false) = if (account.config.connection is Connection.Gmail) {
            model.searchGmail(account.id, searchForm["Search text"].orEmpty(), searchFilters(), read, older)
        } else {
            model.searchServer(account.id, searchForm["Search text"].orEmpty(), searchFilters(), read, older)
        }
        // Search on server reuses the read filter of the last results, or all on the first search.
        addView(DesktopAppearance.button(this@MainActivity, "Search on server", state.ready) { run(results?.read ?: "all") })
        if (results == null) return@apply
        addView(DesktopAppearance.text(this@MainActivity, results.notice, muted = true))
        addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf("all" to "All", "unread" to "Unread", "read" to "Read").forEach { (value, label) ->
                addView(InboxChrome.filter(DesktopAppearance.button(this@MainActivity, label, state.ready, fillWidth = false) {
                    run(value)
                }, results.read == value))
            }
        })
        // Older pages keep the current read filter.
        addView(resultList("server-results", state, results.rows, results.next != null) { run(results.read, older = true) })
    }

    /** Gives focus back to the result that had it, unless a newer render ran or focus moved meanwhile. */
    private fun attachSearchFocus(root: LinearLayout, key: String?) {
        // Each call advances the generation, so a focus task posted by an earlier render sees a
        // mismatch and does nothing.
        searchViewGeneration += 1
        val list = root.findViewWithTag<DownloadedInboxList>("search-results") ?: return
        // The task captures the view focused now, right after setContentView.
        list.post(AttachedMessageFocus(list, this, searchViewGeneration, root, root.findFocus(), list, key))
    }

    /** The saved mail index runs while Search is open, with a notice until it settles. */
    private fun indexSearch(open: Boolean) {
        // Waking needs an open session; without one nothing changes and a later render tries
        // again.
        if (open && !indexAwake) {
            val session = model.reminderSession() ?: return
            indexAwake = true
            // The indexing notice is posted so the state change does not happen during this
            // render.
            Handler(mainLooper).post { model.searchIndexing(INDEXING) }
            searchIndex.wake(session)
        } else if (!open && indexAwake) {
            indexAwake = false
            searchIndex.pause()
        }
    }

    private fun tools(state: SetupState) = column("mail-tools").apply {
        // Tools, Outbox and Saved sent all lead back to the inbox.
        addView(backTo("mail-tools-back", "Back to inbox") { navigation.open(WorkspaceDestination.MAIL) })
        addView(heading("mail-tools-heading", "Mail tools"))
        addView(DesktopAppearance.text(this@MainActivity, "${state.workspace.accounts.size} mailboxes on this device.", muted = true))
        draftShelf(this, state)
        stopDelivery(this, state)
        if (state.notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, state.notice))
        folderTools(this, state)
        gmailTools(this, state)
        changeHistory(this, state)
        templateList(this, state)
        notificationReplies(this, state)
    }

    /**
     * Template editor values keyed by hint.
     */
    private val templateForm = mutableMapOf<String, String>()
    /**
     * Template opened for editing; null means Save makes a new template.
     */
    private var editingTemplate: TemplateRow? = null

    /** Message templates: the list, and an editor for a new template or the one opened. */
    private fun templateList(screen: LinearLayout, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Templates", 17f, strong = true))
        if (state.workspace.accounts.size > 1) {
            val accounts = state.workspace.accounts
            // An unknown template account shows the first mailbox; picking a mailbox resets the
            // editor and loads its templates.
            choice("Mailbox", accounts.map { it.config.email }, accounts.indexOfFirst { it.id == state.templateAccount }.coerceAtLeast(0)) {
                editingTemplate = null
                templateForm.clear()
                model.readTemplates(accounts[it].id)
            }
        }
        val rows = state.templateRows
        // Templates are loaded only when asked for.
        if (rows == null) {
            addView(DesktopAppearance.button(this@MainActivity, "Show templates", state.ready) { model.readTemplates() })
            return@apply
        }
        if (state.notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, state.notice, muted = true))
        rows.forEach { row ->
            addView(DesktopAppearance.button(this@MainActivity, row.name) {
                // Opening fills the editor from the template's JSON; missing keys become empty.
                model.openTemplate(row) { template ->
                    editingTemplate = row
                    templateForm["Template name"] = template.optString("name")
                    templateForm["Template subject"] = template.optString("subject")
                    templateForm["Template text"] = template.optString("body")
                    render()
                }
            })
        }
        val editing = editingTemplate
        addView(DesktopAppearance.text(this@MainActivity, if (editing == null) "New template" else "Edit ${editing.name}", strong = true))
        listOf("Template name", "Template subject", "Template text").forEach { field(templateForm, it) }
        addView(DesktopAppearance.text(this@MainActivity, "Write {{field}} where a value goes in when the template is used.", 13f, muted = true))
        addView(DesktopAppearance.button(this@MainActivity, "Save template", state.ready, primary = true) {
            // The editor clears in the callback passed to saveTemplate, not at the tap.
            model.saveTemplate(editing, templateForm["Template name"].orEmpty(), templateForm["Template subject"].orEmpty(), templateForm["Template text"].orEmpty()) {
                editingTemplate = null
                templateForm.clear()
            }
        })
        if (editing != null) {
            addView(DesktopAppearance.button(this@MainActivity, "Remove template", state.ready) {
                // Remove clears the editor at once, without waiting for the model.
                model.removeTemplate(editing)
                editingTemplate = null
                templateForm.clear()
            })
        }
    }

    /** Replies saved from notifications, with their outbox status: Send, Retry, Check status, or Edit an unsent edit. */
    private fun notificationReplies(screen: LinearLayout, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Saved notification replies", 17f, strong = true).apply {
            tag = "notification-replies"
        })
        if (state.notificationReplyNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, state.notificationReplyNotice))
        // Reply sign-in progress shows above the list.
        replySignIn()
        if (state.notificationReplies.isEmpty()) {
            addView(DesktopAppearance.text(this@MainActivity, "No replies were saved from notifications.", muted = true))
        }
        state.notificationReplies.forEach { view ->
            val ticket = view.ticket
            val row = view.row
            // A matched outbox row's status wins over the ticket stage.
            val status = when {
                row != null -> outboxStatus(row.status)
                ticket.stage == "issued" -> "Unsent edit · saving an edit never sends it"
                ticket.stage == "captured" -> "Saved on this device · not sent"
                ticket.stage == "context" -> "Reply context unavailable · the original message must be restored"
                ticket.stage == "handoff" -> "Handed to the outbox · check its status"
                else -> "Queued for the outbox"
            }
            val mailbox = state.workspace.accounts.firstOrNull { it.id == view.account }?.config?.email ?: view.account
            addView(DesktopAppearance.text(this@MainActivity, ticket.text ?: "(unsent edit)", strong = true))
            addView(DesktopAppearance.text(
                this@MainActivity,
                listOfNotNull(mailbox, status, "needs attention".takeIf { view.needsAttention }).joinToString(" · "),
                13f,
                muted = true,
            ))
            // At most one action per reply: edit an unsent edit, check a handed-off reply, or send
            // or retry when actionable or its context is missing.
            when {
                ticket.hasDraft && ticket.stage == "issued" -> addView(DesktopAppearance.button(this@MainActivity, "Edit unsent reply", fillWidth = false) {
                    startActivity(NotificationReplyInput.editIntent(this@MainActivity, ticket.id))
                })
                ticket.stage == "handoff" -> addView(DesktopAppearance.button(this@MainActivity, "Check reply status", state.ready, fillWidth = false) {
                    model.recoverNotificationReply(ticket, ::replyCurrent)
                })
                view.actionable || ticket.stage == "context" -> addView(DesktopAppearance.button(
                    this@MainActivity, if (ticket.stage == "captured") "Send reply" else "Retry reply", state.ready, fillWidth = false,
                ) { model.sendNotificationReply(ticket, ::replyCurrent) { entry -> restoreReplyContext(entry, ticket) } })
            }
        }
    }

    /** Restores a Gmail reply's original message through Google sign-in, then sends the reply again. */
    private fun restoreReplyContext(entry: LocalAccount, ticket: NotificationReplyStore.Ticket) {
        replyContextFlow.value.begin(entry, ticket.id, ticket.key, ::replyCurrent)
    }

    /** Google sign-in for a saved reply's original message: its progress, and the consent screen to continue in. */
    private fun LinearLayout.replySignIn() {
        // Shows nothing without a reply sign-in.
        val view = replySignIn ?: return
        addView(DesktopAppearance.text(this@MainActivity, view.message).apply { tag = "reply-context-status" })
        if (view.phase == GoogleMailAuthorizationStatus.CONSENT) {
            addView(DesktopAppearance.button(this@MainActivity, "Continue with Google", fillWidth = false) {
                // When claim gives nothing back, the tap does nothing.
                val consent = replyContextFlow.value.claim(view) ?: return@button
                replyConsentOpen = true
                startIntentSenderForResult(consent.intentSender, REPLY_CONTEXT_CONSENT, null, 0, 0, 0)
            })
        }
    }

    /** Saved drafts: the drafts kept aside for one mailbox, each opened to continue. */
    private fun draftShelf(screen: LinearLayout, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Saved drafts", 17f, strong = true))
        val shelf = state.draftShelf
        if (state.workspace.accounts.size > 1) {
            val accounts = state.workspace.accounts
            // A missing or unknown shelf account shows the first mailbox.
            choice("Mailbox", accounts.map { it.config.email }, accounts.indexOfFirst { it.id == shelf?.account }.coerceAtLeast(0)) {
                model.readShelf(accounts[it].id)
            }
        }
        // Saved drafts are loaded only when asked for.
        if (shelf == null) {
            addView(DesktopAppearance.button(this@MainActivity, "Show saved drafts", state.ready) { model.readShelf() })
            return@apply
        }
        if (shelf.rows.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "No drafts are kept aside.", muted = true))
        shelf.rows.forEach { row ->
            val files = if (row.attachments == 0) "" else " · ${row.attachments} attachment" + if (row.attachments == 1) "" else "s"
            addView(DesktopAppearance.button(this@MainActivity, "${row.subject.ifEmpty { "(No subject)" }} · ${row.recipients.ifEmpty { "No recipients" }}$files") {
                // Restoring a draft opens it in Mail.
                model.restoreShelved(row)
                navigation.open(WorkspaceDestination.MAIL)
            })
        }
    }

    /** A saved message row of a Tools list; opening it shows it in Mail. */
    private fun savedRow(state: SetupState, row: MailRow) = DesktopAppearance.message(
        this,
        subject = row.subject,
        sender = row.from,
        mailbox = state.workspace.accounts.firstOrNull { it.id == row.account }?.config?.email ?: row.account,
        unread = row.unread,
        selected = false,
        selecting = false,
        enabled = state.ready,
        open = {
            model.openMessage(row.key)
            navigation.open(WorkspaceDestination.MAIL)
        },
        toggle = {},
        account = row.account,
        dateMillis = row.dateMillis,
    )

    /** A folder of an IMAP mailbox: its saved rows, a folder picker and a check on the server. */
    private fun folderTools(screen: LinearLayout, state: SetupState) = screen.apply {
        // The Folders tool is for IMAP accounts only.
        val imap = state.workspace.accounts.filter { it.config.connection is Connection.Imap }
        if (imap.isEmpty()) return@apply
        addView(DesktopAppearance.text(this@MainActivity, "Folders", 17f, strong = true))
        val browser = state.folderBrowser
        // Accounts other than the one being browsed get a Browse button, starting at INBOX.
        imap.filter { it.id != browser?.account }.forEach { entry ->
            addView(DesktopAppearance.button(this@MainActivity, "Browse folders of ${entry.config.email}", state.ready) {
                model.browseFolder(entry.id, "INBOX")
            })
        }
        val folder = browser?.folder ?: return@apply
        val email = state.workspace.accounts.firstOrNull { it.id == browser.account }?.config?.email ?: browser.account
        if (browser.status?.state != "synced") addView(DesktopAppearance.text(this@MainActivity, FOLDER_SIGN_IN_NOTICE, muted = true))
        // The first folder shows when the current one is not among the choices.
        choice("Folder of $email", browser.choices, browser.choices.indexOf(folder).coerceAtLeast(0)) {
            model.browseFolder(browser.account, browser.choices[it])
        }
        // Checking refreshes the folder from the server.
        addView(DesktopAppearance.button(this@MainActivity, "Check $folder on the server", state.ready) {
            model.browseFolder(browser.account, folder, refresh = true)
        })
        if (browser.rows.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "No saved messages in $folder.", muted = true))
        browser.rows.forEach { addView(savedRow(state, it)) }
    }

    /** Gmail mailboxes: download in batches, and browse saved mail by label. */
    private fun gmailTools(screen: LinearLayout, state: SetupState) = screen.apply {
        // The Gmail tool is for Gmail accounts only.
        val gmail = state.workspace.accounts.filter { it.config.connection is Connection.Gmail }
        if (gmail.isEmpty()) return@apply
        addView(DesktopAppearance.text(this@MainActivity, "Gmail", 17f, strong = true))
        gmail.forEach { entry ->
            addView(DesktopAppearance.button(this@MainActivity, "Download mail of ${entry.config.email}", state.ready && !model.gmailDownloading) {
                model.downloadGmail(entry.id)
            })
            addView(DesktopAppearance.button(this@MainActivity, "Browse labels of ${entry.config.email}", state.ready) {
                model.browseLabel(entry.id, null)
            })
        }
        stopGmailDownload(this)
        val browser = state.gmailLabelBrowser ?: return@apply
        choice("Label of ${browser.entry.config.email}", browser.choices.map { it.name }, browser.choices.indexOf(browser.selected)) {
            model.browseLabel(browser.entry.id, browser.choices[it].id, read = browser.read, category = browser.category)
        }
        // A non-positive updated time means the labels were never refreshed.
        addView(DesktopAppearance.text(
            this@MainActivity,
            if (browser.updated > 0) "Labels refreshed ${MailDateTime.label(this@MainActivity, browser.updated)}" else "Labels not refreshed yet",
            muted = true,
        ))
        addView(DesktopAppearance.button(this@MainActivity, "Refresh labels", state.ready) {
            // Refresh keeps the current label and filters.
            model.browseLabel(browser.entry.id, browser.selected.id, refresh = true, read = browser.read, category = browser.category)
        })
        labelFilters(this, state, browser)
        if (browser.rows.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "No saved messages with this label.", muted = true))
        browser.rows.forEach { addView(savedRow(state, it)) }
        if (browser.next != null) addView(DesktopAppearance.button(this@MainActivity, "Older messages with this label", state.ready) {
            model.browseLabel(browser.entry.id, browser.selected.id, read = browser.read, category = browser.category, older = true)
        })
    }

    /** Read/Unread and Priority/Other pills of a Gmail label's saved mail; tapping the one that is on turns it off. */
    private fun labelFilters(screen: LinearLayout, state: SetupState, browser: GmailLabelBrowser) = screen.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // Read and category pills share one row but set different filters; each call passes the
        // other filter unchanged.
        listOf("unread" to "Unread", "read" to "Read", "priority" to "Priority", "other" to "Other").forEach { (value, label) ->
            val reading = value == "unread" || value == "read"
            val on = value == if (reading) browser.read else browser.category
            addView(InboxChrome.filter(DesktopAppearance.button(this@MainActivity, label, state.ready, fillWidth = false) {
                // Tapping the pill that is on sets its filter back to all.
                val picked = if (on) "all" else value
                model.browseLabel(browser.entry.id, browser.selected.id, read = if (reading) picked else browser.read, category = if (reading) browser.category else picked)
            }, on))
        }
    })

    /** Move and flag history of the IMAP accounts and Gmail action history: all or pending only, with older pages. */
    private fun changeHistory(screen: LinearLayout, state: SetupState) = screen.apply {
        // One button per Gmail account opens its full action history.
        state.workspace.accounts.filter { it.config.connection is Connection.Gmail }.forEach { entry ->
            buttons("Gmail actions: ${entry.config.email}" to { model.loadGmailHistory(entry.id, pendingOnly = false) })
        }
        state.gmailActionHistory?.let { history ->
            addView(DesktopAppearance.text(this@MainActivity, "Gmail actions", 17f, strong = true))
            // Pending only reloads the history for the same account.
            switchRow("Pending only", history.pendingOnly) { model.loadGmailHistory(history.entry.id, it) }
            if (history.rows.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "No changes yet.", muted = true))
            history.rows.forEach { row ->
                addView(DesktopAppearance.text(this@MainActivity, "${gmailActionLabel(row)} · ${row.getString("subject").ifEmpty { "(No subject)" }} · ${row.getString("state")}"))
            }
            if (history.next != null) buttons("Older actions" to { model.loadGmailHistory(history.entry.id, history.pendingOnly, older = true) })
        }
        state.workspace.accounts.filter { it.config.connection is Connection.Imap }.forEach { entry ->
            buttons(
                "Move history: ${entry.config.email}" to { model.loadHistory(entry.id, flags = false, pendingOnly = false) },
                "Flag history: ${entry.config.email}" to { model.loadHistory(entry.id, flags = true, pendingOnly = false) },
            )
        }
        // Move and flag histories are drawn the same way; the flags boolean picks which history's
        // account and pending flag apply.
        listOf(state.moveHistory?.let { Triple(false, it.rows, it.next) }, state.flagHistory?.let { Triple(true, it.rows, it.next) })
            .filterNotNull().forEach { (flags, rows, next) ->
                val account = (if (flags) state.flagHistory!!.account else state.moveHistory!!.account)
                val pendingOnly = if (flags) state.flagHistory!!.pendingOnly else state.moveHistory!!.pendingOnly
                addView(DesktopAppearance.text(this@MainActivity, if (flags) "Flag history" else "Move history", 17f, strong = true))
                switchRow("Pending only", pendingOnly) { model.loadHistory(account, flags, it) }
                if (rows.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "No changes yet.", muted = true))
                rows.forEach { row ->
                    val change = if (flags) flagLabel(row) else "${row.getString("source")} → ${row.getString("destination")}"
                    addView(DesktopAppearance.text(this@MainActivity, "${row.getString("subject").ifEmpty { "(No subject)" }} · $change · ${row.getString("state")}"))
                }
                // Older changes keep the current pending choice.
                if (next != null) buttons("Older changes" to { model.loadHistory(account, flags, pendingOnly, older = true) })
            }
    }

    private fun outbox(state: SetupState) = column("mail-outbox").apply {
        addView(backTo("mail-outbox-back", "Back to inbox") { navigation.open(WorkspaceDestination.MAIL) })
        addView(heading("mail-outbox-heading", "Outbox"))
        if (state.notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, state.notice))
        // The last background send summary, when one has run.
        backgroundSendStatus()?.let { addView(DesktopAppearance.text(this@MainActivity, it, 13f, muted = true)) }
        addView(DesktopAppearance.button(this@MainActivity, "Refresh", state.ready, fillWidth = false) { model.refreshOutbox() })
        if (state.outbox.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "Nothing is waiting to be sent.", muted = true))
        state.outbox.forEach { row ->
            val filing = row.filing
            // A sent row with filing information shows the filing label instead of the status
            // text.
            val status = if (row.status == "sent" && filing != null) filing.acceptedLabel() else outboxStatus(row.status)
            addView(DesktopAppearance.text(this@MainActivity, "${row.subject.ifEmpty { "(No subject)" }} · ${row.recipient}", strong = true))
            addView(DesktopAppearance.text(this@MainActivity, status, 13f, muted = true))
            // Every row action waits while a sent copy is being filed.
            val enabled = state.ready && !state.filingSentCopy
            // At most one of Cancel, Restore or Return shows, by status.
            when {
                row.status == "queued" -> addView(DesktopAppearance.button(this@MainActivity, "Cancel", enabled) { model.changeOutbox(row, "cancel") })
                row.status == "cancelled" -> addView(DesktopAppearance.button(this@MainActivity, "Restore cancelled", enabled) { model.changeOutbox(row, "restore") })
                row.canReturn -> addView(DesktopAppearance.button(this@MainActivity, "Return failed message to draft", enabled) {
                    model.changeOutbox(row, "return")
                    navigation.open(WorkspaceDestination.MAIL)
                })
            }
            if (filing != null && filing.canFile) addView(DesktopAppearance.button(this@MainActivity, "File sent copy", enabled) { model.fileSentCopy(row, recheck = false) })
            if (filing != null && filing.canRecheck) addView(DesktopAppearance.button(this@MainActivity, "Recheck", enabled) { model.fileSentCopy(row, recheck = true) })
        }
    }

    /**
     * Unknown statuses are shown as they are.
     */
    private fun outboxStatus(status: String) = when (status) {
        "queued" -> "Queued · Cancel is available until delivery starts."
        "submitting" -> "Sending · wait for the result; do not resend."
        "failed" -> "Failed · return it to a draft to try again."
        "uncertain" -> "Delivery is uncertain. Check the Sent folder; it will not be retried automatically."
        "cancelled" -> "Cancelled · nothing will be sent."
        else -> status
    }

    /** The last background send (BackgroundOutboxDelivery.record), if one ran. */
    private fun backgroundSendStatus(): String? {
        // A missing checked key means no background send has run yet.
        val prefs = getSharedPreferences("background-outbox-status-v1", MODE_PRIVATE)
        if (!prefs.contains("checked")) return null
        val checked = java.text.DateFormat.getDateTimeInstance().format(java.util.Date(prefs.getLong("checked", 0)))
        // Sent 2, attention 0, pending 1 with waiting set reads: 2 sent, 0 need attention, 1
        // waiting; it runs again later.
        return "Last background send $checked: ${prefs.getInt("sent", 0)} sent, ${prefs.getInt("attention", 0)} need attention, " +
            "${prefs.getInt("pending", 0)} waiting" + if (prefs.getBoolean("waiting", false)) "; it runs again later." else "."
    }

    private fun savedSent(state: SetupState) = column("mail-saved-sent").apply {
        addView(backTo("mail-saved-sent-back", "Back to inbox") { navigation.open(WorkspaceDestination.MAIL) })
        addView(heading("mail-saved-sent-heading", "Sent from this device"))
        val history = state.savedSentHistory
        // The hint shows until a mailbox's history is loaded.
        addView(DesktopAppearance.text(this@MainActivity, if (history == null) "Choose a mailbox to see what was sent from this device." else "", muted = true))
        val accounts = state.workspace.accounts
        if (accounts.isNotEmpty()) {
            choice("Mailbox", accounts.map { it.config.email }, accounts.indexOfFirst { it.id == history?.account }.coerceAtLeast(0)) {
                // refocus is set before the model call, so the busy renders that follow keep
                // returning focus to this choice.
                refocus = "mail-saved-sent-setup" to { target -> RestoreSavedSentSetupFocus(target, this@MainActivity) }
                model.readSavedSent(accounts[it].id)
            }.tag = "mail-saved-sent-setup"
        }
        if (history == null) return@apply
        if (history.rows.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "Nothing was sent from this device yet.", muted = true))
        history.rows.forEach { row ->
            addView(DesktopAppearance.button(this@MainActivity, "${row.subject.ifEmpty { "(No subject)" }} · ${row.recipient}") {
                model.openSavedSent(row) { message -> showSavedSent(message) }
            })
        }
        // Older sent messages continue from the token of the last page.
        history.next?.let { next ->
            addView(DesktopAppearance.button(this@MainActivity, "Older sent messages", state.ready) { model.readSavedSent(history.account, next) })
        }
    }

    private fun showSavedSent(message: SavedSentMessage) {
        val content = message.content
        // Subject as title, then To, Cc when present, a blank line and the body.
        privateDialogBuilder()
            .setTitle(content.optString("subject").ifEmpty { "(No subject)" })
            .setMessage(listOfNotNull(
                "To: ${content.optString("to")}",
                content.optString("cc").takeIf { it.isNotEmpty() }?.let { "Cc: $it" },
                "",
                content.optString("body"),
            ).joinToString("\n"))
            .setPositiveButton("Close", null)
            .show()
    }

    private fun calendar(state: SetupState) = column("calendar-agenda").apply {
        addView(heading("calendar-agenda-heading", "Calendar"))
        state.calendarRecovery.notice().takeIf { it.isNotEmpty() }?.let {
            addView(DesktopAppearance.text(this@MainActivity, it))
        }
        // The connect hint shows only without an agenda.
        addView(DesktopAppearance.text(this@MainActivity, if (state.agenda == null) "Connect a calendar under Settings → Accounts & calendars." else "", muted = true))
        state.agenda?.let { agenda(this, state, it) }
        // Google Calendar is built only while the state is ready, which also creates its flow.
        if (state.ready) googleCalendar(this)
    }

    /**
     * New event form values keyed by hint.
     */
    private val eventForm = mutableMapOf<String, String>()

    /** The shown CalDAV calendar: its choice, day or week, the saved events by day, a new event and reminders. */
    private fun agenda(screen: LinearLayout, state: SetupState, agenda: CalendarAgenda) = screen.apply {
        // Each account row's calendars are flattened into row and choice pairs, so the chosen
        // index leads back to its connection.
        val calendars = state.calendarAccounts?.rows.orEmpty().flatMap { row -> row.choices.map { row to it } }
        choice("Calendar", calendars.map { "${it.second.title} (${it.first.label})" }, calendars.indexOfFirst { it.second.reference == agenda.reference }.coerceAtLeast(0)) {
            model.showCalendar(calendars[it].first.connection, calendars[it].second)
        }
        addView(DesktopAppearance.text(this@MainActivity, "${agenda.start} · ${if (agenda.days == 1) "Day" else "Week"} · ${agenda.zone}", strong = true))
        addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Previous and Next move by the view's length: 1 day in day view, 7 in week view.
            val step = agenda.days.toLong()
            listOf(
                "Previous" to { model.moveAgenda(agenda.start.minusDays(step), agenda.days) },
                "Today" to { model.moveAgenda(calendarToday(agenda.zone), agenda.days) },
                "Next" to { model.moveAgenda(agenda.start.plusDays(step), agenda.days) },
                (if (agenda.days == 1) "Week view" else "Day view") to { model.moveAgenda(agenda.start, if (agenda.days == 1) 7 else 1) },
            ).forEach { (label, action) -> addView(DesktopAppearance.button(this@MainActivity, label, fillWidth = false, action = action)) }
        })
        addView(DesktopAppearance.button(this@MainActivity, "Sync now") { model.syncCalendar() })
        if (agenda.notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, agenda.notice))
        (0 until agenda.days).map { agenda.start.plusDays(it.toLong()) }.forEach { day ->
            val events = agenda.events.filter { calendarEventOccursOn(it, day, agenda.zone) }
            // Days without events are skipped.
            if (events.isEmpty()) return@forEach
            addView(DesktopAppearance.text(this@MainActivity, day.toString(), 13f, muted = true))
            events.forEach { event ->
                val data = event.getJSONObject("data")
                addView(DesktopAppearance.button(this@MainActivity, "${data.optString("title").ifBlank { "(No title)" }} · ${calendarEventTime(this@MainActivity, event, agenda.zone)}") {
                    // Tapping an event offers a reminder for it.
                    privateDialogBuilder()
                        .setTitle(data.optString("title"))
                        .setItems(arrayOf("Set a reminder")) { _, _ -> model.previewReminder(event) }
                        .show()
                })
                // Non-blank location and description each get a line that CalendarEventLinks fills
                // with the text.
                listOf("location", "description").mapNotNull { data.optString(it).takeIf(String::isNotBlank) }.forEach { detail ->
                    addView(DesktopAppearance.text(this@MainActivity, "", 13f, muted = true).also { view ->
                        CalendarEventLinks.bind(view, detail) { url -> MessageLinks.intent(url)?.let(::startActivity) }
                    })
                }
            }
        }
        if (agenda.next != null) addView(DesktopAppearance.button(this@MainActivity, "Older events") { model.loadAgenda(older = true) })
        // Held events are approved but not yet on the server; each offers another try.
        agenda.held.forEach { held ->
            val title = held.getJSONObject("fields").getString("title")
            addView(DesktopAppearance.text(this@MainActivity, "“$title” is approved and held: it is not on the server yet."))
            addView(DesktopAppearance.button(this@MainActivity, "Try “$title” again") { model.retryHeldEvent(held) })
        }
        state.calendarReminders?.let { reminders(this, it) }
        val review = state.calendarReview
        // While a new event is under review, the form is replaced by the review and its buttons.
        if (review != null) {
            val fields = review.review.getJSONObject("fields")
            // Times of the reviewed event show in the agenda's zone.
            val zone = java.time.ZoneId.of(agenda.zone)
            addView(DesktopAppearance.text(this@MainActivity, "Review the new event", 17f, strong = true))
            addView(DesktopAppearance.text(this@MainActivity, "${fields.getString("title")} in ${review.review.getString("calendar_title")}"))
            addView(DesktopAppearance.text(this@MainActivity, listOf("start_ms", "end_ms").joinToString(" – ") {
                DeviceDateTime.instant(this@MainActivity, java.time.Instant.ofEpochMilli(review.review.getLong(it)), zone)
            }))
            addView(DesktopAppearance.button(this@MainActivity, "Approve and send", primary = true) { model.approveCalendarEvent() })
            addView(DesktopAppearance.button(this@MainActivity, "Discard") { model.discardCalendarReview() })
            return@apply
        }
        addView(DesktopAppearance.text(this@MainActivity, "New event", 17f, strong = true))
        listOf("Event title", "Date (YYYY-MM-DD)", "Starts (HH:MM)", "Ends (HH:MM)", "Location").forEach { field(eventForm, it) }
        addView(DesktopAppearance.button(this@MainActivity, "Review event") {
            val date = eventForm["Date (YYYY-MM-DD)"].orEmpty().trim()
            // Date and times are joined with a T between them, the ISO local date-time form; the
            // form clears in the model's callback.
            model.reviewCalendarEvent(
                org.json.JSONObject()
                    .put("title", eventForm["Event title"].orEmpty().trim())
                    .put("start", "${date}T${eventForm["Starts (HH:MM)"].orEmpty().trim()}")
                    .put("end", "${date}T${eventForm["Ends (HH:MM)"].orEmpty().trim()}")
                    .put("location", eventForm["Location"].orEmpty().trim()),
            ) { eventForm.clear() }
        })
    }

    /** The reminder preview for one event, and the reminders saved on this device. */
    private fun reminders(screen: LinearLayout, view: CalendarRemindersView) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Reminders", 17f, strong = true))
        addView(DesktopAppearance.text(this@MainActivity, view.notice, muted = true))
        view.review?.let { review ->
            val leads = review.timing.getJSONArray("leads").let { list -> List(list.length()) { list.getInt(it) } }
            addView(DesktopAppearance.text(this@MainActivity, "Remind me of ${review.title}"))
            // An empty lead list means the event is too close to remind about.
            if (leads.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "This event starts too soon for a reminder.", muted = true))
            // Minutes to labels: 0 gives At the start, 120 gives 2 h before, 45 gives 45 min
            // before.
            val labels = leads.map { if (it == 0) "At the start" else if (it % 60 == 0) "${it / 60} h before" else "$it min before" }
            // The list starts with Choose a time, so index i maps to leads[i-1]; a selected lead
            // not in the list shows index 0.
            if (leads.isNotEmpty()) choice("Remind", listOf("Choose a time") + labels, leads.indexOf(review.selectedLead) + 1) {
                review.selectedLead = leads.getOrNull(it - 1)
                render()
            }
            switchRow("Show the event title in the notification", review.showTitle) { review.showTitle = it }
            // Save stays disabled until a lead is chosen.
            addView(DesktopAppearance.button(this@MainActivity, "Save reminder", review.selectedLead != null, primary = true) { model.changeReminder() })
        }
        (0 until view.rows.length()).map { view.rows.getJSONObject(it) }.forEach { row ->
            val due = DeviceDateTime.instant(this@MainActivity, java.time.Instant.ofEpochMilli(row.getLong("due_at")), java.time.ZoneId.systemDefault())
            addView(DesktopAppearance.text(this@MainActivity, "${row.getString("title")} · $due · ${row.getString("state")}"))
            addView(DesktopAppearance.button(this@MainActivity, "Remove reminder for ${row.getString("title")}") { model.changeReminder(dismiss = row.getString("request")) })
        }
        addView(DesktopAppearance.button(this@MainActivity, "Close reminders") { model.closeReminders() })
    }

    /** Google Calendar in the Calendar destination: sign-in, saved calendars and the saved agenda. */
    private fun googleCalendar(screen: LinearLayout) = screen.apply {
        // Reading value here creates the calendar flow; its saved connections are read once.
        val flow = googleCalendarFlow.value
        googleSnapshot(flow)
        val panel = flow.state
        addView(DesktopAppearance.text(this@MainActivity, "Google Calendar", 17f, strong = true))
        addView(DesktopAppearance.text(this@MainActivity, panel.notice, muted = true).apply { tag = "google-calendar-notice" })
        val agenda = panel.agenda
        // Without an open agenda, every connected account's calendars are listed to open at the
        // position last browsed, plus a refresh per account.
        if (agenda == null) {
            panel.accounts.filter { !it.pending }.forEach { account ->
                account.choices.forEach { calendar ->
                    addView(DesktopAppearance.button(this@MainActivity, "Open ${calendar.title} (${account.entry.config.email})", !panel.busy) {
                        flow.open(account, calendar, googleHistory.position(googleKey(account, calendar.reference)))
                    })
                }
                addView(DesktopAppearance.button(this@MainActivity, "Refresh calendars of ${account.entry.config.email}", !panel.busy) { flow.refresh(account) })
            }
            return@apply
        }
        addView(DesktopAppearance.text(this@MainActivity, "${agenda.calendar.title} · ${agenda.start} · ${if (agenda.days == 1) "Day" else "Week"} · ${agenda.zone}", strong = true))
        addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            val step = agenda.days.toLong()
            listOf(
                "Earlier" to { agenda.start.minusDays(step) to agenda.days },
                "Later" to { agenda.start.plusDays(step) to agenda.days },
                (if (agenda.days == 1) "Week" else "Day") to { agenda.start to if (agenda.days == 1) 7 else 1 },
            ).forEach { (label, move) ->
                addView(DesktopAppearance.button(this@MainActivity, label, !panel.busy, fillWidth = false) {
                    // Each move is remembered per account, generation and calendar, so reopening
                    // that calendar returns to it.
                    val (start, days) = move()
                    googleHistory.remember(googleKey(agenda.account, agenda.calendar.reference), CalendarBrowseHistory.Position(start, days, agenda.zone))
                    flow.loadAgenda(agenda, start, days)
                })
            }
        })
        addView(DesktopAppearance.button(this@MainActivity, "Update from Google", !panel.busy) { flow.update(agenda) })
        addView(DesktopAppearance.button(this@MainActivity, "New Google event", !panel.busy) { googleCreation(agenda, null) })
        // The last creation draft of this calendar can be reopened.
        googleDrafts[agenda.calendar.reference]?.let { id ->
            addView(DesktopAppearance.button(this@MainActivity, "Open the last Google event draft", !panel.busy) { googleCreation(agenda, id) })
        }
        agenda.reviews.forEach { addView(DesktopAppearance.text(this@MainActivity, it, 13f, muted = true)) }
        agenda.events.forEach { event ->
            val data = event.getJSONObject("data")
            addView(DesktopAppearance.text(this@MainActivity, "${data.optString("title").ifBlank { "(No title)" }} · ${calendarEventTime(this@MainActivity, event, agenda.zone)}"))
            addView(DesktopAppearance.button(this@MainActivity, "Edit or delete ${data.optString("title").ifBlank { "(No title)" }}", !panel.busy) { googleUpdate(agenda, event) })
        }
        if (agenda.next != null) addView(DesktopAppearance.button(this@MainActivity, "Older Google events", !panel.busy) { flow.loadAgenda(agenda, older = true) })
        addView(DesktopAppearance.button(this@MainActivity, "Close Google agenda", !panel.busy) { flow.closeAgenda() })
    }

    /**
     * Last browsed position per calendar key.
     */
    private val googleHistory = CalendarBrowseHistory()
    /**
     * Creation editor buffers by draft id, kept so an editor opened again on that draft can
     * restore them.
     */
    private val googleBuffers = mutableMapOf<String, GoogleCreationBuffer>()
    /**
     * Last creation draft id per calendar reference.
     */
    private val googleDrafts = mutableMapOf<String, String>()

    /** Opens the Google event creation editor on the agenda's calendar, for a new draft or the draft [id]. */
    private fun googleCreation(agenda: GoogleCalendarAgenda, id: String?) {
        val flow = googleCalendarFlow.value
        val accountId = agenda.account.entry.id
        // retain stores the buffer and re-renders only when the calendar's last draft id changed;
        // forget removes a buffer only for the owner that made it.
        GoogleCreationEditor(
            this, org.json.JSONObject(agenda.calendar.reference), accountId,
            account = { flow.state.accounts.firstOrNull { it.entry.id == accountId && !it.pending } },
            local = ::googleLocal,
            allow = flow::allowCreation,
            work = flow::creationWork,
            restore = { draft, _ -> googleBuffers[draft] },
            retain = { googleBuffers[it.id] = it; if (googleDrafts.put(agenda.calendar.reference, it.id) != it.id) render() },
            forget = { draft, owner -> if (googleBuffers[draft]?.owner == owner) googleBuffers.remove(draft) },
            existingId = id,
            dialogBuilder = ::privateDialogBuilder,
        ).show()
    }

    /**
     * Update editor buffers by draft id.
     */
    private val googleUpdateBuffers = mutableMapOf<String, GoogleUpdateBuffer>()

    /** Opens the Google event update editor on one saved agenda event (the occurrence it shows, if any). */
    private fun googleUpdate(agenda: GoogleCalendarAgenda, event: org.json.JSONObject) {
        val flow = googleCalendarFlow.value
        val accountId = agenda.account.entry.id
        // adoptCanonical always answers true; an empty revision or recurrence id becomes null.
        GoogleUpdateEditor(
            this, org.json.JSONObject(agenda.calendar.reference), accountId,
            account = { flow.state.accounts.firstOrNull { it.entry.id == accountId && !it.pending } },
            local = ::googleLocal,
            allow = flow::allowCreation,
            work = flow::creationWork,
            restore = { draft, _ -> googleUpdateBuffers[draft] },
            retain = { googleUpdateBuffers[it.id] = it },
            forget = { draft, owner -> if (googleUpdateBuffers[draft]?.owner == owner) googleUpdateBuffers.remove(draft) },
            adoptCanonical = { _, _, _ -> true },
            target = event.getString("provider_id"),
            baseRevision = event.optString("revision").ifEmpty { null },
            agendaZone = agenda.zone,
            selectedRecurrenceId = event.getJSONObject("data").optString("recurrence_id").ifEmpty { null },
            dialogBuilder = ::privateDialogBuilder,
        ).show()
    }

    /** Runs a Google editor command on the worker; an approved creation, edit or deletion arms its background delivery. */
    private fun googleLocal(command: org.json.JSONObject, done: (org.json.JSONObject?, String?) -> Unit) {
        // Without a session the callback answers at once with ANDROID-CORE-CLOSED.
        val session = model.reminderSession() ?: return done(null, "ANDROID-CORE-CLOSED")
        model.worker.execute {
            // The command runs on the worker, and any failure becomes the error text passed back.
            val result = runCatching { org.json.JSONObject(session.request(command)) }
            // An approved creation or update form arms background delivery; a failure to arm is
            // not reported.
            if (command.optString("operation") in setOf("approve_google_creation_form", "approve_google_update_form") && result.getOrNull()?.optJSONObject("approval") != null) {
                runCatching { GoogleCreationSchedule.arm(this) }
            }
            // The result always returns on the UI thread.
            runOnUiThread { done(result.getOrNull(), result.exceptionOrNull()?.message) }
        }
    }
    private var googleSnapshotTaken = false

    /** Reads the saved Google Calendar connections once, when the session is open. */
    private fun googleSnapshot(flow: GoogleCalendarFlow) {
        // A closed session leaves the flag unset, so a later render tries again.
        if (googleSnapshotTaken || model.reminderSession() == null) return
        googleSnapshotTaken = true
        model.worker.execute { runCatching(flow::snapshot).onSuccess { panel -> runOnUiThread { flow.adopt(panel) } } }
    }

    private fun googleKey(account: GoogleCalendarAccount, reference: String) =
        CalendarBrowseHistory.Key("google", account.entry.id, account.generation, reference)

    /** Opens Google's consent screen once the flow has one waiting for the person. */
    private fun googleConsent(flow: GoogleCalendarFlow) {
        // Called on every render while the flow exists; only a sign-in in the consent phase
        // qualifies.
        val signIn = flow.state.signIn?.takeIf { it.phase == GoogleMailAuthorizationStatus.CONSENT } ?: return
        // When claim gives nothing back, no screen is launched.
        val pending = flow.claim(signIn) ?: return
        googleConsentOpen = true
        googleConsentLauncher.launch(IntentSenderRequest.Builder(pending).build())
    }

    private var googleConsentOpen = false
    /**
     * Any result, cancel included, goes back to the current sign-in.
     */
    private val googleConsentLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        googleConsentOpen = false
        val flow = googleCalendarFlow.value
        flow.state.signIn?.let { flow.complete(it.id, result.data) }
    }

    /** Google Calendar connections in Settings → Accounts: connect one by its address, or remove it. */
    private fun googleCalendarSettings(screen: LinearLayout) = screen.apply {
        val flow = googleCalendarFlow.value
        googleSnapshot(flow)
        val panel = flow.state
        addView(DesktopAppearance.text(this@MainActivity, "Google Calendar", 17f, strong = true))
        addView(DesktopAppearance.text(this@MainActivity, panel.notice, muted = true))
        panel.accounts.forEach { account ->
            val email = account.entry.config.email
            addView(DesktopAppearance.text(this@MainActivity, if (account.pending) "$email · not connected yet" else "$email · ${account.choices.size} calendar(s)"))
            addView(DesktopAppearance.button(this@MainActivity, "Remove Google Calendar $email", !panel.busy) { flow.remove(account) })
        }
        // The address typed here lives in accountForm.
        field(accountForm, "Google account email")
        addView(DesktopAppearance.button(this@MainActivity, "Connect Google Calendar", !panel.busy) {
            flow.connect(accountForm["Google account email"].orEmpty())
        })
    }

    /** CalDAV accounts in Settings → Accounts: connect one and choose its calendars, reconnect or remove it. */
    private fun calendarSettings(screen: LinearLayout, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Calendars (CalDAV)", 17f, strong = true))
        state.calendarAccounts?.rows?.forEach { row ->
            addView(DesktopAppearance.text(this@MainActivity, row.label, strong = true))
            addView(DesktopAppearance.text(this@MainActivity, "${row.username} on ${row.host} · ${row.calendars} calendar(s): ${row.choices.joinToString { it.title }}", muted = true))
            // Each row's password field has its own hint key; the value is removed from the form
            // when used, so it is not kept after the tap.
            val hint = "New CalDAV password for ${row.label}"
            field(accountForm, hint, secret = true)
            addView(DesktopAppearance.button(this@MainActivity, "Reconnect ${row.label}", state.ready && !state.busy) {
                model.reconnectCalendar(row, accountForm.remove(hint).orEmpty())
            })
            addView(DesktopAppearance.button(this@MainActivity, "Remove ${row.label}", state.ready && !state.busy) { model.removeCalendar(row) })
        }
        listOf("CalDAV server URL", "CalDAV username", "Calendar label").forEach { field(accountForm, it) }
        field(accountForm, "CalDAV password", secret = true)
        addView(DesktopAppearance.button(this@MainActivity, "Connect calendar", state.ready && !state.busy, primary = true) {
            // The new calendar password is removed from the form before connecting.
            val password = accountForm.remove("CalDAV password").orEmpty()
            model.connectCalendar(
                accountForm["CalDAV server URL"].orEmpty(), accountForm["CalDAV username"].orEmpty(), password,
                accountForm["Calendar label"].orEmpty(), ::chooseCalendars,
            )
        })
        googleCalendarSettings(this)
    }

    /** Lets the person tick the discovered calendars to show; calendars without events can't be ticked. */
    private fun chooseCalendars(choices: List<CalendarChoice>, chosen: (Set<String>?) -> Unit) {
        // Only selectable calendars are listed, all ticked at first; the answer is their hrefs,
        // and Cancel or dismissing answers null.
        val selectable = choices.filter { it.selectable }
        val ticked = BooleanArray(selectable.size) { true }
        privateDialogBuilder()
            .setTitle("Choose calendars")
            .setMultiChoiceItems(selectable.map { it.name }.toTypedArray(), ticked) { _, which, on -> ticked[which] = on }
            .setPositiveButton("Show these calendars") { _, _ ->
                chosen(selectable.filterIndexed { index, _ -> ticked[index] }.map { it.href }.toSet())
            }
            .setNegativeButton("Cancel") { _, _ -> chosen(null) }
            .setOnCancelListener { chosen(null) }
            .show()
    }

    private fun settings(state: SetupState) = column("settings-screen").apply {
        val section = settingsSection
        // With a section open, Back returns to the list through back(); otherwise the label names
        // where Settings was opened from.
        addView(backTo("settings-back", if (section == null) "Back to ${navigation.settingsOriginLabel()}" else "Back to settings") { back() })
        addView(heading("settings-heading", section?.title ?: "Settings"))
        if (section == null) {
            SettingsSection.entries.forEach { entry ->
                addView(DesktopAppearance.button(this@MainActivity, entry.title) {
                    settingsSection = entry
                    // Opening Privacy starts loading storage use with no account named.
                    if (entry == SettingsSection.PRIVACY) model.loadStorage(null)
                    render()
                }.apply {
                    tag = "settings-${entry.key}"
                    contentDescription = "${entry.title}. ${entry.description}"
                })
                addView(DesktopAppearance.text(this@MainActivity, entry.description, 13f, muted = true))
            }
            return@apply
        }
        addView(DesktopAppearance.text(this@MainActivity, section.description, muted = true))
        // Sections without a case here show only their description.
        when (section) {
            SettingsSection.ACCOUNTS -> accountSettings(this, state).also { senderRuleSettings(this, state) }
            SettingsSection.NOTIFICATIONS -> notificationSettings(this, state)
            SettingsSection.APPEARANCE -> appearanceSettings(this)
            SettingsSection.PRIVACY -> {
                privacySettings(this)
                storageSettings(this, state)
            }
            SettingsSection.ABOUT -> aboutSettings(this)
            SettingsSection.TRANSFER -> transferSettings(this, state)
            else -> Unit
        }
    }

    /** A settings row: a button naming the choice and its current value, opening a list of the values. */
    private fun LinearLayout.choice(title: String, labels: List<String>, selected: Int, chosen: (Int) -> Unit): View =
        DesktopAppearance.button(this@MainActivity, "$title: ${labels[selected]}") {
            // The dialog closes before chosen runs; the button is added to this layout and
            // returned so callers can tag it.
            privateDialogBuilder()
                .setTitle(title)
                .setSingleChoiceItems(labels.toTypedArray(), selected) { dialog, which ->
                    dialog.dismiss()
                    chosen(which)
                }
                .show()
        }.also(::addView)

    private fun LinearLayout.switchRow(title: String, on: Boolean, changed: (Boolean) -> Unit) {
        // Each tap passes the opposite of the shown value and re-renders, so the label follows.
        addView(DesktopAppearance.button(this@MainActivity, "$title: ${if (on) "On" else "Off"}") {
            changed(!on)
            render()
        }.apply { contentDescription = title; isSelected = on })
    }

    /**
     * Shared by every account and calendar form; starts with ports 993 and 465 and TLS on both
     * sides.
     */
    private val accountForm = mutableMapOf(
        "IMAP port" to "993", "SMTP port" to "465", "IMAP security" to "TLS", "SMTP security" to "TLS",
    )

    /** A text field whose value lives in [values] under its hint, so a re-render keeps what was typed. */
    private fun LinearLayout.field(values: MutableMap<String, String>, hint: String, secret: Boolean = false) {
        addView(EditText(this@MainActivity).apply {
            this.hint = hint
            contentDescription = hint
            // The field starts from the stored value, so typed text survives a render.
            setText(values[hint].orEmpty())
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
            // Added after setText, so restoring the text does not write it back; every later edit
            // updates the map.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    values[hint] = text?.toString().orEmpty()
                }
                override fun afterTextChanged(text: Editable?) = Unit
            })
        })
    }

    private fun accountSettings(screen: LinearLayout, state: SetupState) = screen.apply {
        if (state.notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, state.notice))
        state.workspace.accounts.forEach { entry ->
            val verified = entry.id in state.googleVerified || entry.id in state.incomingVerified && entry.id in state.outgoingVerified
            addView(DesktopAppearance.text(this@MainActivity, entry.config.email, strong = true))
            addView(DesktopAppearance.text(
                this@MainActivity,
                if (verified) "Verified on this device" else entry.config.setupRequirement(),
                muted = true,
            ))
            signatures(this, state, entry)
            // An unverified IMAP account gets a password field whose value leaves the form when
            // saved.
            if (entry.config.connection is Connection.Imap && !verified) {
                val hint = "New password for ${entry.config.email}"
                field(accountForm, hint, secret = true)
                addView(DesktopAppearance.button(this@MainActivity, "Save password", state.ready && !state.busy) {
                    val password = accountForm.remove(hint).orEmpty()
                    model.setImapPassword(entry.id, password)
                })
            }
            accountControls(this, state, entry, verified)
        }
        gmailForm(this, state)
        addView(DesktopAppearance.text(this@MainActivity, "Add an IMAP account", 17f, strong = true))
        listOf("Name", "Email address", "Username", "IMAP server", "IMAP port", "SMTP server", "SMTP port")
            .forEach { field(accountForm, it) }
        val securities = TransportSecurity.entries
        listOf("IMAP security", "SMTP security").forEach { title ->
            choice(title, listOf("TLS", "STARTTLS"), securities.indexOfFirst { it.name == accountForm[title] }.coerceAtLeast(0)) {
                accountForm[title] = securities[it].name
                render()
            }
        }
        field(accountForm, "Password", secret = true)
        addView(DesktopAppearance.button(this@MainActivity, "Add account", state.ready && !state.busy, primary = true) {
            val form = accountForm
            val settings = ManualImapSettings(
                form["Name"].orEmpty(), form["Email address"].orEmpty(), form["Username"].orEmpty(),
                form["IMAP server"].orEmpty(), form["IMAP port"].orEmpty(), TransportSecurity.valueOf(form.getValue("IMAP security")),
                form["SMTP server"].orEmpty(), form["SMTP port"].orEmpty(), TransportSecurity.valueOf(form.getValue("SMTP security")),
            )
            // The password is removed from the form before the model call; the other fields stay
            // for another attempt.
            val password = form["Password"].orEmpty()
            form.remove("Password")
            model.addImapAccount(settings, password)
        })
        calendarSettings(this, state)
    }

    /** An account's signatures, where each is the default, and a form to add a text signature. */
    private fun signatures(screen: LinearLayout, state: SetupState, entry: LocalAccount) = screen.apply {
        val config = entry.config
        config.signatures.forEachIndexed { index, signature ->
            addView(DesktopAppearance.text(this@MainActivity, "${signature.name}: ${signature.text.lines().first()}", 13f))
            // defaults mark this signature for new messages, replies and forwards; a switch sends
            // the triple with only its own kind changed.
            val defaults = listOf(config.defaults.newMessage, config.defaults.reply, config.defaults.forward).map { it == index }
            listOf("new messages", "replies", "forwards").forEachIndexed { kind, label ->
                switchRow("Use ${signature.name} for $label", defaults[kind]) { on ->
                    val next = defaults.toMutableList().also { it[kind] = on }
                    model.signatureDefaults(entry.id, index, next[0], next[1], next[2])
                }
            }
        }
        val name = "Signature name for ${config.email}"
        val text = "Signature for ${config.email}"
        field(accountForm, name)
        field(accountForm, text)
        addView(DesktopAppearance.button(this@MainActivity, "Add signature", state.ready) {
            // The first signature added becomes the default for all three kinds; a blank name
            // becomes Signature.
            val first = config.signatures.isEmpty()
            model.saveSignature(entry.id, null, accountForm.remove(name).orEmpty().ifBlank { "Signature" }, accountForm.remove(text).orEmpty(), first, first, first)
        })
    }

    /** Each mailbox's Priority/Other sender rules, with Remove. */
    private fun senderRuleSettings(screen: LinearLayout, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Priority sender rules", 17f, strong = true))
        state.workspace.accounts.forEach { entry ->
            addView(DesktopAppearance.button(this@MainActivity, "Sender rules of ${entry.config.email}", state.ready) {
                model.loadSenderRules(entry.id)
            })
        }
        // Rules show after a mailbox's rules were loaded.
        val rules = state.senderRules ?: return@apply
        if (rules.rows.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "No sender rules for this mailbox.", muted = true))
        rules.rows.forEach { rule ->
            val sender = rule.getString("sender")
            addView(DesktopAppearance.text(this@MainActivity, "$sender: always ${categoryLabel(rule.getString("category"))}"))
            addView(DesktopAppearance.button(this@MainActivity, "Remove rule for $sender", state.ready, fillWidth = false) {
                model.removeSenderRule(rule)
            })
        }
        // More rules continues from the last rule shown.
        rules.next?.let { after ->
            addView(DesktopAppearance.button(this@MainActivity, "More rules", state.ready) { model.loadSenderRules(rules.account, after) })
        }
    }

    /** An account's own controls: its colour, Google sign-in for Gmail, its folders, and removal. */
    private fun accountControls(screen: LinearLayout, state: SetupState, entry: LocalAccount, verified: Boolean) = screen.apply {
        addView(DesktopAppearance.button(this@MainActivity, "Colour") {
            privateDialogBuilder()
                .setTitle("Colour for ${entry.config.email}")
                .setAdapter(MailboxColourAdapter(this@MainActivity, COLOUR_NAMES)) { _, which ->
                    MailboxColours.choose(this@MainActivity, entry.id, MailboxColours.palette[which])
                    render()
                }
                .show()
        }.apply {
            // The button shows the mailbox's current colour as a dot.
            setCompoundDrawablesRelative(MailboxColours.dot(this@MainActivity, MailboxColours.colour(this@MainActivity, entry.id)), null, null, null)
            compoundDrawablePadding = dp(12)
            contentDescription = "Colour for ${entry.config.email}"
        })
        // Account actions wait while the state is not ready or busy.
        val idle = state.ready && !state.busy
        if (entry.config.connection is Connection.Gmail && !verified) {
            // Sign in is offered while no Google sign-in is running.
            addView(DesktopAppearance.button(this@MainActivity, "Sign in with Google", idle && state.googleSignIn == null) { beginGmail(entry) }
                .apply { contentDescription = "Sign in with Google for ${entry.config.email}" })
        }
        if (entry.config.connection is Connection.Imap) {
            // Folder settings open for this account only when its folder choice is loaded.
            val choice = state.folderChoice?.takeIf { it.account == entry.id }
            if (choice == null) {
                addView(DesktopAppearance.button(this@MainActivity, "Folders", idle) { model.openFolders(entry.id) }
                    .apply { contentDescription = "Folders of ${entry.config.email}" })
            } else {
                folderSettings(this, state, entry, choice)
            }
        }
        addView(DesktopAppearance.button(this@MainActivity, "Remove account", idle) {
            privateDialogBuilder()
                .setTitle("Remove ${entry.config.email}?")
                .setMessage("Its saved mail, notifications, queued messages and saved replies leave this device.")
                .setPositiveButton("Remove") { _, _ -> model.removeAccount(entry.id) }
                .setNegativeButton("Cancel", null)
                .show()
        }.apply { contentDescription = "Remove ${entry.config.email}" })
    }

    /** The Sent folder (as the server's check found it) and the archive, trash and junk folders, among the selectable ones. */
    private fun folderSettings(screen: LinearLayout, state: SetupState, entry: LocalAccount, choice: FolderChoice) = screen.apply {
        // Index 0 is None, followed by the selectable folders; a saved folder not among them shows
        // None.
        val names = listOf<String?>(null) + choice.folders.filter { it.selectable }.map { it.name }
        val labels = names.map { it ?: "None" }
        val sent = choice.verifiedSentFolder
        addView(DesktopAppearance.text(
            this@MainActivity,
            when {
                state.checkingSentFolder -> "Checking the Sent folder…"
                sent != null -> "Sent copies go to $sent (verified)."
                else -> "No verified Sent folder (${choice.status})."
            },
            muted = true,
        ))
        choice("Sent folder", labels, names.indexOf(choice.sent).coerceAtLeast(0)) {
            // refocus keeps focus on this choice across the renders of the model's work.
            refocus = "sent-route" to { target -> RestoreSentRouteFocus(target, this@MainActivity) }
            model.chooseFolder("sent", names[it])
        }.tag = "sent-route"
        val folders = entry.config.folders
        listOf(Triple("archive", "Archive folder", folders.archive), Triple("trash", "Trash folder", folders.trash), Triple("junk", "Junk folder", folders.junk))
            .forEach { (role, title, folder) ->
                choice(title, labels, names.indexOf(folder).coerceAtLeast(0)) { model.chooseFolder(role, names[it]) }
            }
    }

    private fun gmailForm(screen: LinearLayout, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Connect a Gmail account", 17f, strong = true))
        state.googleSignIn?.let { addView(DesktopAppearance.text(this@MainActivity, it.message)) }
        field(accountForm, "Gmail address")
        // Disabled while a Google sign-in is shown, so only one runs from here.
        addView(DesktopAppearance.button(this@MainActivity, "Connect Gmail", state.ready && !state.busy && state.googleSignIn == null) {
            model.addGmailAccount(accountForm["Gmail address"].orEmpty(), ::beginGmail)
        })
    }

    private fun beginGmail(entry: LocalAccount) {
        // gmailEntry is set before begin, since the status messages read its id and email.
        gmailEntry = entry
        gmailAuthorization.value.begin(entry, GoogleAccessPurpose.MAIL)
    }

    /**
     * Every sign-in status has its own message.
     */
    private fun gmailSignInMessage(status: GoogleMailAuthorizationStatus, email: String) = when (status) {
        GoogleMailAuthorizationStatus.REQUESTING -> "Asking Google for access to $email…"
        GoogleMailAuthorizationStatus.CONSENT -> "Continue in Google to allow access to the mail of $email."
        GoogleMailAuthorizationStatus.GRANTED -> "Reading $email from Gmail…"
        GoogleMailAuthorizationStatus.FINISHED -> "Connected $email."
        GoogleMailAuthorizationStatus.CANCELLED -> "Google sign-in for $email was cancelled. The account stays saved; sign in again to read its mail."
        GoogleMailAuthorizationStatus.EXPIRED -> "Google sign-in for $email took too long. Sign in again."
        GoogleMailAuthorizationStatus.UNAVAILABLE -> "Google sign-in is unavailable on this device."
        GoogleMailAuthorizationStatus.CONFIGURATION -> "Google sign-in is not enabled for this app build (Google error 10)."
        GoogleMailAuthorizationStatus.SIGN_IN_REQUIRED -> "Add $email in Android Settings, then sign in here again (Google error 4)."
        GoogleMailAuthorizationStatus.NETWORK -> "Google could not be reached. Check the connection and sign in again."
        GoogleMailAuthorizationStatus.REFUSED -> "Gmail access for $email was not granted."
        GoogleMailAuthorizationStatus.FAILED -> "Google sign-in for $email failed. Sign in again."
    }

    private fun notificationSettings(screen: LinearLayout, state: SetupState) = screen.apply {
        val prefs = BackgroundSyncPrefs(this@MainActivity)
        // Turning background checking on or off, or changing its network rule, reconciles the
        // scheduled sync at once.
        switchRow("Check mail in the background", prefs.enabled) {
            prefs.configure(it)
            BackgroundInboxSync.reconcile(this@MainActivity)
        }
        switchRow("Only on unmetered networks", prefs.unmetered) {
            prefs.configure(prefs.enabled, unmetered = it)
            BackgroundInboxSync.reconcile(this@MainActivity)
        }
        // The alert default is only saved.
        switchRow("New-mail alerts for mailboxes without their own choice", prefs.defaultAlerts) {
            prefs.configure(prefs.enabled, defaultAlerts = it)
        }
        if (!MailNotifications.allowed(this@MainActivity)) {
            addView(DesktopAppearance.text(this@MainActivity, "Android is blocking notifications from this app."))
            // The runtime notification permission exists from Android 13; older versions only get
            // the settings button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                addView(DesktopAppearance.button(this@MainActivity, "Allow notifications") {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                })
            }
        }
        if (state.notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, state.notice))
        state.workspace.accounts.forEach { mailAlerts(state, it, prefs) }
        addView(DesktopAppearance.button(this@MainActivity, "Android notification settings") { openAndroidAppSettings() })
    }

    /** Quiet-hours bounds chosen on one side while the other is still open, by account. */
    private val quietChoice = mutableMapOf<String, Pair<Int?, Int?>>()

    /** One mailbox's alerts, focused-only, previews and quiet hours; a mailbox without its own choice shows the default. */
    private fun LinearLayout.mailAlerts(state: SetupState, entry: LocalAccount, prefs: BackgroundSyncPrefs) {
        // A mailbox without its own settings shows the default, and any change saves a copy of its
        // own.
        val own = state.workspace.notificationSettings[entry.id]
        val current = own ?: prefs.defaultNotificationSettings()
        val email = entry.config.email
        fun save(
            enabled: Boolean = current.enabled,
            focusedOnly: Boolean = current.focusedOnly,
            previews: Boolean = current.previews,
            quiet: Pair<Int?, Int?> = current.quietStart to current.quietEnd,
        ) = model.setNotificationSettings(
            entry.id, MailNotificationSettings(enabled, focusedOnly, previews, quiet.first, quiet.second),
        )
        addView(DesktopAppearance.text(this@MainActivity, email, 17f, strong = true))
        if (own == null) addView(DesktopAppearance.text(this@MainActivity, "Uses the default for new mailboxes.", muted = true))
        switchRow("$email alerts", current.enabled) { save(enabled = it) }
        switchRow("$email focused mail only", current.focusedOnly) { save(focusedOnly = it) }
        switchRow("$email sender and subject in alerts", current.previews) { save(previews = it) }
        // Index 0 is Off and index h+1 is h:00, so m minutes show at m/60+1; 1320 minutes shows
        // 22:00 at index 23.
        val hours = listOf("Off") + (0 until 24).map { "%02d:00".format(it) }
        val quiet = quietChoice[entry.id] ?: (current.quietStart to current.quietEnd)
        listOf("from" to quiet.first, "until" to quiet.second).forEach { (side, minute) ->
            choice("$email quiet hours $side", hours, minute?.let { it / 60 + 1 } ?: 0) { index ->
                val chosen = if (index == 0) null else (index - 1) * 60
                val next = if (side == "from") chosen to quiet.second else quiet.first to chosen
                // Off clears both bounds; one bound waits in quietChoice until the other is set,
                // then both save. From 22:00 with until Off is held, and choosing until 07:00
                // saves 1320 to 420.
                if (chosen == null || next.first != null && next.second != null) {
                    quietChoice -= entry.id
                    save(quiet = if (chosen == null) null to null else next)
                } else {
                    quietChoice[entry.id] = next
                    render()
                }
            }
        }
    }

    private fun appearanceSettings(screen: LinearLayout) = screen.apply {
        val themes = listOf("system" to "Follow system", "light" to "Light", "dark" to "Dark")
        choice("Theme", themes.map { it.second }, themes.indexOfFirst { it.first == DesktopAppearance.preference(this@MainActivity) }.coerceAtLeast(0)) {
            DesktopAppearance.savePreference(this@MainActivity, themes[it].first)
            // A theme change recreates the activity so the new theme applies.
            recreate()
        }
        val sizes = DesktopAppearance.textSizes
        choice("Text size", listOf("Follow system", "Larger", "Largest"), sizes.indexOf(DesktopAppearance.textSize(this@MainActivity))) {
            DesktopAppearance.saveTextSize(this@MainActivity, sizes[it])
            // A text size change recreates the activity as well.
            recreate()
        }
        val swipes = InboxSwipePrefs(this@MainActivity)
        val actions = InboxSwipeAction.entries
        listOf(true to "Swipe left", false to "Swipe right").forEach { (left, title) ->
            choice(title, actions.map { it.label }, actions.indexOf(swipes.action(left))) {
                swipes.save(left, actions[it])
                // Swipe choices only re-render the inbox.
                render()
            }
        }
        val autoRead = ReaderAutoReadPrefs(this@MainActivity)
        // The delay is the index in ReaderAutoReadPrefs.labels; 0 keeps scheduleTick from waiting
        // for auto-read.
        choice("Mark opened messages read", ReaderAutoReadPrefs.labels.toList(), autoRead.delay) {
            autoRead.save(it)
            render()
        }
    }

    private fun aboutSettings(screen: LinearLayout) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Installed version ${AppUpdates.installedVersion(this@MainActivity)}"))
        switchRow("Check for updates automatically", AppUpdates.automatic(this@MainActivity)) {
            AppUpdates.configure(this@MainActivity, it)
        }
        appUpdates(this)
        addView(DesktopAppearance.text(this@MainActivity, "Open-source notices", 17f, strong = true))
        OpenSourceNotices.entries.forEach { entry ->
            addView(DesktopAppearance.button(this@MainActivity, entry.title) { showNotice(entry, 0) })
        }
    }

    /** The update status with its actions: check now, download or resume, install, dismiss, and a blocked-notification hint. */
    private fun appUpdates(screen: LinearLayout) = screen.apply {
        val context = this@MainActivity
        val refresh = RefreshAppUpdatesAction(context)
        addView(DesktopAppearance.text(context, AppUpdates.status(context)).apply { tag = "app-update-status" })
        addView(DesktopAppearance.button(context, "Check for updates now", !AppUpdates.busy()) {
            // Check now runs in the background and re-renders so the button shows it busy.
            AppUpdates.checkAsync(context, refresh)
            render()
        })
        val ready = AppUpdates.readyRelease(context)
        val offer = AppUpdates.available(context)
        // Install shows once a release is ready; download or resume shows for an offer other than
        // that release while no download runs.
        if (ready != null) {
            addView(DesktopAppearance.button(context, "Install version ${ready.name}", primary = true) {
                AppUpdates.install(context, ready, ::replyCurrent)
            })
        }
        if (offer != null && offer != ready && !UpdateDownloads.busy()) {
            val label = if (UpdateDownloads.request(context) != null) "Resume download" else "Download version ${offer.name}"
            addView(DesktopAppearance.button(context, label, primary = true) { AppUpdates.download(context, offer, refresh) })
        }
        // Not now hides the foreground offer.
        AppUpdates.foregroundOffer(context)?.takeIf { it != ready && !UpdateDownloads.busy() }?.let { shown ->
            addView(DesktopAppearance.button(context, "Not now") {
                AppUpdates.dismissOffer(context, shown)
                render()
            })
        }
        // The blocked-notification hint shows only while automatic checks are on.
        AppUpdates.notificationBlock(context)?.takeIf { AppUpdates.automatic(context) }?.let { block ->
            addView(DesktopAppearance.text(
                context,
                if (block == AppUpdates.NotificationBlock.APP) "Notifications are off for this app, so update offers appear only here."
                else "Update notifications are turned off, so update offers appear only here.",
                muted = true,
            ))
            addView(DesktopAppearance.button(context, "Update notification settings", action = OpenUpdateNotificationSettingsAction(context)))
        }
    }

    private fun showNotice(entry: OpenSourceNotices.Entry, page: Int) {
        // The notice is read and split again for every page.
        val pages = noticePages(OpenSourceNotices.read(this, entry))
        // Next page opens a new dialog on the following page, so long notices read one page per
        // dialog.
        privateDialogBuilder()
            .setTitle(if (pages.size > 1) "${entry.title} (${page + 1} of ${pages.size})" else entry.title)
            .setMessage(pages[page])
            .setPositiveButton("Close", null)
            .apply { if (page + 1 < pages.size) setNeutralButton("Next page") { _, _ -> showNotice(entry, page + 1) } }
            .show()
    }

    /** Each account's offline cache: its quota and what it holds; and how far each Gmail cache is. */
    private fun storageSettings(screen: LinearLayout, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Offline storage", 17f, strong = true))
        val accounts = state.workspace.accounts
        // Settings of an account no longer in the workspace are ignored.
        val settings = state.cacheSettings?.takeIf { shown -> accounts.any { it.id == shown.entry.id } }
        if (settings == null) {
            addView(DesktopAppearance.text(this@MainActivity, if (accounts.isEmpty()) "Add a mailbox to keep its mail offline." else "Reading storage use…", muted = true))
            return@apply
        }
        if (accounts.size > 1) {
            choice("Mailbox", accounts.map { it.config.email }, accounts.indexOfFirst { it.id == settings.entry.id }) { model.loadStorage(accounts[it].id) }
        }
        // The current quota is merged into the presets and sorted, so a custom value still shows;
        // 512 MiB lands between 256 MiB and 1 GiB.
        val quotas = (CACHE_QUOTAS + settings.quota).distinct().sorted()
        choice("Offline cache quota", quotas.map(::byteSize), quotas.indexOf(settings.quota)) { model.setCacheQuota(quotas[it]) }
        val usage = settings.usage
        addView(DesktopAppearance.text(
            this@MainActivity,
            "${settings.entry.config.email} uses ${byteSize(usage.getLong("bytes"))}: ${byteSize(usage.getLong("protected_bytes"))} protected, " +
                "${byteSize(usage.getLong("attachment_bytes"))} attachments, ${byteSize(usage.getLong("image_bytes"))} images. " +
                "${settings.value.getLong("removed_previews")} previews removed." +
                if (usage.getBoolean("over_quota")) " Over the quota." else "",
            muted = true,
        ))
        // Each Gmail cache reports up to date, or its phase, waiting count and incomplete history.
        state.gmailCache.values.forEach { gmail ->
            val status = if (gmail.current) "up to date" else listOfNotNull(
                gmail.phase, "${gmail.pending} messages waiting for details", "history incomplete".takeIf { gmail.historyIncomplete },
            ).joinToString(", ")
            addView(DesktopAppearance.text(this@MainActivity, "Gmail cache of ${gmail.email}: $status", muted = true))
        }
    }

    /**
     * Divides by 1024 up to GiB and drops the decimal for whole values: 1023 gives 1023 B, 1536
     * gives 1.5 KiB, 1048576 gives 1 MiB.
     */
    private fun byteSize(bytes: Long): String {
        val units = listOf("B", "KiB", "MiB", "GiB")
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return if (unit == 0 || value % 1.0 == 0.0) "${value.toLong()} ${units[unit]}" else "%.1f %s".format(value, units[unit])
    }

    private fun privacySettings(screen: LinearLayout) = screen.apply {
        val attachments = AttachmentNetworkPolicy(this@MainActivity)
        switchRow("Download attachments only on Wi-Fi", attachments.wifiOnly) { attachments.configure(it) }
        addView(DesktopAppearance.text(this@MainActivity, "App lock", 17f, strong = true))
        addView(DesktopAppearance.text(
            this@MainActivity,
            if (lockGate.enabled) "On: the app asks for your device authentication when you return." else "Off",
            muted = true,
        ))
        if (lockNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, lockNotice))
        if (lockGate.enabled) {
            // Lock buttons are disabled while an authentication attempt is active.
            addView(DesktopAppearance.button(this@MainActivity, "Turn off app lock", lockGate.active == null) {
                requestLock(AppLockPurpose.DISABLE)
            })
            addView(DesktopAppearance.button(this@MainActivity, "Lock now", lockGate.active == null) {
                // Lock now re-renders only when the gate really locked.
                if (lockGate.lockNow()) render()
            })
        } else {
            addView(DesktopAppearance.button(this@MainActivity, "Turn on app lock", lockGate.active == null) {
                requestLock(AppLockPurpose.ENABLE)
            })
        }
        localModelSettings(this)
    }

    /**
     * Picker ticket from the model setup, kept until the picker's result takes it.
     */
    private var localModelTicket: LocalModelSetup.Picker? = null
    private val localModelPicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val ticket = localModelTicket ?: return@registerForActivityResult
        localModelTicket = null
        localModelSetup.value.pickerResult(ticket, uris)
    }
    /**
     * Its backend needs an open session; checkNotNull throws when there is none.
     */
    private val localModelSetup = lazy {
        LocalModelSetup(
            { use -> use(NativeLocalModelBackend(checkNotNull(model.reminderSession()))) },
            AndroidLocalModelFiles(this),
            ::render,
        )
    }

    private fun localModelSettings(screen: LinearLayout) = screen.apply {
        val setup = localModelSetup.value
        val view = setup.view
        val text = { value: String -> addView(DesktopAppearance.text(this@MainActivity, value, muted = true)) }
        val button = { label: String, enabled: Boolean, action: () -> Unit ->
            addView(DesktopAppearance.button(this@MainActivity, label, enabled, action = action))
        }
        // The catalog picker accepts any type and the model file picker only octet-stream; a null
        // ticket means the setup refused and no picker opens.
        val pick = { catalog: Boolean ->
            setup.requestPicker(catalog)?.let {
                localModelTicket = it
                localModelPicker.launch(arrayOf(if (catalog) "*/*" else "application/octet-stream"))
            }
        }
        addView(DesktopAppearance.text(this@MainActivity, "Local AI", 17f, strong = true))
        // While closed, the section is only the Set up button.
        if (!view.visible) return@apply button("Set up on-device models", true) { setup.open() }
        if (view.notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, view.notice))
        if (!view.compiled) text("This build has no on-device model runtime.")
        val idle = view.phase == "idle"
        // Actions are enabled only in the idle phase.
        button("Choose signed catalog and signature", idle && view.compiled) { pick(true) }
        view.choices.forEach { choice ->
            text(
                "${choice.name} ${choice.revision}: ${byteSize(choice.bytes)}, needs ${byteSize(choice.ram)} RAM, " +
                    "licence ${choice.license} (${choice.licenseUrl}), from ${choice.source}" +
                    (if (choice.installed) ", saved" else "") + (if (choice.compatible) "" else ", not compatible"),
            )
            button("Review ${choice.name}", idle && choice.compatible) { setup.choose(choice) }
        }
        view.review?.let { review ->
            text("Review: ${review.model.name} ${review.model.revision}, ${byteSize(review.model.bytes)}, SHA-256 ${review.model.sha256}; ${byteSize(review.available)} free")
            // Choose model file before Import, which needs the file selected.
            button("Choose model file", idle && !view.selected) { pick(false) }
            button("Import", idle && view.selected) { setup.import() }
        }
        view.saved.models.forEach { saved ->
            text("Saved model ${saved.id} ${saved.revision}: ${byteSize(saved.bytes)}, file ${saved.fileState}")
            button("Remove ${saved.id}", idle) { setup.reviewRemoval(saved) }
            button("Check this device for ${saved.id}", idle) { localAiEvaluation.value.open(saved, evaluationPlatform) }
            button("Saved device checks for ${saved.id}", idle) { localAiEvaluation.value.openStored(saved, evaluationPlatform) }
        }
        if (view.saved.unusedFiles > 0) {
            button("Clean up ${view.saved.unusedFiles} unused file(s), ${byteSize(view.saved.unusedBytes)}", idle) { setup.reviewCleanup() }
        }
        view.management?.let { review ->
            text(
                (review.model?.let { "Remove ${it.id} and its approval" } ?: "Remove unused model files") +
                    ": ${review.files} file(s), ${byteSize(review.bytes)}" + (if (review.shared) "; the file is shared and stays" else ""),
            )
            button("Confirm removal", idle) { setup.confirmManagement() }
            button("Cancel removal", idle) { setup.cancelManagement() }
        }
        localAiChecks(this)
        // Stop shows while work runs, disabled once stopping.
        if (!idle) button("Stop", view.phase != "stopping") { setup.stop() }
        button("Close model setup", true) { setup.dismiss() }
    }

    /** A shown model setup or device check (or its work in flight) keeps the session open, e.g. while its file picker is on screen. */
    private fun localAiRetainsSession() = localModelSetup.isInitialized() && localModelSetup.value.retainsSession ||
        localAiEvaluation.isInitialized() && localAiEvaluation.value.retainsSession

    /**
     * Shares the device and policy with the AI flows.
     */
    private val evaluationPlatform by lazy { AndroidEvaluationPlatform(localAiDevice.value, localAiPolicy, ::replyCurrent) }
    private val localAiEvaluation = lazy {
        LocalAiEvaluationFlow({ platform, use ->
            use(NativeEvaluationBackend(checkNotNull(model.reminderSession()), (platform as AndroidEvaluationPlatform).device))
        }, ::render)
    }

    /** The device checks of a saved model: four tasks three times each on fictional messages, each result judged, then saved or forgotten. */
    private fun localAiChecks(screen: LinearLayout) = screen.apply {
        val checks = localAiEvaluation.value
        val view = checks.view
        if (!view.visible) return@apply
        val text = { value: String -> addView(DesktopAppearance.text(this@MainActivity, value, muted = true)) }
        val button = { label: String, action: () -> Unit -> addView(DesktopAppearance.button(this@MainActivity, label, action = action)) }
        addView(DesktopAppearance.text(this@MainActivity, "Device checks for ${view.model?.id}", 17f, strong = true))
        if (view.notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, view.notice))
        // 12 is four tasks times three runs.
        view.status?.let { text("${view.done} of 12 results reviewed") }
        // Each phase offers its one next step; working phases offer Stop, and Close is always
        // added.
        when (view.phase) {
            "consent" -> {
                text("Summary, reply draft, English and Polish translation each run 3 times on fictional messages, with time, memory and energy measured. You judge every result; AI stays off until the checks are saved.")
                button("Start device checks") { checks.start() }
            }
            "unavailable" -> button("Check again") { checks.checkAvailability() }
            "ready" -> button("Run next test") { checks.runNext() }
            "review" -> view.sample?.let { sample ->
                text("Fictional message:\n${sample.source}")
                text("Result (${sample.task.name.lowercase().replace('_', ' ')}):\n${sample.text}")
                text("${sample.elapsed} ms, peak memory ${byteSize(sample.peak)}, ${sample.energy} µWh used")
                button("Accurate") { checks.review(sample, true) }
                button("Needs work") { checks.review(sample, false) }
            }
            "complete" -> button("Save device checks") { checks.saveChecks() }
            "stored", "stored_error" -> {
                view.approval?.takeIf { it.stored }?.let { approval -> button("Forget device checks") { checks.forgetChecks(approval) } }
                button("Refresh saved checks") { checks.refreshStored() }
            }
            "starting", "running", "reviewing", "saving", "forgetting", "loading_saved" -> button("Stop device checks") { checks.stop() }
        }
        button("Close device checks") { checks.dismiss() }
    }

    /**
     * Transfer passwords by hint; each is removed when its picker returns.
     */
    private val transferForm = mutableMapOf<String, String>()
    /**
     * Switch values for export, pairing and import; a missing key takes the switch's default.
     */
    private val transferChoices = mutableMapOf<String, Boolean>()
    /**
     * Whether the file holds the whole workspace or another TransferContents choice.
     */
    private var transferContents = TransferContents.WORKSPACE

    private val saveTransferFile = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val password = transferForm.remove(TRANSFER_PASSWORD).orEmpty().toCharArray()
        if (uri == null) return@registerForActivityResult password.fill('\u0000')
        // An account is included unless its switch was turned off; credentials and appearance only
        // when switched on, templates and rules unless switched off.
        val ids = current?.workspace?.accounts.orEmpty().map { it.id }.filter { transferChoices["account:$it"] != false }.toSet()
        model.exportTransfer(
            uri, ids, transferContents, transferChoices["credentials"] == true, transferChoices["templates"] != false,
            transferChoices["focused"] != false, transferChoices["appearance"] == true, password,
        )
    }

    private val openTransferFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val password = transferForm.remove(TRANSFER_FILE_PASSWORD).orEmpty().toCharArray()
        // A cancelled open overwrites the password too.
        if (uri == null) password.fill('\u0000') else model.openTransfer(uri, password)
    }

    /**
     * Pairing on screen, or null; while set, the transfer file section is hidden and onStop keeps
     * the session.
     */
    private var pairingView: PairingView? = null
    private var pairingNotice = ""
    private var pairingPrompt: BiometricPrompt? = null
    /**
     * True from the start of a scan until its result or a refused camera permission.
     */
    private var pairingScanOpen = false
    /**
     * received ends the pairing view and hands what arrived to the import review.
     */
    private val pairingFlow = lazy {
        PairingFlow(
            application, model.worker, Handler(mainLooper), model::reminderSession, { current?.workspace },
            changed = { pairingView = it; render() },
            ended = { pairingView = null; pairingNotice = it; render() },
            received = { pairingView = null; model.showReview(it) },
            reviewReceived = model::reviewReceived,
            captureAppearance = { AppearancePreferenceStore(this).snapshot() },
            sendSelected = model::sendOverPairing,
        )
    }

    private val scanPairing = registerForActivityResult(ScanContract()) { result ->
        pairingScanOpen = false
        val text = result.contents
        val workspace = current?.workspace
        // A cancelled scan or a missing workspace shows the cancelled notice; otherwise the
        // scanned text starts pairing.
        if (text == null || workspace == null) {
            pairingNotice = PAIRING_SCAN_CANCELLED_NOTICE
            render()
        } else {
            pairingNotice = ""
            pairingFlow.value.start(text, workspace)
        }
    }

    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanPairing.launch(pairingScanOptions()) else {
            pairingScanOpen = false
            pairingNotice = PAIRING_CAMERA_PERMISSION_NOTICE
            render()
        }
    }

    private fun scanPairingCode() {
        // Set before either launch, so onStop keeps the session while the scanner or permission
        // screen is open.
        pairingScanOpen = true
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanPairing.launch(pairingScanOptions())
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    /** The device-credential check before saved passwords go over pairing. */
    private fun unlockForPairing(challenge: PairingUnlock) {
        // Success completes the challenge and any error cancels the pairing; both clear
        // pairingPrompt, and the flow is used only if it exists.
        val prompt = BiometricPrompt(this, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                pairingPrompt = null
                if (pairingFlow.isInitialized()) pairingFlow.value.completeUnlock(challenge)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                pairingPrompt = null
                if (pairingFlow.isInitialized()) pairingFlow.value.cancel()
            }
        })
        // Kept so onDestroy can cancel a prompt still showing.
        pairingPrompt = prompt
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Send saved passwords")
                .setSubtitle("Use your fingerprint, face, or device screen lock.")
                .setAllowedAuthenticators(LOCK_AUTHENTICATORS)
                .build(),
        )
    }

    private fun pairingSettings(screen: LinearLayout, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Pair with the desktop", 17f, strong = true))
        if (pairingNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, pairingNotice))
        if (pairingNotice == PAIRING_CAMERA_PERMISSION_NOTICE) {
            addView(DesktopAppearance.button(this@MainActivity, "Open Android settings") { openAndroidAppSettings() })
        }
        val view = pairingView
        if (view == null) {
            addView(DesktopAppearance.button(this@MainActivity, "Scan the desktop's pairing code", state.ready && !state.busy) {
                scanPairingCode()
            })
            return@apply
        }
        val flow = pairingFlow.value
        addView(DesktopAppearance.text(this@MainActivity, if (view.working) "Pairing: ${view.phase}…" else "Pairing: ${view.phase}", muted = true))
        // The code to compare shows only in the comparing phase; confirming passes the view's
        // epoch.
        if (view.phase == "comparing" && view.code != null) {
            addView(DesktopAppearance.text(this@MainActivity, "Check that the desktop shows ${view.code}", strong = true))
            addView(DesktopAppearance.button(this@MainActivity, "The codes match", !view.working, primary = true) { flow.confirm(view.epoch) })
        }
        // Send choices use the same switches as the transfer file.
        if (view.sendsAccounts && view.canSend) {
            state.workspace.accounts.forEach { entry -> transferSwitch("account:${entry.id}", "Include ${entry.config.email}", true) }
            transferSwitch("credentials", "Include saved passwords", false)
            transferSwitch("templates", "Include templates", true)
            transferSwitch("focused", "Include inbox rules", true)
            transferSwitch("appearance", "Include appearance", false)
            addView(DesktopAppearance.button(this@MainActivity, "Send to the desktop", !view.working, primary = true) {
                val ids = state.workspace.accounts.map { it.id }.filter { transferChoices["account:$it"] != false }.toSet()
                // requestSend may return an unlock challenge, which opens the device-credential
                // prompt before passwords are sent.
                flow.requestSend(
                    view.epoch, ids, transferChoices["credentials"] == true, transferChoices["templates"] != false,
                    transferChoices["focused"] != false, transferChoices["appearance"] == true,
                )?.let(::unlockForPairing)
            })
        }
        if (view.phase == "peer_decoded") addView(DesktopAppearance.text(this@MainActivity, "The desktop received the transfer."))
        addView(DesktopAppearance.button(this@MainActivity, if (view.phase == "peer_decoded") "Finish pairing" else "Cancel pairing") { flow.cancel() })
    }

    private fun LinearLayout.transferSwitch(key: String, title: String, default: Boolean) =
        switchRow(title, transferChoices[key] ?: default) { transferChoices[key] = it }

    private fun transferSettings(screen: LinearLayout, state: SetupState) = screen.apply {
        if (state.notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, state.notice))
        val review = state.pendingWorkspaceReview
        // A pending import review replaces the whole section.
        if (review != null) {
            transferReview(this, review, state)
            return@apply
        }
        pairingSettings(this, state)
        // While pairing, the file transfer options are hidden.
        if (pairingView != null) return@apply
        addView(DesktopAppearance.text(this@MainActivity, "Save an encrypted transfer file", 17f, strong = true))
        state.workspace.accounts.forEach { entry -> transferSwitch("account:${entry.id}", "Include ${entry.config.email}", true) }
        val contents = TransferContents.entries
        choice("File contents", contents.map { it.label }, contents.indexOf(transferContents)) {
            transferContents = contents[it]
            render()
        }
        transferSwitch("credentials", "Include saved passwords", false)
        // Templates, rules and appearance are offered only for full workspace contents.
        if (transferContents == TransferContents.WORKSPACE) {
            transferSwitch("templates", "Include templates", true)
            transferSwitch("focused", "Include inbox rules", true)
            transferSwitch("appearance", "Include appearance", false)
        }
        field(transferForm, TRANSFER_PASSWORD, secret = true)
        // Saving needs at least one account.
        addView(DesktopAppearance.button(
            this@MainActivity, "Save transfer file", state.ready && !state.busy && state.workspace.accounts.isNotEmpty(), primary = true,
        ) { saveTransferFile.launch("transfer-file") })
        addView(DesktopAppearance.button(this@MainActivity, "Recover from a saved backup", !state.busy) { recovery.open() })
        addView(DesktopAppearance.text(this@MainActivity, "Open an encrypted transfer file", 17f, strong = true))
        field(transferForm, TRANSFER_FILE_PASSWORD, secret = true)
        addView(DesktopAppearance.button(this@MainActivity, "Open transfer file", state.ready && !state.busy) {
            openTransferFile.launch(arrayOf("*/*"))
        })
    }

    /** The workspace recovery screen covers the whole window while it is shown. */
    private fun recoveryScreen() {
        setContentView(ScrollView(this).apply { addView(WorkspaceRecoveryPanel.content(this@MainActivity, recovery.view, recovery)) })
        // Focus goes to the tag the recovery view names, if that view exists.
        recovery.view.focusTag?.let { window.decorView.findViewWithTag<View>(it)?.requestFocus() }
    }

    /** The accounts and parts an opened transfer file holds, to choose from before anything is saved. */
    private fun transferReview(screen: LinearLayout, review: WorkspaceImportReview, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Review the import", 17f, strong = true))
        // Accounts are matched by lowercased email against those already here; matches are listed
        // but cannot be imported.
        val importable = review.manifest.accounts.withIndex().filter { it.value.email.lowercase() !in review.existingEmails }
        review.manifest.accounts.forEachIndexed { index, account ->
            if (importable.none { it.index == index }) {
                addView(DesktopAppearance.text(this@MainActivity, "${account.email}: already on this device", muted = true))
            } else {
                transferSwitch("import:$index", "Import ${account.email}", true)
            }
        }
        review.templateCounts.filterValues { it > 0 }.forEach { (email, count) -> addView(DesktopAppearance.text(this@MainActivity, "$email: $count template(s)", muted = true)) }
        review.focusedCounts.forEach { (email, count) -> addView(DesktopAppearance.text(this@MainActivity, "$email: $count inbox rule(s)", muted = true)) }
        val templates = review.templateCounts.values.any { it > 0 }
        val focused = review.focusedCounts.isNotEmpty()
        if (templates) transferSwitch("import-templates", "Import templates", true)
        if (focused) transferSwitch("import-focused", "Import inbox rules", true)
        review.appearance?.takeIf { review.canApplyAppearance }?.let {
            transferSwitch("import-appearance", "Use the imported appearance (${it.name.lowercase()})", true)
        }
        if (review.manifest.includesCredentials()) transferSwitch("import-credentials", "Import saved passwords", false)
        // An importable account is selected unless its switch was turned off; Import needs at
        // least one.
        val selected = importable.map { it.index }.filter { transferChoices["import:$it"] != false }.toSet()
        addView(DesktopAppearance.button(this@MainActivity, "Import selected", !state.busy && selected.isNotEmpty(), primary = true) {
            model.importReviewed(
                selected,
                templates && transferChoices["import-templates"] != false,
                focused && transferChoices["import-focused"] != false,
                review.canApplyAppearance && transferChoices["import-appearance"] != false,
                transferChoices["import-credentials"] == true,
            )
            // Import choices are cleared after import or cancel, so the next review starts from
            // the defaults.
            transferChoices.keys.removeAll { it.startsWith("import") }
        })
        addView(DesktopAppearance.button(this@MainActivity, "Cancel import", !state.busy) {
            transferChoices.keys.removeAll { it.startsWith("import") }
            model.cancelImport()
        })
    }

    private companion object {
        const val SETTINGS_SECTION = "settingsSection"
        const val RECOVERY_REQUEST = "recoveryRequest"
        /**
         * Request code for Gmail consent results in onActivityResult.
         */
        const val GMAIL_CONSENT = 0x6d61
        /**
         * Names in the Colour dialog, in the order MailboxColours.palette is indexed.
         */
        val COLOUR_NAMES = listOf("Green", "Blue", "Red", "Purple", "Orange", "Teal", "Brown", "Slate")
        /**
         * Preset offline quotas in bytes, from 1 MiB (1 shl 20) to 100 GiB (100 shl 30).
         */
        val CACHE_QUOTAS = listOf(1L shl 20, 64L shl 20, 256L shl 20, 1L shl 30, 4L shl 30, 16L shl 30, 100L shl 30)
        /**
         * These hints double as searchForm keys.
         */
        const val SEARCH_AFTER = "On or after (YYYY-MM-DD)"
        const val SEARCH_BEFORE = "Before (YYYY-MM-DD)"
        const val INDEXING = "Indexing saved mail for search…"
        /**
         * search compares the notice with this text to show Restart indexing.
         */
        const val INDEX_STOPPED = "Search indexing stopped. Results may miss recent mail."
        /**
         * Request code for reply context consent results in onActivityResult.
         */
        const val REPLY_CONTEXT_CONSENT = 7101
        /**
         * The password hints double as transferForm keys.
         */
        const val TRANSFER_PASSWORD = "Password for the new file (12 or more characters)"
        const val TRANSFER_FILE_PASSWORD = "Password of the file to open"
        /**
         * Weak biometrics or the device PIN, pattern or password; used for the app lock and the
         * pairing unlock.
         */
        const val LOCK_AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}

/** Offers to update a Google agenda whose event changed while an edit was open. */
fun showChangeRecovery(agenda: GoogleCalendarAgenda, activity: MainActivity) {
    // The dialog is tracked and dismissed with the activity like its other private dialogs.
    activity.privateDialogBuilder()
        .setTitle("Event changed")
        .setMessage("This event changed in ${agenda.calendar.title}. Update the agenda from Google, then review your change again.")
        .setPositiveButton("Update from Google") { _, _ -> activity.updateGoogleAgenda(agenda) }
        .setNegativeButton("Close", null)
        .show()
}
