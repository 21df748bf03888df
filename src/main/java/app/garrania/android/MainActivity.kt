package app.garrania.android

import android.app.AlertDialog
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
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
import app.garrania.transfer.Connection
import app.garrania.transfer.TransportSecurity
import app.garrania.transfer.Workspace
import android.widget.ScrollView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import android.Manifest
import android.content.pm.PackageManager
import com.journeyapps.barcodescanner.ScanContract
import androidx.activity.viewModels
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
        render()
        if (lockGate.consumeAutomaticUnlock()) requestLock(AppLockPurpose.UNLOCK)
    }

    override fun onStop() {
        if (pairingFlow.isInitialized()) pairingFlow.value.background(pairingPrompt != null)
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
        if (pairingFlow.isInitialized()) pairingFlow.value.close()
        pairingPrompt?.cancelAuthentication()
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
        if (state.workspace !== themedWorkspace) {
            // An imported appearance is applied with the workspace that records it (J84).
            themedWorkspace = state.workspace
            val theme = DesktopAppearance.preference(this)
            if (themeShown != null && theme != themeShown) return recreate()
            themeShown = theme
        }
        if (!lockGate.open) {
            setContentView(lockCover())
            return
        }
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
    private var themedWorkspace: Workspace? = null
    private var themeShown: String? = null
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
    }

    private fun mailOptions() {
        val choices = listOf(
            "Mail tools" to WorkspaceDestination.TOOLS,
            "Outbox" to WorkspaceDestination.OUTBOX,
            "Sent from this device" to WorkspaceDestination.SAVED_SENT,
        )
        privateDialogBuilder()
            .setTitle("Mail options")
            .setItems(choices.map { it.first }.toTypedArray()) { _, which -> navigation.open(choices[which].second) }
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
            SettingsSection.TRANSFER -> transferSettings(this, state)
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

    private val transferForm = mutableMapOf<String, String>()
    private val transferChoices = mutableMapOf<String, Boolean>()
    private var transferContents = TransferContents.WORKSPACE

    private val saveTransferFile = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val password = transferForm.remove(TRANSFER_PASSWORD).orEmpty().toCharArray()
        if (uri == null) return@registerForActivityResult password.fill('\u0000')
        val ids = current?.workspace?.accounts.orEmpty().map { it.id }.filter { transferChoices["account:$it"] != false }.toSet()
        model.exportTransfer(
            uri, ids, transferContents, transferChoices["credentials"] == true, transferChoices["templates"] != false,
            transferChoices["focused"] != false, transferChoices["appearance"] == true, password,
        )
    }

    private val openTransferFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val password = transferForm.remove(TRANSFER_FILE_PASSWORD).orEmpty().toCharArray()
        if (uri == null) password.fill('\u0000') else model.openTransfer(uri, password)
    }

    private var pairingView: PairingView? = null
    private var pairingNotice = ""
    private var pairingPrompt: BiometricPrompt? = null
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
        val text = result.contents
        val workspace = current?.workspace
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
            pairingNotice = PAIRING_CAMERA_PERMISSION_NOTICE
            render()
        }
    }

    private fun scanPairingCode() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanPairing.launch(pairingScanOptions())
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    /** The device-credential check before saved passwords go over pairing (J82). */
    private fun unlockForPairing(challenge: PairingUnlock) {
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
        if (view.phase == "comparing" && view.code != null) {
            addView(DesktopAppearance.text(this@MainActivity, "Check that the desktop shows ${view.code}", strong = true))
            addView(DesktopAppearance.button(this@MainActivity, "The codes match", !view.working, primary = true) { flow.confirm(view.epoch) })
        }
        if (view.sendsAccounts && view.canSend) {
            state.workspace.accounts.forEach { entry -> transferSwitch("account:${entry.id}", "Include ${entry.config.email}", true) }
            transferSwitch("credentials", "Include saved passwords", false)
            transferSwitch("templates", "Include templates", true)
            transferSwitch("focused", "Include inbox rules", true)
            transferSwitch("appearance", "Include appearance", false)
            addView(DesktopAppearance.button(this@MainActivity, "Send to the desktop", !view.working, primary = true) {
                val ids = state.workspace.accounts.map { it.id }.filter { transferChoices["account:$it"] != false }.toSet()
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
        if (review != null) {
            transferReview(this, review, state)
            return@apply
        }
        pairingSettings(this, state)
        if (pairingView != null) return@apply
        addView(DesktopAppearance.text(this@MainActivity, "Save an encrypted transfer file", 17f, strong = true))
        state.workspace.accounts.forEach { entry -> transferSwitch("account:${entry.id}", "Include ${entry.config.email}", true) }
        val contents = TransferContents.entries
        choice("File contents", contents.map { it.label }, contents.indexOf(transferContents)) {
            transferContents = contents[it]
            render()
        }
        transferSwitch("credentials", "Include saved passwords", false)
        if (transferContents == TransferContents.WORKSPACE) {
            transferSwitch("templates", "Include templates", true)
            transferSwitch("focused", "Include inbox rules", true)
            transferSwitch("appearance", "Include appearance", false)
        }
        field(transferForm, TRANSFER_PASSWORD, secret = true)
        addView(DesktopAppearance.button(
            this@MainActivity, "Save transfer file", state.ready && !state.busy && state.workspace.accounts.isNotEmpty(), primary = true,
        ) { saveTransferFile.launch("transfer-file") })
        addView(DesktopAppearance.text(this@MainActivity, "Open an encrypted transfer file", 17f, strong = true))
        field(transferForm, TRANSFER_FILE_PASSWORD, secret = true)
        addView(DesktopAppearance.button(this@MainActivity, "Open transfer file", state.ready && !state.busy) {
            openTransferFile.launch(arrayOf("*/*"))
        })
    }

    /** The accounts and parts an opened transfer file holds, to choose from before anything is saved. */
    private fun transferReview(screen: LinearLayout, review: WorkspaceImportReview, state: SetupState) = screen.apply {
        addView(DesktopAppearance.text(this@MainActivity, "Review the import", 17f, strong = true))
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
        val selected = importable.map { it.index }.filter { transferChoices["import:$it"] != false }.toSet()
        addView(DesktopAppearance.button(this@MainActivity, "Import selected", !state.busy && selected.isNotEmpty(), primary = true) {
            model.importReviewed(
                selected,
                templates && transferChoices["import-templates"] != false,
                focused && transferChoices["import-focused"] != false,
                review.canApplyAppearance && transferChoices["import-appearance"] != false,
                transferChoices["import-credentials"] == true,
            )
            transferChoices.keys.removeAll { it.startsWith("import") }
        })
        addView(DesktopAppearance.button(this@MainActivity, "Cancel import", !state.busy) {
            transferChoices.keys.removeAll { it.startsWith("import") }
            model.cancelImport()
        })
    }

    private companion object {
        const val SETTINGS_SECTION = "settingsSection"
        const val TRANSFER_PASSWORD = "Password for the new file (12 or more characters)"
        const val TRANSFER_FILE_PASSWORD = "Password of the file to open"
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
