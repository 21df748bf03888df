package app.garrania.android

import android.app.AlertDialog
import android.app.Dialog
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.Formatter
import app.garrania.transfer.Connection
import app.garrania.transfer.TransportSecurity
import android.widget.ScrollView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * User-facing text; keep the Settings → Accounts path in step with the menu labels.
 */
private const val FOLDER_SIGN_IN_NOTICE = "Sign in under Settings → Accounts to check the server. Saved messages are available here."

private const val MAIL_OPTIONS_BUTTON = "more-mail-options"

/**
 * The app's one workspace screen: mail, search, tools, outbox, saved sent, calendar and settings.
 * It renders the SetupState that SetupModel publishes, and owns the flows that need an activity:
 * the app lock prompt, private dialogs and the destination navigation.
 */
class MainActivity : FragmentActivity() {
    val model: SetupModel by viewModels()
    private val lockModel: AppLockModel by viewModels()
    private val emlSession: LocalEmlSession by viewModels()
    private var emlShown: LocalEmlSession.Request? = null
    private val emlPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val origin = emlSession.pendingPickerOrigin
        emlSession.pendingPickerOrigin = null
        if (uri != null) {
            openEml(LocalEmlSession.Request(uri, origin))
        } else {
            window.decorView.findViewWithTag<View>(MAIL_OPTIONS_BUTTON)?.let { it.post(RestoreCancelledEmlPickerFocus(it, this)) }
        }
    }
    private val navigation = WorkspaceNavigation(::render)
    private val privateDialogs = mutableListOf<Dialog>()
    private var settingsSection: SettingsSection? = null
    private var lockPrompt: BiometricPrompt? = null
    private var lockNotice = ""
    private var foregroundProgress = ""
    private lateinit var dateTimeObserver: MailDateTimeObserver
    private var updateSettingsOpened = false
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshCurrentAppUpdates()
    }
    private val googleCalendarFlow = lazy {
        GoogleCalendarFlow(this, model.worker, Handler(mainLooper), model::reminderSession, changed = { render() })
    }

    val current: SetupState? get() = model.state.value
    var shownInvitationReader: MessageReader? = null
    var shownInvitationAttempt = 0L
    var searchViewGeneration = 0L

    private val lockGate: AppLockGate get() = lockModel.gate

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(DesktopAppearance.themedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navigation.restore(savedInstanceState)
        settingsSection = savedInstanceState?.getString(SETTINGS_SECTION)
            ?.let { key -> SettingsSection.entries.firstOrNull { it.key == key } }
        dateTimeObserver = MailDateTimeObserver(this) { MailDateTime.refresh(window.decorView) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!back()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
        model.state.observe(this) { render() }
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        lockGate.start(getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)
        dateTimeObserver.start()
        LocalCalendarReminders.attach(model)
        ContextCompat.registerReceiver(
            this, updateReceiver, IntentFilter(AppUpdates.CHECK_FINISHED).apply { addAction(UpdateDownloads.CHANGED) },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        render()
        if (lockGate.consumeAutomaticUnlock()) requestLock(AppLockPurpose.UNLOCK)
    }

    override fun onResume() {
        super.onResume()
        if (updateSettingsOpened) {
            updateSettingsOpened = false
            AppUpdates.allowReminderAfterNotificationSettings(this)
            AppUpdates.remindAboutCheckedOffer(this)
        }
        AppUpdates.checkAutomatically(this)
    }

    override fun onStop() {
        unregisterReceiver(updateReceiver)
        lockGate.stop(isChangingConfigurations)
        dateTimeObserver.stop()
        LocalCalendarReminders.detach(model)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        navigation.save(outState)
        settingsSection?.let { outState.putString(SETTINGS_SECTION, it.key) }
    }

    override fun onDestroy() {
        if (googleCalendarFlow.isInitialized()) googleCalendarFlow.value.close()
        lockPrompt?.cancelAuthentication()
        privateDialogs.toList().forEach(Dialog::dismiss)
        privateDialogs.clear()
        super.onDestroy()
    }

    fun dp(value: Int): Int = DesktopAppearance.dp(this, value)

    /** Dialogs built here are tracked, dismissed with the activity and kept out of screenshots. */
    fun privateDialogBuilder(): AlertDialog.Builder = TrackedDialogBuilder(this, PrivateDialogTracker(this))

    fun trackPrivateDialog(dialog: Dialog) {
        privateDialogs += dialog
        dialog.setOnDismissListener { privateDialogs -= dialog }
    }

    /** Work that shows or changes private mail goes on only while this screen is alive and unlocked. */
    fun replyCurrent(): Boolean = !isFinishing && !isDestroyed && lockGate.open

    fun canShowEml(): Boolean = replyCurrent()

    fun updateForegroundInboxProgress(progress: String) {
        foregroundProgress = progress
        render()
    }

    fun openAndroidAppSettings() {
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
        )
    }

    fun openUpdateNotificationSettings() {
        updateSettingsOpened = true
        startActivity(
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, AppUpdates.NOTIFICATION_CHANNEL),
        )
    }

    fun refreshCurrentAppUpdates() = render()

    fun updateGoogleAgenda(agenda: GoogleCalendarAgenda) = googleCalendarFlow.value.update(agenda)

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
        when (intent?.action) {
            AppUpdates.OPEN -> openSettings(SettingsSection.ABOUT)
            Intent.ACTION_VIEW -> EmlFiles.fromIntent(intent)?.let { openEml(LocalEmlSession.Request(it, null)) }
            MailWidget.OPEN -> intent.getStringExtra(MailWidget.DESTINATION)
                ?.let { name -> WorkspaceDestination.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
                ?.let(navigation::open)
        }
    }

    private fun openSettings(section: SettingsSection?) {
        settingsSection = section
        navigation.open(WorkspaceDestination.SETTINGS)
        render()
    }

    /** Back leaves a Settings section, then Settings, then the mail side screens; false lets the system act. */
    private fun back(): Boolean {
        when (navigation.destination) {
            WorkspaceDestination.SETTINGS -> if (settingsSection != null) {
                settingsSection = null
                render()
            } else {
                navigation.leaveSettings()
            }
            WorkspaceDestination.MAIL -> if (current?.reader != null) model.closeMessage() else return false
            WorkspaceDestination.CALENDAR -> return false
            else -> navigation.open(WorkspaceDestination.MAIL)
        }
        return true
    }

    private fun authenticationAvailable() = try {
        BiometricManager.from(this).canAuthenticate(LOCK_AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS
    } catch (_: Throwable) {
        false
    }

    /** Starts a device authentication for turning the lock on or off, or for unlocking. */
    private fun requestLock(purpose: AppLockPurpose) {
        val attempt = lockGate.begin(purpose, authenticationAvailable())
        if (attempt == null) {
            if (!authenticationAvailable()) lockNotice = "Set up a screen lock in Android settings to use the app lock."
            render()
            return
        }
        lockNotice = ""
        val prompt = BiometricPrompt(this, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            private fun finish(success: Boolean) {
                if (isFinishing || isDestroyed || lockGate.active != attempt) return
                lockNotice = if (lockGate.complete(attempt, success)) "" else "Authentication did not finish."
                render()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = finish(true)

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = finish(false)
        })
        lockPrompt = prompt
        try {
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(
                        when (purpose) {
                            AppLockPurpose.ENABLE -> "Turn on app lock"
                            AppLockPurpose.DISABLE -> "Turn off app lock"
                            AppLockPurpose.UNLOCK -> "Unlock STRIPS/flow"
                        },
                    )
                    .setSubtitle("Use your fingerprint, face, or device screen lock.")
                    .setAllowedAuthenticators(LOCK_AUTHENTICATORS)
                    .build(),
            )
        } catch (_: Exception) {
            lockGate.complete(attempt, false)
            lockNotice = "Device authentication could not start."
        }
        render()
    }

    private fun render() {
        if (isFinishing || isDestroyed) return
        val state = current ?: return
        if (!lockGate.open) {
            setContentView(lockCover())
            return
        }
        emlSession.request?.takeIf { it !== emlShown }?.let(::openEml)
        val destination = navigation.destination
        val reading = destination == WorkspaceDestination.MAIL && state.reader != null &&
            !DesktopAppearance.supportsMailSplit(resources.configuration)
        val content = when (destination) {
            WorkspaceDestination.MAIL -> if (reading) reader(state) else inbox(state)
            WorkspaceDestination.SEARCH -> search(state)
            WorkspaceDestination.TOOLS -> tools(state)
            WorkspaceDestination.OUTBOX -> outbox(state)
            WorkspaceDestination.SAVED_SENT -> savedSent(state)
            WorkspaceDestination.CALENDAR -> calendar(state)
            WorkspaceDestination.SETTINGS -> settings(state)
        }
        val previous = window.decorView.findViewWithTag<ScrollView>("workspace-scroll")
            ?.takeIf { renderedDestination == destination }?.scrollY
        renderedDestination = destination
        val fixed = WorkspaceChrome.fixedControls(this, content)
        val inboxShown = destination == WorkspaceDestination.MAIL && !reading
        val body = if (inboxShown) mailBody(state, content as LinearLayout) else content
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
                scrollContent = !inboxShown,
                headerAction = DesktopAppearance.accountsAction(
                    this,
                    enabled = true,
                    selected = destination == WorkspaceDestination.SETTINGS,
                ) { openSettings(null) },
                fixedControls = fixed,
                bottomContent = if (inboxShown) inboxFooter else null,
            ),
        )
        if (previous != null) {
            window.decorView.findViewWithTag<ScrollView>("workspace-scroll")?.let { scroll ->
                scroll.viewTreeObserver.addOnPreDrawListener(RestoreScrollOnPreDraw(scroll, previous))
            }
        }
    }

    private var renderedDestination: WorkspaceDestination? = null
    private var inboxFooter: View? = null

    private fun lockCover() = DesktopAppearance.workspace(
        this,
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            tag = "app-lock-cover"
            setPadding(dp(24), dp(32), dp(24), dp(24))
            addView(DesktopAppearance.text(this@MainActivity, "STRIPS/flow is locked", 22f, strong = true))
            addView(DesktopAppearance.text(this@MainActivity, "Your mail stays hidden until you unlock.", muted = true))
            if (lockNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, lockNotice))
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

    private fun column(tag: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        this.tag = tag
        setPadding(dp(16), dp(8), dp(16), dp(16))
    }

    private fun heading(tag: String, value: String) =
        DesktopAppearance.text(this, value, 20f, strong = true).apply { this.tag = tag }

    private fun backTo(tag: String, label: String, action: () -> Unit) =
        DesktopAppearance.button(this, label, fillWidth = false, action = action).apply { this.tag = tag }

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
            listOf("unread" to "Unread", "read" to "Read").forEach { (value, label) ->
                val on = state.mailReadFilter == value
                addView(InboxChrome.filter(DesktopAppearance.button(this@MainActivity, label, state.ready, fillWidth = false) {
                    model.filterInbox(if (on) "all" else value, state.mailCategoryFilter, state.mailAccountFilter)
                }, on))
            }
            listOf("priority" to "Priority", "other" to "Other").forEach { (value, label) ->
                val on = state.mailCategoryFilter == value
                addView(InboxChrome.filter(DesktopAppearance.button(this@MainActivity, label, state.ready, fillWidth = false) {
                    model.filterInbox(state.mailReadFilter, if (on) "all" else value, state.mailAccountFilter)
                }, on))
            }
        })
        if (state.workspace.accounts.size > 1 || state.mailAccountFilter != null) {
            val mailboxes = listOf<String?>(null) + state.workspace.accounts.map { it.id }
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
        val notice = listOf(state.notice, state.mailNotice, foregroundProgress).filter { it.isNotEmpty() }
        if (notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, notice.joinToString("\n"), muted = true))
        addView(DownloadedInboxList(this@MainActivity).apply {
            tag = "inbox-list"
            state.mailRows.forEach { row ->
                add(
                    DesktopAppearance.message(
                        this@MainActivity,
                        subject = row.subject,
                        sender = row.from,
                        mailbox = state.workspace.accounts.firstOrNull { it.id == row.account }?.config?.email ?: row.account,
                        unread = row.unread,
                        selected = state.reader?.key == row.key,
                        selecting = false,
                        enabled = state.ready,
                        open = { model.openMessage(row.key) },
                        toggle = {},
                        account = row.account,
                        dateMillis = row.dateMillis,
                    ),
                    row.key,
                )
            }
            if (state.nextMail) {
                add(DesktopAppearance.button(this@MainActivity, "Older messages", state.ready) { model.refreshInbox(older = true) })
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(LinearLayout(this@MainActivity).apply {
            tag = "inbox-status-content"
            orientation = LinearLayout.VERTICAL
            if (state.foregroundInboxChecking) {
                addView(DesktopAppearance.button(this@MainActivity, "Stop checking mail", fillWidth = false) {
                    model.stopMailCheck()
                }.apply { tag = "inbox-stop-operation" })
            }
        })
        addView(InboxChrome.compose(this@MainActivity, enabled = false) {})
    }

    /** Moves the inbox's compose button and footer out, and puts the reader beside it when the screen is wide. */
    private fun mailBody(state: SetupState, content: LinearLayout): View {

        val compose = InboxChrome.takeCompose(content)
        inboxFooter = InboxChrome.takeFooter(this, content)
        val list = content.findViewWithTag<DownloadedInboxList>("inbox-list")
        content.removeView(list)
        if (!DesktopAppearance.supportsMailSplit(resources.configuration)) {
            return LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                tag = "mail-inbox"
                (0 until content.childCount).map(content::getChildAt).forEach {
                    content.removeView(it)
                    addView(it)
                }
                addView(InboxChrome.body(this@MainActivity, list, compose),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            }
        }
        return DesktopAppearance.mailSplit(
            this,
            list,
            reader(state),
            inboxControls = content.takeIf { it.childCount > 0 },
            inboxCompose = compose,
        )
    }

    private fun reader(state: SetupState): View = column("mail-reader").apply {
        val reader = state.reader
        if (reader == null) {
            addView(DesktopAppearance.text(this@MainActivity, "Choose a message to read it here.", muted = true))
            return@apply
        }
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
        if (!reader.offline) {
            addView(DesktopAppearance.button(this@MainActivity, "Load body", !reader.bodyLoadAttempted, primary = true) {
                model.loadBody()
            }.apply { tag = "reader-load-body" })
        }
        val html = reader.html
        if (html != null) {
            addView(MailBodyView(this@MainActivity).apply {
                tag = "reader-body"
                openLink = { url -> MessageLinks.intent(url)?.let(::startActivity) }
                showBody(html)
            })
        } else {
            reader.plain?.let { addView(DesktopAppearance.text(this@MainActivity, it).apply { tag = "reader-body" }) }
        }
        incomingFiles(this, reader, state)
    }

    /** The open IMAP message's attachments, each opening in another app. */
    private fun incomingFiles(screen: LinearLayout, reader: MessageReader, state: SetupState) = screen.apply {
        val files = reader.files?.takeIf { it.isNotEmpty() } ?: return@apply
        addView(DesktopAppearance.text(this@MainActivity, "Attachments (${files.size})", 17f, strong = true))
        if (reader.attachmentNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, reader.attachmentNotice))
        files.forEach { file ->
            val label = "Open ${file.name} · ${Formatter.formatShortFileSize(this@MainActivity, file.bytes)}"
            addView(DesktopAppearance.button(this@MainActivity, label, state.imapAttachmentDownloadKey == null) {
                model.openIncomingFile(file) { prepared ->
                    try {
                        startActivity(prepared.intent())
                    } catch (_: ActivityNotFoundException) {
                        AttachmentOpening.discard(this@MainActivity, prepared)
                        reader.attachmentNotice = "Install an app that can open this attachment type."
                        render()
                    }
                }
            })
        }
    }

    private fun mailOptions() {
        val choices = listOf(
            "Mail tools" to WorkspaceDestination.TOOLS,
            "Outbox" to WorkspaceDestination.OUTBOX,
            "Sent from this device" to WorkspaceDestination.SAVED_SENT,
        )
        privateDialogBuilder()
            .setTitle("Mail options")
            .setItems((choices.map { it.first } + "Open .eml").toTypedArray()) { _, which ->
                if (which < choices.size) {
                    navigation.open(choices[which].second)
                } else {
                    emlSession.pendingPickerOrigin = LocalEmlSession.MailOptionsOrigin(current?.mailAccountFilter, current?.reader?.key)
                    emlPicker.launch(arrayOf("message/rfc822"))
                }
            }
            .show()
    }

    /** Reads the chosen or viewed .eml file off the main thread, then shows it in an EmlReader. */
    private fun openEml(request: LocalEmlSession.Request) {
        emlSession.request = request
        emlShown = request
        lifecycleScope.launch {
            val opened = try {
                withContext(Dispatchers.IO) { readPendingEml(this@MainActivity, request) }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (emlSession.request === request) emlSession.request = null
                emlShown = null
                val problem = (failure as? EmlOpenException)?.problem ?: EmlOpenProblem.UNAVAILABLE
                privateDialogBuilder().setMessage(problem.message).setPositiveButton("Close", null).show()
                return@launch
            }
            if (emlSession.request !== request) return@launch
            if (!canShowEml()) {
                // Shown by the next render once the app is unlocked.
                emlShown = null
                return@launch
            }
            EmlReader(this@MainActivity, lifecycleScope, opened, ::privateDialogBuilder, ::canShowEml) {
                if (emlSession.request === request && !isChangingConfigurations) emlSession.request = null
                if (emlShown === request) emlShown = null
            }.show()
        }
    }

    private fun search(state: SetupState) = column("mail-search").apply {
        addView(heading("search-heading", "Search saved mail"))
        addView(DesktopAppearance.text(this@MainActivity, state.searchNotice ?: "Search looks through mail saved on this device.", muted = true))
    }

    private fun tools(state: SetupState) = column("mail-tools").apply {
        addView(backTo("mail-tools-back", "Back to inbox") { navigation.open(WorkspaceDestination.MAIL) })
        addView(heading("mail-tools-heading", "Mail tools"))
        addView(DesktopAppearance.text(this@MainActivity, "${state.workspace.accounts.size} mailboxes on this device.", muted = true))
    }

    private fun outbox(state: SetupState) = column("mail-outbox").apply {
        addView(backTo("mail-outbox-back", "Back to inbox") { navigation.open(WorkspaceDestination.MAIL) })
        addView(heading("mail-outbox-heading", "Outbox"))
        if (state.outbox.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "Nothing is waiting to be sent.", muted = true))
        state.outbox.forEach { row ->
            addView(DesktopAppearance.text(this@MainActivity, "${row.subject.ifEmpty { "(No subject)" }} · ${row.status}"))
        }
    }

    private fun savedSent(state: SetupState) = column("mail-saved-sent").apply {
        addView(backTo("mail-saved-sent-back", "Back to inbox") { navigation.open(WorkspaceDestination.MAIL) })
        addView(heading("mail-saved-sent-heading", "Sent from this device"))
        addView(DesktopAppearance.text(this@MainActivity, if (state.savedSentHistory == null) "Choose a mailbox to see what was sent from this device." else "", muted = true))
    }

    private fun calendar(state: SetupState) = column("calendar-agenda").apply {
        addView(heading("calendar-agenda-heading", "Calendar"))
        state.calendarRecovery.notice().takeIf { it.isNotEmpty() }?.let {
            addView(DesktopAppearance.text(this@MainActivity, it))
        }
        addView(DesktopAppearance.text(this@MainActivity, if (state.agenda == null) "Connect a calendar under Settings → Accounts & calendars." else "", muted = true))
    }

    private fun settings(state: SetupState) = column("settings-screen").apply {
        val section = settingsSection
        addView(backTo("settings-back", if (section == null) "Back to ${navigation.settingsOriginLabel()}" else "Back to settings") { back() })
        addView(heading("settings-heading", section?.title ?: "Settings"))
        if (section == null) {
            SettingsSection.entries.forEach { entry ->
                addView(DesktopAppearance.button(this@MainActivity, entry.title) { settingsSection = entry; render() }.apply {
                    tag = "settings-${entry.key}"
                    contentDescription = "${entry.title}. ${entry.description}"
                })
                addView(DesktopAppearance.text(this@MainActivity, entry.description, 13f, muted = true))
            }
            return@apply
        }
        addView(DesktopAppearance.text(this@MainActivity, section.description, muted = true))
        when (section) {
            SettingsSection.ACCOUNTS -> accountSettings(this, state)
            SettingsSection.NOTIFICATIONS -> notificationSettings(this)
            SettingsSection.APPEARANCE -> appearanceSettings(this)
            SettingsSection.PRIVACY -> privacySettings(this)
            SettingsSection.ABOUT -> aboutSettings(this)
            else -> Unit
        }
    }

    /** A settings row: a button naming the choice and its current value, opening a list of the values. */
    private fun LinearLayout.choice(title: String, labels: List<String>, selected: Int, chosen: (Int) -> Unit) {
        addView(DesktopAppearance.button(this@MainActivity, "$title: ${labels[selected]}") {
            privateDialogBuilder()
                .setTitle(title)
                .setSingleChoiceItems(labels.toTypedArray(), selected) { dialog, which ->
                    dialog.dismiss()
                    chosen(which)
                }
                .show()
        })
    }

    private fun LinearLayout.switchRow(title: String, on: Boolean, changed: (Boolean) -> Unit) {
        addView(DesktopAppearance.button(this@MainActivity, "$title: ${if (on) "On" else "Off"}") {
            changed(!on)
            render()
        }.apply { contentDescription = title; isSelected = on })
    }

    private val accountForm = mutableMapOf(
        "IMAP port" to "993", "SMTP port" to "465", "IMAP security" to "TLS", "SMTP security" to "TLS",
    )

    /** A text field whose value lives in [values] under its hint, so a re-render keeps what was typed. */
    private fun LinearLayout.field(values: MutableMap<String, String>, hint: String, secret: Boolean = false) {
        addView(EditText(this@MainActivity).apply {
            this.hint = hint
            contentDescription = hint
            setText(values[hint].orEmpty())
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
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
            val verified = entry.id in state.incomingVerified && entry.id in state.outgoingVerified
            addView(DesktopAppearance.text(this@MainActivity, entry.config.email, strong = true))
            addView(DesktopAppearance.text(
                this@MainActivity,
                if (verified) "Verified on this device" else entry.config.setupRequirement(),
                muted = true,
            ))
            if (entry.config.connection is Connection.Imap && !verified) {
                val hint = "New password for ${entry.config.email}"
                field(accountForm, hint, secret = true)
                addView(DesktopAppearance.button(this@MainActivity, "Save password", state.ready && !state.busy) {
                    val password = accountForm.remove(hint).orEmpty()
                    model.setImapPassword(entry.id, password)
                })
            }
        }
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
            val password = form["Password"].orEmpty()
            form.remove("Password")
            model.addImapAccount(settings, password)
        })
    }

    private fun notificationSettings(screen: LinearLayout) = screen.apply {
        val prefs = BackgroundSyncPrefs(this@MainActivity)
        switchRow("Check mail in the background", prefs.enabled) {
            prefs.configure(it)
            BackgroundInboxSync.reconcile(this@MainActivity)
        }
        switchRow("Only on unmetered networks", prefs.unmetered) {
            prefs.configure(prefs.enabled, unmetered = it)
            BackgroundInboxSync.reconcile(this@MainActivity)
        }
        addView(DesktopAppearance.button(this@MainActivity, "Android notification settings") { openAndroidAppSettings() })
    }

    private fun appearanceSettings(screen: LinearLayout) = screen.apply {
        val themes = listOf("system" to "Follow system", "light" to "Light", "dark" to "Dark")
        choice("Theme", themes.map { it.second }, themes.indexOfFirst { it.first == DesktopAppearance.preference(this@MainActivity) }.coerceAtLeast(0)) {
            DesktopAppearance.savePreference(this@MainActivity, themes[it].first)
            recreate()
        }
        val sizes = DesktopAppearance.textSizes
        choice("Text size", listOf("Follow system", "Larger", "Largest"), sizes.indexOf(DesktopAppearance.textSize(this@MainActivity))) {
            DesktopAppearance.saveTextSize(this@MainActivity, sizes[it])
            recreate()
        }
        val swipes = InboxSwipePrefs(this@MainActivity)
        val actions = InboxSwipeAction.entries
        listOf(true to "Swipe left", false to "Swipe right").forEach { (left, title) ->
            choice(title, actions.map { it.label }, actions.indexOf(swipes.action(left))) {
                swipes.save(left, actions[it])
                render()
            }
        }
        val autoRead = ReaderAutoReadPrefs(this@MainActivity)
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
            AppUpdates.checkAsync(context, refresh)
            render()
        })
        val ready = AppUpdates.readyRelease(context)
        val offer = AppUpdates.available(context)
        if (ready != null) {
            addView(DesktopAppearance.button(context, "Install version ${ready.name}", primary = true) {
                AppUpdates.install(context, ready, ::replyCurrent)
            })
        }
        if (offer != null && offer != ready && !UpdateDownloads.busy()) {
            val label = if (UpdateDownloads.request(context) != null) "Resume download" else "Download version ${offer.name}"
            addView(DesktopAppearance.button(context, label, primary = true) { AppUpdates.download(context, offer, refresh) })
        }
        AppUpdates.foregroundOffer(context)?.takeIf { it != ready && !UpdateDownloads.busy() }?.let { shown ->
            addView(DesktopAppearance.button(context, "Not now") {
                AppUpdates.dismissOffer(context, shown)
                render()
            })
        }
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
        val pages = noticePages(OpenSourceNotices.read(this, entry))
        privateDialogBuilder()
            .setTitle(if (pages.size > 1) "${entry.title} (${page + 1} of ${pages.size})" else entry.title)
            .setMessage(pages[page])
            .setPositiveButton("Close", null)
            .apply { if (page + 1 < pages.size) setNeutralButton("Next page") { _, _ -> showNotice(entry, page + 1) } }
            .show()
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
            addView(DesktopAppearance.button(this@MainActivity, "Turn off app lock", lockGate.active == null) {
                requestLock(AppLockPurpose.DISABLE)
            })
            addView(DesktopAppearance.button(this@MainActivity, "Lock now", lockGate.active == null) {
                if (lockGate.lockNow()) render()
            })
        } else {
            addView(DesktopAppearance.button(this@MainActivity, "Turn on app lock", lockGate.active == null) {
                requestLock(AppLockPurpose.ENABLE)
            })
        }
    }

    private companion object {
        const val SETTINGS_SECTION = "settingsSection"
        const val LOCK_AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}

/** Offers to update a Google agenda whose event changed while an edit was open. */
fun showChangeRecovery(agenda: GoogleCalendarAgenda, activity: MainActivity) {
    activity.privateDialogBuilder()
        .setTitle("Event changed")
        .setMessage("This event changed in ${agenda.calendar.title}. Update the agenda from Google, then review your change again.")
        .setPositiveButton("Update from Google") { _, _ -> activity.updateGoogleAgenda(agenda) }
        .setNegativeButton("Close", null)
        .show()
}
