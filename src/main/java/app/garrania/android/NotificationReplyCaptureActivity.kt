/*
 * Shows a reply captured from a notification and manages what happens to it through a
 * NotificationReplyCapture view model, which is created with a NotificationReplyStore. Each state
 * the model emits rebuilds the whole screen; when a save fails, the screen only changes its status
 * texts. After a failed save, the captured text stays hidden until the user asks to review it. The
 * model's accessors only hand it out while the reviewCurrent predicate holds, and that predicate
 * needs the activity to be resumed, focused and unlocked, with the app lock open. Opening the lock
 * runs a biometric or device-credential prompt tied to an AppLockGate attempt, and lifecycle
 * callbacks keep the gate, pending edits and saved instance state in step with the activity.
 */
package app.garrania.android

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.textclassifier.TextClassifier
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.math.max
import kotlin.math.min

/**
 * The class is open: subclasses can point it at another store and input alias through the two
 * properties below, and can change what happens after a save by overriding savedReplyReady.
 */
open class NotificationReplyCaptureActivity : FragmentActivity() {
    /**
     * Read only when the view-model factory runs, which happens once per ViewModelStore, so
     * changing it later does not affect a capture that already exists.
     */
    protected open val storeName = "notification-replies.v1"
    /**
     * Passed to NotificationReplyInput when the launch intent is parsed and when it is sanitized.
     */
    protected open val inputAlias = "app.garrania.android.NotificationReplyInput"
    /**
     * Set by "Save edit & close" while the draft is not yet saved. The state observer then
     * finishes the activity once draftSaved arrives, or clears this flag if draftError arrives
     * instead.
     */
    private var closeAfterSave = false
    /**
     * Held by a view model, so the gate and any active unlock attempt outlive configuration
     * changes; onCreate rebinds a prompt to a surviving attempt.
     */
    private val lockModel: AppLockModel by viewModels()
    /**
     * True once the user has asked to see the failed input. It is kept across recreation and
     * cleared only by hideReview.
     */
    private var reviewRequested = false
    /**
     * True between onResume and onPause; it is one of the conditions that reviewCurrent checks.
     */
    private var reviewResumed = false
    private var editRequested = false
    /**
     * Ensures that a recovered edit opens the editor automatically only once, even across
     * recreation.
     */
    private var recoveryShown = false
    /**
     * The most recently bound prompt, kept so that hideReview and onDestroy can cancel it.
     */
    private var reviewPrompt: BiometricPrompt? = null
    /**
     * Message shown under the review controls in the FAILED phase; an empty string shows nothing.
     */
    private var reviewNotice = ""
    private var discardDialog: AlertDialog? = null
    /**
     * Phase of the last full render. The observer uses it to tell whether the FAILED screen, with
     * its editor, is already on display.
     */
    private var renderedPhase: ReplyCapturePhase? = null
    /**
     * The factory runs only when this activity's ViewModelStore has no instance yet; after
     * recreation the existing capture, and its store, are reused.
     */
    private val capture: NotificationReplyCapture by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            // The cast is unchecked because the factory builds a NotificationReplyCapture whatever
            // class is asked for; this provider is only indexed with that class.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = NotificationReplyCapture(
                application,
                NotificationReplyStore(this@NotificationReplyCaptureActivity, storeName),
            ) as T
        })[NotificationReplyCapture::class.java]
    }

    /**
     * Read through lockModel on every access rather than cached, so it always reflects the gate
     * held by the view model.
     */
    private val reviewLock: AppLockGate
        get() = lockModel.gate

    /**
     * Whether the keyguard is showing right now. The !! assumes the KeyguardManager service is
     * always present.
     */
    private fun deviceLocked() = getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked

    /**
     * Evaluated afresh on each call and passed by reference to the capture, so the check happens
     * when the text is read, not when the screen was built. For example, a dialog taking window
     * focus or the screen locking makes it false straight away.
     */
    private fun reviewCurrent() = reviewRequested && reviewResumed && reviewLock.foreground &&
        reviewLock.open && window.decorView.hasWindowFocus() && !deviceLocked() &&
        !isFinishing && !isDestroyed

    /**
     * Accepts weak biometrics or the device screen lock. Any status other than BIOMETRIC_SUCCESS,
     * or any thrown error, counts as unavailable.
     */
    private fun authenticationAvailable() = try {
        BiometricManager.from(this).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        ) == BiometricManager.BIOMETRIC_SUCCESS
    } catch (_: Throwable) {
        false
    }

    /**
     * Builds a prompt whose callback reports only for this attempt and runs on the main thread.
     * Binding again in onCreate lets a prompt that is still showing after recreation deliver its
     * result to the new activity.
     */
    private fun bindReviewPrompt(attempt: AppLockAttempt): BiometricPrompt {
        val prompt = BiometricPrompt(
            this,
            mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Results are ignored when the activity is going away or the gate has since moved
                // to another attempt, so a late callback from an older prompt cannot unlock or
                // fail the current one.
                private fun finishAttempt(success: Boolean) {
                    if (isFinishing || isDestroyed || reviewLock.active != attempt) return
                    val completed = reviewLock.complete(attempt, success)
                    // When the gate does not accept the completion, the user is told their input
                    // is kept rather than the failure being hidden.
                    reviewNotice = if (completed) "" else
                        "Authentication did not finish. Your input is still here."
                    // Re-rendering picks up the new lock state; after a success, reviewCurrent can
                    // now let the input through.
                    capture.state.value?.let(::render)
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult,
                ) {
                    finishAttempt(true)
                }
                // Errors include the user cancelling. onAuthenticationFailed is not overridden, so
                // an unrecognised biometric read leaves the prompt open and the attempt active.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    finishAttempt(false)
                }
            },
        )
        reviewPrompt = prompt
        return prompt
    }

    /**
     * Starts reviewing the failed input: it marks the request, then either reports a locked
     * device, starts an unlock prompt, or just re-renders when the app lock is already open.
     */
    private fun requestReview() {
        if (capture.state.value?.phase != ReplyCapturePhase.FAILED) return
        // When the activity is not resumed, in the foreground and focused, it returns without
        // setting reviewRequested, so a tap from a background state leaves nothing pending.
        if (!reviewResumed || !reviewLock.foreground || !window.decorView.hasWindowFocus() ||
            isFinishing || isDestroyed
        ) return
        reviewRequested = true
        reviewNotice = ""
        // A locked keyguard is reported without starting a prompt; reviewRequested stays true, so
        // the input appears once the device is unlocked and focus returns.
        if (deviceLocked()) {
            reviewNotice = "Unlock your device to review this input."
            capture.state.value?.let(::render)
            return
        }
        if (!reviewLock.open) {
            // begin may give no attempt. In that case, authentication being unavailable gets the
            // setup notice; otherwise the screen simply re-renders.
            val attempt = reviewLock.begin(AppLockPurpose.UNLOCK, authenticationAvailable())
            if (attempt != null) {
                try {
                    val prompt = bindReviewPrompt(attempt)
                    prompt.authenticate(
                        BiometricPrompt.PromptInfo.Builder()
                            .setTitle("Unlock to review reply input")
                            .setSubtitle("Use your fingerprint, face, or device screen lock.")
                            .setAllowedAuthenticators(
                                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                            )
                            .build(),
                    )
                } catch (_: Exception) {
                    // If authenticate throws, the attempt is completed as failed so the gate is
                    // not left with an active attempt that no callback will ever finish.
                    reviewLock.complete(attempt, false)
                    reviewNotice = "Device authentication could not start. Your input is still here."
                }
            } else if (!authenticationAvailable()) {
                reviewNotice = "App lock is enabled. Set up device authentication in Android settings, then return."
            }
        }
        // Always re-renders. If the lock was already open, reviewCurrent is now true and the input
        // is shown.
        capture.state.value?.let(::render)
    }

    /**
     * Withdraws the review request, ends any pending attempt as failed, closes the prompt and
     * re-renders, which hides the input again.
     */
    private fun hideReview() {
        reviewRequested = false
        reviewNotice = ""
        reviewLock.active?.let { reviewLock.complete(it, false) }
        reviewPrompt?.cancelAuthentication()
        capture.state.value?.let(::render)
    }

    /**
     * Puts the text on the clipboard as plain text. On API 33 and later, the clip is flagged as
     * sensitive, so the system does not show its content in clipboard previews. Any exception
     * yields false.
     */
    private fun copyPrivateInput(text: String?) = try {
        val clip = ClipData.newPlainText("Notification reply input", text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
        true
    } catch (_: Exception) {
        false
    }

    /**
     * Does nothing when the model withholds the input because review is not current; otherwise a
     * toast reports whether the copy worked.
     */
    private fun copyInput() {
        val text = capture.failedInput(::reviewCurrent) ?: return
        Toast.makeText(
            this,
            if (copyPrivateInput(text))
                "Copied. The original input is kept until saved or explicitly discarded."
            else
                "Could not copy. The original input is still here.",
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * Shared by the editor's selection and insertion toolbars. It strips Share and every menu item
     * that carries an intent, which removes actions that hand the text to other apps.
     */
    private fun privateEditorActions(): ActionMode.Callback = object : ActionMode.Callback {
        private fun filter(menu: Menu) {
            // Walks from the end so that removing an item does not shift the indices still to be
            // visited.
            for (index in menu.size() - 1 downTo 0) {
                val item = menu.getItem(index)
                if (item.intent != null || item.itemId == android.R.id.shareText)
                    menu.removeItem(item.itemId)
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            filter(menu)
            // Returning false cancels the toolbar, so no text actions appear while review is not
            // current.
            return reviewCurrent()
        }
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            filter(menu)
            return true
        }
        // Returning true marks the click as handled, which swallows it when review is not current
        // or for share and intent items. False lets normal handling run, and that sends cut and
        // copy through the editor's onTextContextMenuItem override.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem) =
            !reviewCurrent() || item.intent != null || item.itemId == android.R.id.shareText
        override fun onDestroyActionMode(mode: ActionMode) = Unit
    }

    /**
     * Opens the saved-replies list in MainActivity, reusing an existing instance through CLEAR_TOP
     * with SINGLE_TOP, and then closes this screen.
     */
    protected open fun savedReplyReady() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .setAction("app.garrania.android.OPEN_SAVED_NOTIFICATION_REPLIES")
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                ),
        )
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(DesktopAppearance.themedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any content is shown, so the captured text is excluded from screenshots and
        // non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A missing bundle or key gives false for all three flags.
        reviewRequested = savedInstanceState?.getBoolean(STATE_REVIEW_REQUESTED) == true
        editRequested = savedInstanceState?.getBoolean(STATE_EDIT_REQUESTED) == true
        recoveryShown = savedInstanceState?.getBoolean(STATE_RECOVERED_NOTICE_SHOWN) == true
        // An attempt that survived recreation in lockModel gets a fresh prompt binding, so its
        // result is not lost.
        reviewLock.active?.let(::bindReviewPrompt)
        // Runs for every state the model emits, including the current value once the activity is
        // started.
        capture.state.observe(this) { state ->
            if (state.phase in setOf(
                    ReplyCapturePhase.SAVED,
                    ReplyCapturePhase.DISCARDED,
                    ReplyCapturePhase.INVALID,
                )
            ) {
                // Once the capture has ended, the intent returned by getIntent is replaced with
                // the sanitized one from NotificationReplyInput.
                setIntent(NotificationReplyInput.sanitized(this, inputAlias))
            }
            // A recovered edit opens the editor once. Setting recoveryShown stops a later state
            // from reopening it after the user hides it.
            if (state.recoveredEdit && !recoveryShown) {
                editRequested = true
                recoveryShown = true
            }
            // While the FAILED screen with the editor is already showing and review is current,
            // only the status texts change. A full render would replace the EditText the user is
            // typing in; any other combination rebuilds the screen.
            if (state.phase == ReplyCapturePhase.FAILED &&
                renderedPhase == ReplyCapturePhase.FAILED && reviewCurrent() &&
                window.decorView.findViewWithTag<View>("reply-capture-editor") != null
            ) {
                updateEditorStatus(state)
            } else render(state)
            // Completes a pending "Save edit & close": finishing needs draftSaved, while
            // draftError drops the pending close so the user can see the error and retry.
            if (closeAfterSave && state.phase == ReplyCapturePhase.FAILED) {
                if (state.draftSaved && !isFinishing) {
                    closeAfterSave = false
                    finish()
                } else if (state.draftError) {
                    closeAfterSave = false
                }
            }
            if (state.phase == ReplyCapturePhase.SAVED) savedReplyReady()
        }
        // An edit ticket in the intent opens the screen straight into review and editing.
        val editTicket = NotificationReplyInput.editTicket(this, intent, javaClass)
        if (editTicket != null) {
            reviewRequested = true
            editRequested = true
        }
        // The persisted ticket only exists when the previous instance had reached SAVED. The
        // recovery ticket comes from the intent's edit ticket first, then from saved state.
        capture.start(
            NotificationReplyInput.parse(this, intent, inputAlias),
            savedInstanceState?.getString(STATE_PERSISTED_TICKET),
            editTicket ?: savedInstanceState?.getString(STATE_RECOVERY_TICKET),
        )
        // Back in FAILED hides the review first and asks to discard only on a second press. During
        // SAVING or DISCARDING it is blocked with a toast, and in any other phase it closes. The
        // !! assumes the model has a state by the time back is pressed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when (capture.state.value!!.phase) {
                    ReplyCapturePhase.FAILED -> if (reviewRequested) hideReview() else confirmDiscard()
                    ReplyCapturePhase.SAVING, ReplyCapturePhase.DISCARDING ->
                        Toast.makeText(
                            this@NotificationReplyCaptureActivity,
                            "Please wait while your reply is saved.",
                            Toast.LENGTH_SHORT,
                        ).show()
                    else -> finish()
                }
            }
        })
    }

    /**
     * Only flags and tickets are saved, never the text itself. The recovery ticket is written only
     * while a draft is available, and the persisted ticket only in SAVED.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putBoolean(STATE_REVIEW_REQUESTED, reviewRequested)
            putBoolean(STATE_EDIT_REQUESTED, editRequested)
            putBoolean(STATE_RECOVERED_NOTICE_SHOWN, recoveryShown)
            capture.state.value
                ?.takeIf { it.draftAvailable }
                ?.ticket
                ?.let { putString(STATE_RECOVERY_TICKET, it) }
            capture.state.value
                ?.takeIf { it.phase == ReplyCapturePhase.SAVED }
                ?.ticket
                ?.let { putString(STATE_PERSISTED_TICKET, it) }
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * The current capture is never replaced. A new intent that parses as reply input is started
     * again as a fresh launch, with its flags reset to zero.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        if (NotificationReplyInput.parse(this, newIntent, inputAlias) != null) {
            startActivity(Intent(newIntent).setFlags(0))
        }
    }

    /**
     * Error takes priority over saved, and saved over in progress. A draft that is both saved and
     * errored therefore shows the error text.
     */
    private fun draftNotice(state: ReplyCaptureState): String = when {
        state.draftError -> "This edit is not saved yet. Your copies stay here; retry saving before closing. An earlier saved edit is kept."
        state.draftSaved -> "Unsent edit saved on this device. It will not send automatically."
        else -> "Saving unsent edit on this device\u2026"
    }

    /**
     * Looks the texts up by tag; a view that is not on screen is skipped by the safe call.
     */
    private fun updateEditorStatus(state: ReplyCaptureState) {
        window.decorView.findViewWithTag<TextView>("reply-capture-draft-state")?.text = draftNotice(state)
        window.decorView.findViewWithTag<TextView>("reply-capture-status")?.text = captureNotice(state)
    }

    /**
     * Within FAILED, the cases are checked in order. A state with both draftAvailable and
     * editedAttempt gets the "not confirmed" text, not the plain draft text.
     */
    private fun captureNotice(state: ReplyCaptureState) = when (state.phase) {
        ReplyCapturePhase.WAITING, ReplyCapturePhase.SAVING ->
            "Saving your reply securely\u2026"
        ReplyCapturePhase.SAVED ->
            "Reply saved on this device. This does not confirm that it was sent."
        ReplyCapturePhase.FAILED -> when {
            state.draftAvailable && state.editedAttempt ->
                "Edited Send was not confirmed. Your copies are kept; check reply status before sending another copy."
            state.draftAvailable ->
                "An unsent edit is kept on this device. Review it and choose Send when ready; saving an edit alone never sends."
            state.editedAttempt ->
                "The edited reply could not be saved. Your original input and edits are still here. Earlier saved replies are kept."
            else ->
                "Your input could not be saved or verified. It is still here. Retry, review/copy it, or explicitly discard this input. Previously saved replies are kept."
        }
        ReplyCapturePhase.DISCARDING ->
            "Discarding this notification input\u2026"
        ReplyCapturePhase.DISCARDED -> "Notification input discarded."
        ReplyCapturePhase.INVALID ->
            "This notification reply could not be verified. No new reply was saved or sent."
    }

    /**
     * Builds a new view tree from scratch and installs it with setContentView, so every call
     * replaces the previous screen, including any editor.
     */
    private fun render(state: ReplyCaptureState) {
        renderedPhase = state.phase
        val activity = this
        val status = captureNotice(state)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                DesktopAppearance.dp(context, 20),
                DesktopAppearance.dp(context, 20),
                DesktopAppearance.dp(context, 20),
                DesktopAppearance.dp(context, 20),
            )
            setBackgroundColor(getColor(R.color.flow_background))
            // The root does not save view state and excludes its whole subtree from autofill, so
            // the reply text does not reach either.
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            addView(
                DesktopAppearance.text(activity, "Notification reply", 22f, strong = true),
            )
            addView(
                DesktopAppearance.text(activity, status).apply {
                    tag = "reply-capture-status"
                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                },
            )
            if (state.phase == ReplyCapturePhase.FAILED) {
                // Null means the model is withholding the text, in which case a review button is
                // shown. Its label is "waiting" while an attempt is active (and then it is not
                // primary), "unlock" once requested but locked, and "review" otherwise.
                val failedInput = capture.failedInput(::reviewCurrent)
                if (failedInput == null) addView(
                    DesktopAppearance.button(
                        activity,
                        when {
                            reviewLock.active != null -> "Waiting for authentication\u2026"
                            reviewRequested && !reviewLock.open -> "Unlock to review input"
                            else -> "Review / copy this input"
                        },
                        primary = reviewLock.active == null,
                    ) { requestReview() }.apply { tag = "reply-capture-review" },
                )
                if (reviewNotice.isNotEmpty()) addView(DesktopAppearance.text(activity, reviewNotice))
                if (failedInput != null) {
                    addView(
                        DesktopAppearance.text(
                            activity,
                            "Copying does not cancel an earlier send. Check notification reply status and Outbox before sending a copy.",
                            size = 14f,
                        ),
                    )
                    addView(
                        LinearLayout(this@NotificationReplyCaptureActivity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            addView(
                                DesktopAppearance.button(activity, "Copy full input", primary = true, fillWidth = true) {
                                    copyInput()
                                }.apply { tag = "reply-capture-copy" },
                                LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1f,
                                ).apply { marginEnd = DesktopAppearance.dp(context, 8) },
                            )
                            addView(
                                DesktopAppearance.button(activity, "Hide input", primary = true) { hideReview() }
                                    .apply { tag = "reply-capture-hide" },
                                LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1f,
                                ),
                            )
                        },
                    )
                    addView(
                        DesktopAppearance.text(
                            activity,
                            "Copied text goes to the Android clipboard and can be pasted into another app. The original input stays here.",
                            size = 13f,
                            muted = true,
                        ),
                    )
                    // Hiding the editor only clears the flag. Opening it asks capture.startEdit,
                    // and a refusal sets the too-large notice instead; either way the screen is
                    // rebuilt.
                    addView(
                        DesktopAppearance.button(
                            activity,
                            if (editRequested) "Hide editor" else "Edit reply\u2026",
                            primary = true,
                        ) {
                            if (editRequested) {
                                editRequested = false
                            } else if (capture.startEdit(::reviewCurrent)) {
                                editRequested = true
                            } else {
                                reviewNotice =
                                    "This input is too large for the editor. Copy the full original input to recover it."
                            }
                            capture.state.value?.let(::render)
                        }.apply { tag = "reply-capture-edit" },
                    )
                    if (editRequested) {
                        // The editor section is skipped when the model withholds the edited text,
                        // even though editRequested is still set.
                        val edit = capture.editedInput(::reviewCurrent)
                        if (edit != null) {
                            addView(
                                DesktopAppearance.text(
                                    activity,
                                    "Edits save on this device for later review. Only Send edited reply authorizes sending. The original input is kept until sending is saved or you discard it.",
                                    size = 14f,
                                ),
                            )
                            addView(DesktopAppearance.text(activity, draftNotice(state), size = 13f, muted = true).apply {
                                tag = "reply-capture-draft-state"
                                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                            })
                            // Context-menu actions are refused while review is not current, and
                            // Share is always refused. Cut and copy go through copyPrivateInput so
                            // the clip is flagged as sensitive. The selection is normalised
                            // because its ends can be reversed: start 10, end 3 gives the range 3
                            // to 10. An empty selection, or a failed copy, returns false and
                            // deletes nothing; every other action goes to the default handling.
                            val editor = object : EditText(this@NotificationReplyCaptureActivity) {
                                override fun onTextContextMenuItem(id: Int): Boolean = when {
                                    !reviewCurrent() -> false
                                    id == android.R.id.shareText -> false
                                    id == android.R.id.cut || id == android.R.id.copy -> {
                                        val start = min(selectionStart, selectionEnd).coerceAtLeast(0)
                                        val end = max(selectionStart, selectionEnd)
                                            .coerceAtMost(text.length)
                                        if (start < end &&
                                            copyPrivateInput(text.subSequence(start, end).toString())
                                        ) {
                                            if (id == android.R.id.cut) text.delete(start, end)
                                            true
                                        } else false
                                    }
                                    else -> super.onTextContextMenuItem(id)
                                }
                            }.apply {
                                tag = "reply-capture-editor"
                                hint = "Reply text"
                                minLines = 4
                                maxLines = 10
                                gravity = android.view.Gravity.TOP
                                inputType = InputType.TYPE_CLASS_TEXT or
                                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                // No suggestions and no personalised IME learning, so the keyboard
                                // is not asked to learn the reply text.
                                imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(262144))
                                setText(edit)
                                // The text is excluded from saved view state, frozen text,
                                // autofill and (on API 30 and later) content capture. Text
                                // classification and the toolbar's external actions are turned off
                                // too.
                                isSaveEnabled = false
                                setSaveFromParentEnabled(false)
                                freezesText = false
                                importantForAutofill =
                                    View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    importantForContentCapture =
                                        View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
                                }
                                setTextClassifier(TextClassifier.NO_OP)
                                customSelectionActionModeCallback = privateEditorActions()
                                customInsertionActionModeCallback = privateEditorActions()
                                // Added after setText, so the initial fill does not echo back into
                                // the model; each later change sends the whole text to updateEdit,
                                // gated by reviewCurrent.
                                addTextChangedListener(object : TextWatcher {
                                    override fun beforeTextChanged(
                                        sequence: CharSequence?,
                                        start: Int,
                                        count: Int,
                                        after: Int,
                                    ) = Unit
                                    override fun onTextChanged(
                                        sequence: CharSequence?,
                                        start: Int,
                                        before: Int,
                                        count: Int,
                                    ) {
                                        capture.updateEdit(
                                            sequence?.toString().orEmpty(),
                                            ::reviewCurrent,
                                        )
                                    }
                                    override fun afterTextChanged(edit: Editable?) = Unit
                                })
                            }
                            addView(
                                editor,
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                ),
                            )
                            addView(
                                DesktopAppearance.button(activity, "Send edited reply", primary = true, fillWidth = true) {
                                    capture.sendEdited(::reviewCurrent)
                                }.apply { tag = "reply-capture-send-edit" },
                            )
                            // When the draft is already saved, the screen closes at once.
                            // Otherwise it flushes the edit and leaves closing to the state
                            // observer. Nothing happens unless review is current.
                            addView(
                                DesktopAppearance.button(activity, "Save edit & close", primary = true) {
                                    if (reviewCurrent()) {
                                        if (capture.state.value?.draftSaved == true) {
                                            finish()
                                        } else {
                                            closeAfterSave = true
                                            capture.flushEdit()
                                        }
                                    }
                                }.apply { tag = "reply-capture-save-edit-close" },
                            )
                            addView(
                                DesktopAppearance.button(activity, "Send original input instead", primary = true) {
                                    capture.sendOriginal(::reviewCurrent)
                                }.apply { tag = "reply-capture-send-original" },
                            )
                        }
                    }
                    if (editRequested) {
                        addView(
                            DesktopAppearance.text(activity, "Original input", size = 14f, strong = true),
                        )
                    }
                    // Caps the preview at 4096 chars, moving the cut back one place when a
                    // surrogate pair straddles it. For example, a 5000-char input with a pair at
                    // 4095 and 4096 shows 4095 chars; a 100-char input shows all 100.
                    val shownEnd = if (
                        failedInput.length > 4096 &&
                        Character.isHighSurrogate(failedInput[4095]) &&
                        Character.isLowSurrogate(failedInput[4096])
                    ) {
                        // Don't cut a surrogate pair in half.
                        4095
                    } else
                        min(4096, failedInput.length)
                    // Shown only when the preview is shorter than the input; Copy still takes the
                    // whole text.
                    if (shownEnd < failedInput.length) addView(
                        DesktopAppearance.text(
                            activity,
                            "Preview shortened. Copy includes the full input.",
                            size = 13f,
                            muted = true,
                        ),
                    )
                    addView(
                        DesktopAppearance.text(activity, failedInput.substring(0, shownEnd)).apply {
                            tag = "reply-capture-input-preview"
                            isSaveEnabled = false
                            setSaveFromParentEnabled(false)
                            setPadding(
                                DesktopAppearance.dp(context, 12),
                                DesktopAppearance.dp(context, 12),
                                DesktopAppearance.dp(context, 12),
                                DesktopAppearance.dp(context, 12),
                            )
                            background = DesktopAppearance.surface(this@NotificationReplyCaptureActivity)
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ).apply {
                                topMargin = DesktopAppearance.dp(context, 8)
                                bottomMargin = DesktopAppearance.dp(context, 12)
                            }
                            importantForAutofill =
                                View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                            freezesText = false
                        },
                    )
                }
                // A plain retry is offered only when there is no editor and no draft. Otherwise
                // the retry flushes the edit, and only while review is current.
                if (!editRequested && !state.draftAvailable) {
                    addView(DesktopAppearance.button(activity, "Retry saving", primary = true, fillWidth = true) { capture.retry() }
                        .apply { tag = "reply-capture-retry" })
                } else {
                    addView(DesktopAppearance.button(activity, "Retry saving edit", primary = true) {
                        if (reviewCurrent()) capture.flushEdit()
                    }.apply { tag = "reply-capture-retry-edit" })
                }
                // Available in every FAILED state; the confirmation dialog stands between the tap
                // and capture.discard.
                addView(DesktopAppearance.button(activity, "Discard this input", primary = true) { confirmDiscard() }
                    .apply { tag = "reply-capture-discard" })
            }
            // The finished phases only offer Close, since there is nothing left to act on.
            if (state.phase in setOf(
                    ReplyCapturePhase.SAVED,
                    ReplyCapturePhase.DISCARDED,
                    ReplyCapturePhase.INVALID,
                )
            ) addView(DesktopAppearance.button(activity, "Close", primary = true) { finish() })
        }
        setContentView(
            DesktopAppearance.workspace(
                this,
                content,
                scrollContent = true,
            ).apply {
                // Pads the workspace by the system bars and display cutout: through the typed
                // insets API on API 30 and later, through the older system-window insets before
                // that. The insets are returned unconsumed.
                setOnApplyWindowInsetsListener { view, insets ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val safeInsets = insets.getInsets(
                            WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                        )
                        view.setPadding(
                            safeInsets.left,
                            safeInsets.top,
                            safeInsets.right,
                            safeInsets.bottom,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        view.setPadding(
                            insets.systemWindowInsetLeft,
                            insets.systemWindowInsetTop,
                            insets.systemWindowInsetRight,
                            insets.systemWindowInsetBottom,
                        )
                    }
                    insets
                }
            },
        )
    }

    /**
     * Only acts in FAILED and never stacks a second dialog. "Keep input" just dismisses, and
     * "Discard" hands the decision to capture.discard.
     */
    private fun confirmDiscard() {
        if (capture.state.value?.phase != ReplyCapturePhase.FAILED) return
        if (discardDialog?.isShowing == true) return
        discardDialog = AlertDialog.Builder(this)
            .setTitle("Discard this notification input?")
            .setMessage("This input will be removed. Previously saved replies with different text are kept. This does not cancel mail already handed to Outbox.")
            .setNegativeButton("Keep input", null)
            .setPositiveButton("Discard") { _, _ -> capture.discard() }
            .create()
            .apply {
                // The dialog has its own window, so the secure flag is applied to it as well;
                // otherwise the dialog would not be protected.
                window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                show()
                window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
    }

    override fun onStart() {
        // Starts the gate before the activity starts. Its flag is true when the device is locked,
        // or when the app lock is enabled but no device authentication is available.
        reviewLock.start(deviceLocked() || reviewLock.enabled && !authenticationAvailable())
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        reviewResumed = true
        if (reviewRequested) capture.state.value?.let(::render)
    }

    /**
     * Flushes the edit before anything else. It then clears reviewResumed, so reviewCurrent fails
     * and the re-render hides the input while paused. Any open discard dialog is dismissed.
     */
    override fun onPause() {
        capture.flushEdit()
        reviewResumed = false
        if (reviewRequested) capture.state.value?.let(::render)
        discardDialog?.dismiss()
        discardDialog = null
        super.onPause()
    }

    override fun onStop() {
        // Tells the gate whether the stop is only a configuration change, since the gate itself
        // lives on in lockModel.
        reviewLock.stop(isChangingConfigurations)
        super.onStop()
    }

    /**
     * Focus is part of reviewCurrent, so gaining or losing it re-renders the FAILED review to show
     * or hide the input.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (reviewRequested && capture.state.value?.phase == ReplyCapturePhase.FAILED) {
            capture.state.value?.let(::render)
        }
    }

    override fun onDestroy() {
        discardDialog?.dismiss()
        discardDialog = null
        // The prompt is cancelled only when the activity is really finishing. After a
        // configuration change it stays up so that onCreate can bind it to the new instance.
        if (isFinishing) reviewPrompt?.cancelAuthentication()
        super.onDestroy()
    }

    /**
     * Keys for the saved instance state: the three flags plus the two tickets that onCreate passes
     * to capture.start.
     */
    private companion object {
        const val STATE_REVIEW_REQUESTED = "review-reply-input"
        const val STATE_EDIT_REQUESTED = "edit-reply-input"
        const val STATE_RECOVERY_TICKET = "recovery-reply-ticket"
        const val STATE_PERSISTED_TICKET = "persisted-reply-ticket"
        const val STATE_RECOVERED_NOTICE_SHOWN = "noticed-recovered-edit"
    }
}
