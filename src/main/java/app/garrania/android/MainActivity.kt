package app.garrania.android

import android.app.AlertDialog
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.graphics.Typeface
import android.text.Spanned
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
import app.garrania.transfer.Connection
import app.garrania.transfer.TransportSecurity
import android.widget.ScrollView
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.MailNotificationSettings
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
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
    private val navigation = WorkspaceNavigation(::render)
    private val privateDialogs = mutableListOf<Dialog>()
    private var settingsSection: SettingsSection? = null
    private var lockPrompt: BiometricPrompt? = null
    private var lockNotice = ""
    private var foregroundProgress = ""
    private lateinit var dateTimeObserver: MailDateTimeObserver
    private var attachmentSelection: AttachmentSelection? = null
    private val contactSignal = CancellationSignal()
    private var draftView = DraftViewState(0, 0, bodyFocused = false, recipientsExpanded = false, formattingExpanded = false)
    private var draftFocus: String? = null
    private val attachPicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val selection = attachmentSelection
        attachmentSelection = null
        if (uris.isNotEmpty() && selection?.valid() == true) model.whenOpen { model.attach(uris) }
    }
    private val contactPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@registerForActivityResult
        DeviceContactEmail.submit(contentResolver, uri, contactSignal) { picked ->
            runOnUiThread {
                picked.onSuccess(model::addRecipient).onFailure {
                    current?.draft?.saveStatus = "The contact's address could not be added (${it.message})."
                    render()
                }
            }
        }
    }
    private val googleCalendarFlow = lazy {
        GoogleCalendarFlow(this, model.worker, Handler(mainLooper), model::reminderSession, changed = { render() })
    }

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
            val saved = current?.notificationReplies?.firstOrNull { it.ticket.id == ticket }?.ticket
            if (restored && saved != null) model.sendNotificationReply(saved, ::replyCurrent) {} else render()
        }
    }
    private var replySignIn: GoogleSignInView? = null
    private var replyConsentOpen = false

    val current: SetupState? get() = model.state.value
    var shownInvitationReader: MessageReader? = null
    var shownInvitationAttempt = 0L
    var searchViewGeneration = 0L

    private val lockGate: AppLockGate get() = lockModel.gate
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { render() }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(DesktopAppearance.themedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navigation.restore(savedInstanceState)
        attachmentSelection = AttachmentSelection.restore(savedInstanceState)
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
        model.enter()
        render()
        if (lockGate.consumeAutomaticUnlock()) requestLock(AppLockPurpose.UNLOCK)
    }

    override fun onStop() {
        lockGate.stop(isChangingConfigurations)
        dateTimeObserver.stop()
        LocalCalendarReminders.detach(model)
        if (!isChangingConfigurations) model.leave()
        if (replyContextFlow.isInitialized()) replyContextFlow.value.background(replyConsentOpen)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        navigation.save(outState)
        attachmentSelection?.save(outState)
        settingsSection?.let { outState.putString(SETTINGS_SECTION, it.key) }
    }

    override fun onDestroy() {
        if (googleCalendarFlow.isInitialized()) googleCalendarFlow.value.close()
        if (replyContextFlow.isInitialized()) replyContextFlow.value.close()
        lockPrompt?.cancelAuthentication()
        contactSignal.cancel()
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
            MailWidget.OPEN -> intent.getStringExtra(MailWidget.DESTINATION)
                ?.let { name -> WorkspaceDestination.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
                ?.let(navigation::open)
            NotificationReplyInput.OPEN_SAVED -> {
                navigation.open(WorkspaceDestination.TOOLS)
                model.refreshNotificationReplies()
            }
            MailNotifications.OPEN_MAIL, MailNotifications.CHANGE_MAIL ->
                MailNotificationTarget.fromIntent(this, intent)?.let { target ->
                    navigation.open(WorkspaceDestination.MAIL)
                    model.openNotification(target)
                }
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
        val destination = navigation.destination
        val composing = destination == WorkspaceDestination.MAIL && state.draft != null
        val reading = destination == WorkspaceDestination.MAIL && state.reader != null &&
            !DesktopAppearance.supportsMailSplit(resources.configuration)
        if (composing) rememberDraftFocus()
        val content = when (destination) {
            WorkspaceDestination.MAIL -> if (composing) composer(state) else if (reading) reader(state) else inbox(state)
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
        val inboxShown = destination == WorkspaceDestination.MAIL && !reading && !composing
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
        if (composing) restoreDraftFocus()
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
                        selected = state.reader?.matchesDisplayKey(row.key) == true,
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
            addView(InboxBackgroundStatus(
                this@MainActivity, state.mailRows.size, state.mailRows.count { it.unread }, state.ready,
            ) { openSettings(SettingsSection.NOTIFICATIONS) })
            if (state.foregroundInboxChecking) {
                addView(DesktopAppearance.button(this@MainActivity, "Stop checking mail", fillWidth = false) {
                    model.stopMailCheck()
                }.apply { tag = "inbox-stop-operation" })
            }
        })
        sendNotice(this, state)
        addView(InboxChrome.compose(this@MainActivity, enabled = state.ready && state.workspace.accounts.isNotEmpty()) {
            model.compose()
        })
    }

    /** "Sending…" with Undo after a message is queued, or what went wrong with the undo. */
    private fun sendNotice(screen: LinearLayout, state: SetupState) {
        val notice = state.sendNotice?.takeIf { !it.undone && state.draft == null } ?: return
        screen.addView(DesktopAppearance.text(this, notice.problem ?: "Sending… The message leaves after a short wait.").apply { tag = "compose-send-notice" })
        screen.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            if (notice.problem == null) addView(DesktopAppearance.button(this@MainActivity, "Undo", fillWidth = false) { model.undoSend() })
            addView(DesktopAppearance.button(this@MainActivity, "Dismiss", fillWidth = false) { model.dismissSendNotice() })
        })
    }

    private fun composer(state: SetupState): View {
        val draft = state.draft!!
        val header = column("composer-header").apply {
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(backTo("composer-close", "Back to inbox") { model.closeDraft() })
                addView(DesktopAppearance.button(this@MainActivity, "Send", state.ready && !draft.handingOff, primary = true, fillWidth = false) {
                    model.send()
                }.apply { tag = "composer-send" })
            })
            addView(heading("composer-heading", if (draft.replyContext != null) "Reply" else "New message"))
            addView(DesktopAppearance.text(this@MainActivity, "From: " + (state.workspace.accounts.firstOrNull { it.id == draft.account }?.config?.email ?: draft.account), muted = true))
            addView(DesktopAppearance.text(this@MainActivity, draft.saveStatus, 13f, muted = true).apply { tag = "composer-status" })
            listOfNotNull(draft.signatureNotice.takeIf { it.isNotEmpty() }, state.sendNotice?.takeIf { it.account == draft.account }?.problem)
                .forEach { addView(DesktopAppearance.text(this@MainActivity, it)) }
        }
        val sheet = ComposerAppearance.sheet(this).apply {
            draftField(draft, "To", draft.to) { draft.to = it; model.suggestRecipients("To", it) }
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
                setText(draft.html?.let { runCatching { RichComposeBody.decode(it) }.getOrNull() } ?: draft.body)
                ComposerAppearance.input(this)
                addTextChangedListener(DraftFieldTextWatcher({ value ->
                    draft.body = value
                    draft.html = richBody(text)
                }, this@MainActivity, draft))
            })
            draft.attachments.forEach {
                addView(DesktopAppearance.text(this@MainActivity, "${it.name} · ${(it.bytes + 1023) / 1024} KB", 13f, muted = true))
            }
        }
        val tools = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            tag = "composer-tools"
            fun add(tool: View) = addView(tool, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            add(ComposerAppearance.tool(this@MainActivity, "Attach", "Attach files", R.drawable.flow_attach, state.ready) {
                attachmentSelection = AttachmentSelection(UUID.randomUUID().toString(), draft.account, draft.revision, SystemClock.elapsedRealtime())
                attachPicker.launch(arrayOf("*/*"))
            })
            add(ComposerAppearance.tool(this@MainActivity, "Contacts", "Add a recipient from contacts", R.drawable.flow_contacts, true) {
                contactPicker.launch(DeviceContactEmail.intent())
            })
            add(ComposerAppearance.tool(this@MainActivity, "Format", "Bold, italic, underline", R.drawable.flow_format, true) {
                draftView = draftView.copy(formattingExpanded = !draftView.formattingExpanded)
                render()
            }.apply { isSelected = draftView.formattingExpanded })
            add(ComposerAppearance.tool(this@MainActivity, "More", "More compose actions", R.drawable.flow_more, true) { composerActions(draft) })
        }
        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            draft.recipientChoices?.takeIf { it.rows.isNotEmpty() }?.let { choices ->
                addView(DesktopAppearance.text(this@MainActivity, "Suggestions from ${choices.source}", 13f, muted = true))
                choices.rows.forEach { choice ->
                    addView(DesktopAppearance.button(this@MainActivity, if (choice.name.isEmpty()) choice.email else "${choice.name} <${choice.email}>") {
                        chooseRecipient(draft, choices.field, choice.email)
                    })
                }
            }
            if (draftView.formattingExpanded) addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                listOf("Bold" to { StyleSpan(Typeface.BOLD) }, "Italic" to { StyleSpan(Typeface.ITALIC) }, "Underline" to { UnderlineSpan() })
                    .forEach { (label, span) ->
                        addView(DesktopAppearance.button(this@MainActivity, label, fillWidth = false) { format(draft, span()) })
                    }
            })
            addView(tools)
        }
        return ComposerAppearance.workspace(this, sheet, header, bottom)
    }

    private fun LinearLayout.draftField(draft: DraftEditor, hint: String, value: String, update: (String) -> Unit) {
        addView(EditText(this@MainActivity).apply {
            this.hint = hint
            contentDescription = hint
            tag = "composer-${hint.lowercase()}"
            setText(value)
            inputType = if (hint == "Subject") InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            ComposerAppearance.input(this)
            addTextChangedListener(DraftFieldTextWatcher(update, this@MainActivity, draft))
        })
    }

    /** The body's HTML when it carries formatting, else null (plain text). */
    private fun richBody(text: Spanned): String? {
        val styled = text.getSpans(0, text.length, StyleSpan::class.java).isNotEmpty() ||
            text.getSpans(0, text.length, UnderlineSpan::class.java).any { text.getSpanFlags(it) and Spanned.SPAN_COMPOSING == 0 }
        return if (styled) RichComposeBody.fromSpanned(text) else null
    }

    private fun format(draft: DraftEditor, span: Any) {
        val body = window.decorView.findViewWithTag<EditText>("composer-body") ?: return
        val start = body.selectionStart
        val end = body.selectionEnd
        if (start >= end) return
        body.text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        draft.html = richBody(body.text)
        draftView = draftView.copy(start = start, end = end)
        draftFocus = "composer-body"
        model.draftChanged(draft)
    }

    private fun chooseRecipient(draft: DraftEditor, field: String, email: String) {
        fun chosen(value: String) = value.substringBeforeLast(',', "").trim().let { if (it.isEmpty()) "$email, " else "$it, $email, " }
        when (field) {
            "Cc" -> draft.cc = chosen(draft.cc)
            "Bcc" -> draft.bcc = chosen(draft.bcc)
            else -> draft.to = chosen(draft.to)
        }
        draft.recipientChoices = null
        model.draftChanged(draft)
    }

    private fun composerActions(draft: DraftEditor) {
        val actions = listOf(
            DesktopAppearance.button(this, "Show Cc and Bcc", !draftView.recipientsExpanded) {
                draftView = draftView.copy(recipientsExpanded = true)
                render()
            },
            DesktopAppearance.button(this, "Keep aside in Saved drafts", !draft.handingOff) { model.shelveDraft() },
            DesktopAppearance.button(this, "Saved drafts") {
                model.readShelf(draft.account)
                navigation.open(WorkspaceDestination.TOOLS)
            },
        )
        privateDialogBuilder()
            .setTitle("Compose")
            .setAdapter(ComposerActionAdapter(this, actions)) { _, which -> actions[which].performClick() }
            .show()
    }

    /** Remembers which composer field has focus, and the body's selection, across a render. */
    private fun rememberDraftFocus() {
        val focused = currentFocus as? EditText ?: return
        draftFocus = focused.tag as? String
        if (draftFocus == "composer-body") {
            draftView = draftView.copy(start = focused.selectionStart, end = focused.selectionEnd, bodyFocused = true)
        }
    }

    private fun restoreDraftFocus() {
        val field = draftFocus?.let { window.decorView.findViewWithTag<EditText>(it) } ?: return
        field.requestFocus()
        val length = field.text.length
        if (draftFocus == "composer-body") {
            field.setSelection(draftView.start.coerceIn(0, length), draftView.end.coerceIn(0, length))
        } else {
            field.setSelection(length)
        }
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
        addView(LinearLayout(this@MainActivity).apply {
            tag = "reader-reply-actions"
            orientation = LinearLayout.HORIZONTAL
            val can = state.canReplyToReader && replyCurrent()
            addView(DesktopAppearance.button(this@MainActivity, "Reply", can, fillWidth = false) { model.reply(all = false) })
            addView(DesktopAppearance.button(this@MainActivity, "Reply all", can, fillWidth = false) { model.reply(all = true) })
            addView(DesktopAppearance.button(this@MainActivity, "Forward", can, fillWidth = false) { model.reply(all = false, forward = true) })
        })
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
    }

    private fun mailOptions() {
        val choices = listOf(
            "Mail tools" to WorkspaceDestination.TOOLS,
            "Outbox" to WorkspaceDestination.OUTBOX,
            "Sent from this device" to WorkspaceDestination.SAVED_SENT,
        )
        privateDialogBuilder()
            .setTitle("Mail options")
            .setItems(choices.map { it.first }.toTypedArray()) { _, which ->
                when (choices[which].second) {
                    WorkspaceDestination.OUTBOX -> model.refreshOutbox()
                    WorkspaceDestination.SAVED_SENT -> model.readSavedSent()
                    else -> {
                        model.readShelf()
                        model.refreshNotificationReplies()
                    }
                }
                navigation.open(choices[which].second)
            }
            .show()
    }

    private fun search(state: SetupState) = column("mail-search").apply {
        addView(heading("search-heading", "Search saved mail"))
        addView(DesktopAppearance.text(this@MainActivity, state.searchNotice ?: "Search looks through mail saved on this device.", muted = true))
    }

    private fun tools(state: SetupState) = column("mail-tools").apply {
        addView(backTo("mail-tools-back", "Back to inbox") { navigation.open(WorkspaceDestination.MAIL) })
        addView(heading("mail-tools-heading", "Mail tools"))
        addView(DesktopAppearance.text(this@MainActivity, "${state.workspace.accounts.size} mailboxes on this device.", muted = true))
        draftShelf(this, state)
        notificationReplies(this, state)
    }

    /** Replies saved from notifications, with their outbox status: Send, Retry, Check status, or Edit an unsent edit. */
    private fun notificationReplies(screen: LinearLayout, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Saved notification replies", 17f, strong = true).apply {
            tag = "notification-replies"
        })
        if (state.notificationReplyNotice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, state.notificationReplyNotice))
        replySignIn()
        if (state.notificationReplies.isEmpty()) {
            addView(DesktopAppearance.text(this@MainActivity, "No replies were saved from notifications.", muted = true))
        }
        state.notificationReplies.forEach { view ->
            val ticket = view.ticket
            val row = view.row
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
        val view = replySignIn ?: return
        addView(DesktopAppearance.text(this@MainActivity, view.message).apply { tag = "reply-context-status" })
        if (view.phase == GoogleMailAuthorizationStatus.CONSENT) {
            addView(DesktopAppearance.button(this@MainActivity, "Continue with Google", fillWidth = false) {
                val consent = replyContextFlow.value.claim(view) ?: return@button
                replyConsentOpen = true
                startIntentSenderForResult(consent.intentSender, REPLY_CONTEXT_CONSENT, null, 0, 0, 0)
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REPLY_CONTEXT_CONSENT) {
            replyConsentOpen = false
            replySignIn?.let { replyContextFlow.value.resolution(it.id, data) }
        }
    }

    /** Saved drafts: the drafts kept aside for one mailbox, each opened to continue. */
    private fun draftShelf(screen: LinearLayout, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Saved drafts", 17f, strong = true))
        val shelf = state.draftShelf
        if (state.workspace.accounts.size > 1) {
            val accounts = state.workspace.accounts
            choice("Mailbox", accounts.map { it.config.email }, accounts.indexOfFirst { it.id == shelf?.account }.coerceAtLeast(0)) {
                model.readShelf(accounts[it].id)
            }
        }
        if (shelf == null) {
            addView(DesktopAppearance.button(this@MainActivity, "Show saved drafts", state.ready) { model.readShelf() })
            return@apply
        }
        if (shelf.rows.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "No drafts are kept aside.", muted = true))
        shelf.rows.forEach { row ->
            val files = if (row.attachments == 0) "" else " · ${row.attachments} attachment" + if (row.attachments == 1) "" else "s"
            addView(DesktopAppearance.button(this@MainActivity, "${row.subject.ifEmpty { "(No subject)" }} · ${row.recipients.ifEmpty { "No recipients" }}$files") {
                model.restoreShelved(row)
                navigation.open(WorkspaceDestination.MAIL)
            })
        }
    }

    private fun outbox(state: SetupState) = column("mail-outbox").apply {
        addView(backTo("mail-outbox-back", "Back to inbox") { navigation.open(WorkspaceDestination.MAIL) })
        addView(heading("mail-outbox-heading", "Outbox"))
        if (state.notice.isNotEmpty()) addView(DesktopAppearance.text(this@MainActivity, state.notice))
        backgroundSendStatus()?.let { addView(DesktopAppearance.text(this@MainActivity, it, 13f, muted = true)) }
        addView(DesktopAppearance.button(this@MainActivity, "Refresh", state.ready, fillWidth = false) { model.refreshOutbox() })
        if (state.outbox.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "Nothing is waiting to be sent.", muted = true))
        state.outbox.forEach { row ->
            val filing = row.filing
            val status = if (row.status == "sent" && filing != null) filing.acceptedLabel() else outboxStatus(row.status)
            addView(DesktopAppearance.text(this@MainActivity, "${row.subject.ifEmpty { "(No subject)" }} · ${row.recipient}", strong = true))
            addView(DesktopAppearance.text(this@MainActivity, status, 13f, muted = true))
            val enabled = state.ready && !state.filingSentCopy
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
        val prefs = getSharedPreferences("background-outbox-status-v1", MODE_PRIVATE)
        if (!prefs.contains("checked")) return null
        val checked = java.text.DateFormat.getDateTimeInstance().format(java.util.Date(prefs.getLong("checked", 0)))
        return "Last background send $checked: ${prefs.getInt("sent", 0)} sent, ${prefs.getInt("attention", 0)} need attention, " +
            "${prefs.getInt("pending", 0)} waiting" + if (prefs.getBoolean("waiting", false)) "; it runs again later." else "."
    }

    private fun savedSent(state: SetupState) = column("mail-saved-sent").apply {
        addView(backTo("mail-saved-sent-back", "Back to inbox") { navigation.open(WorkspaceDestination.MAIL) })
        addView(heading("mail-saved-sent-heading", "Sent from this device"))
        val history = state.savedSentHistory
        addView(DesktopAppearance.text(this@MainActivity, if (history == null) "Choose a mailbox to see what was sent from this device." else "", muted = true))
        val accounts = state.workspace.accounts
        if (accounts.isNotEmpty()) {
            choice("Mailbox", accounts.map { it.config.email }, accounts.indexOfFirst { it.id == history?.account }.coerceAtLeast(0)) {
                model.readSavedSent(accounts[it].id)
            }
        }
        if (history == null) return@apply
        if (history.rows.isEmpty()) addView(DesktopAppearance.text(this@MainActivity, "Nothing was sent from this device yet.", muted = true))
        history.rows.forEach { row ->
            addView(DesktopAppearance.button(this@MainActivity, "${row.subject.ifEmpty { "(No subject)" }} · ${row.recipient}") {
                model.openSavedSent(row) { message -> showSavedSent(message) }
            })
        }
        history.next?.let { next ->
            addView(DesktopAppearance.button(this@MainActivity, "Older sent messages", state.ready) { model.readSavedSent(history.account, next) })
        }
    }

    private fun showSavedSent(message: SavedSentMessage) {
        val content = message.content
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
            SettingsSection.NOTIFICATIONS -> notificationSettings(this, state)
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

    private fun notificationSettings(screen: LinearLayout, state: SetupState) = screen.apply {
        val prefs = BackgroundSyncPrefs(this@MainActivity)
        switchRow("Check mail in the background", prefs.enabled) {
            prefs.configure(it)
            BackgroundInboxSync.reconcile(this@MainActivity)
        }
        switchRow("Only on unmetered networks", prefs.unmetered) {
            prefs.configure(prefs.enabled, unmetered = it)
            BackgroundInboxSync.reconcile(this@MainActivity)
        }
        switchRow("New-mail alerts for mailboxes without their own choice", prefs.defaultAlerts) {
            prefs.configure(prefs.enabled, defaultAlerts = it)
        }
        if (!MailNotifications.allowed(this@MainActivity)) {
            addView(DesktopAppearance.text(this@MainActivity, "Android is blocking notifications from STRIPS/flow."))
            if (Build.VERSION.SDK_INT >= 33) {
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
        val hours = listOf("Off") + (0 until 24).map { "%02d:00".format(it) }
        val quiet = quietChoice[entry.id] ?: (current.quietStart to current.quietEnd)
        listOf("from" to quiet.first, "until" to quiet.second).forEach { (side, minute) ->
            choice("$email quiet hours $side", hours, minute?.let { it / 60 + 1 } ?: 0) { index ->
                val chosen = if (index == 0) null else (index - 1) * 60
                val next = if (side == "from") chosen to quiet.second else quiet.first to chosen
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
        addView(DesktopAppearance.text(this@MainActivity, "Open-source notices", 17f, strong = true))
        OpenSourceNotices.entries.forEach { entry ->
            addView(DesktopAppearance.button(this@MainActivity, entry.title) { showNotice(entry, 0) })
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
        const val REPLY_CONTEXT_CONSENT = 7101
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
