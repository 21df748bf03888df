/*
 * Edits one Google Calendar event, or one occurrence of a recurring event, in a dialog, or
 * prepares its deletion. Every change goes through the asynchronous `local` command callback,
 * while the user's fields and any unresolved step are kept in an owner-tagged buffer through
 * `retain` and `forget`. `show` opens the form; `observeOpen` checks the returned identity, then
 * either adopts a new id or holds a canonical conflict. `observe` stores each accepted record,
 * settles the in-flight `GoogleUpdateAttempt` through readback, and refreshes fields and status.
 * Each action records an attempt and calls `remember` before `submit`, so an unknown outcome
 * survives a close. `update` then recomputes every control from the shared flags.
 */
package app.garrania.android

import android.app.AlertDialog
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

import org.json.JSONObject

/**
 * The callbacks are the editor's only link to storage and to Google. `local` runs a command and
 * reports a record or a message. `work` admits an approved send or check and returns a request id
 * or null. `restore`, `retain` and `forget` load, keep and drop the owned buffer, and
 * `adoptCanonical` decides whether a fresh draft may switch to a different id.
 */
class GoogleUpdateEditor(
    private val context: Context,
    private val calendar: JSONObject,
    private val accountId: String,
    private val account: () -> GoogleCalendarAccount?,
    private val local: (JSONObject, (JSONObject?, String?) -> Unit) -> Unit,
    private val allow: (GoogleCalendarAccount) -> Unit,
    private val work: (GoogleCalendarAccount, JSONObject) -> String?,
    private val restore: (String, String) -> GoogleUpdateBuffer?,
    private val retain: (GoogleUpdateBuffer) -> Unit,
    private val forget: (String, String) -> Unit,
    private val adoptCanonical: (String, String, String) -> Boolean = { _, _, _ -> false },
    private val target: String,
    private val baseRevision: String?,
    private val agendaZone: String,
    existingId: String? = null,
    private val selectedRecurrenceId: String? = null,
    private val dialogBuilder: () -> AlertDialog.Builder = { AlertDialog.Builder(context) }
) {
    // A fresh id is a random UUID with its dashes removed, which gives 32 lowercase hex
    // characters. `observeOpen` requires any returned id to match exactly that pattern.
    private var id = existingId ?: UUID.randomUUID().toString().replace("-", "")
    // Random for each editor instance; it tags the buffer passed to `retain`, `forget` and
    // `adoptCanonical`, so this instance's buffer stays apart from others with the same id.
    private val owner = UUID.randomUUID().toString()
    // The buffer is read once during construction, and it seeds most of the state declared below.
    private val restored = restore(id, owner)
    // When a buffer was restored, its own target and recurrence id take precedence over the
    // constructor's, so `remember` keeps writing the identity the buffer was created for.
    private val ownedTarget = restored?.target ?: target
    private val ownedRecurrenceId = if (restored != null) restored.recurrenceId else selectedRecurrenceId
    // A restored buffer for a different target or occurrence than the one requested starts the
    // editor in conflict (see `conflict` below), which locks editing and sending.
    private val selectedIdentityConflict = restored != null && (
        restored.target != target || restored.recurrenceId != selectedRecurrenceId
    )
    // Only a brand-new draft, with no given id and no restored buffer, may later adopt the
    // canonical id that the open command returns.
    private val mayAdoptCanonical = existingId == null && restored == null
    private var canonicalConflict: JSONObject? = restored?.canonicalConflict
    // The deletion intent survives a restart if the buffer recorded it, or if its unresolved
    // attempt was a deletion save.
    private var desiredDeletion = restored?.deleteIntent == true ||
        restored?.attempt?.kind == "delete_save"
    private val title = EditText(context).apply {
        hint = "Title"; tag = "google-update-title"; isSingleLine = true
    }
    private val description = EditText(context).apply {
        hint = "Description"; minLines = 2; tag = "google-update-description"
    }
    private val location = EditText(context).apply { hint = "Location"; isSingleLine = true }
    // Start and end take local date-times in this form; for all-day events `GoogleEventDateFields`
    // governs what they hold.
    private val start = EditText(context).apply {
        hint = "Start · YYYY-MM-DDTHH:MM"; isSingleLine = true
    }
    private val through = EditText(context).apply {
        hint = "End · YYYY-MM-DDTHH:MM"; isSingleLine = true
    }
    private val zone = EditText(context).apply {
        hint = "Timezone"; isSingleLine = true; setText(ZoneId.systemDefault().id)
    }
    // When checked, the end field means the last included date, not an exclusive end.
    private val allDay = CheckBox(context).apply {
        text = "All day · end is the last included date"
        tag = "google-update-all-day"
    }
    private val status = TextView(context).apply { tag = "google-update-status" }
    private val identity = TextView(context)
    private val save = Button(context).apply {
        text = "Save changes on this device"; tag = "google-update-save"
    }
    private val permission = Button(context).apply {
        text = "Allow changes to events on calendars you own"
        tag = "google-update-permission"
    }
    private val review = Button(context).apply {
        text = "Review changes"; tag = "google-update-review"
    }
    private val delete = Button(context).apply {
        text = "Prepare deletion on this device"; tag = "google-update-delete"
    }
    private val send = Button(context).apply {
        text = "Send approved update to Google"; tag = "google-update-send"
    }
    private val check = Button(context).apply {
        text = "Check the same event with Google"; tag = "google-update-reconcile"
    }
    private val rebase = Button(context).apply {
        text = "Compare latest and rebase local changes"
        tag = "google-update-rebase"
    }
    private val refresh = Button(context).apply {
        text = "Refresh saved draft and permission"; tag = "google-update-refresh"
    }
    private val discard = Button(context).apply {
        text = "Discard unapproved draft"; tag = "google-update-discard"
    }
    // `canPickDate` reads `dialog`, which is only assigned later in `init`, so the date helper
    // must not call it during construction.
    private val dates = GoogleEventDateFields(context, start, through, allDay, zone, this::canPickDate)

    // The saved-form revision this buffer expects; it is sent with saves and updated from each
    // non-conflicting record.
    private var expectedRevision = restored?.expected
    private var attempt = restored?.attempt
    // Conflict locks the editor until a readback or rebase clears it; it is set by a stored
    // conflict, a held canonical conflict or a mismatched restored identity.
    private var conflict = restored?.conflict == true || canonicalConflict != null || selectedIdentityConflict
    // A restored attempt means the last outcome is unknown, so `saveDraft` refuses calls that are
    // not user-requested until an explicit save succeeds.
    private var requireExplicitSave = restored?.requireExplicitSave == true || restored?.attempt != null
    // The last record accepted by `observe`; it drives review, approval, send, rebase and the
    // enablement rules in `update`.
    private var saved: JSONObject? = null
    private var dirty = restored?.dirty == true
    // True while a local command is in flight. It locks all controls, and `refresh` will not start
    // a second request.
    private var pending = false
    private var closed = false
    // Set while code writes to the fields, so the text and check listeners do not treat
    // programmatic changes as user edits.
    private var applying = false
    // The source snapshot of the event being edited; `GoogleUpdateRecovery.seeded` must accept it
    // before any save is possible.
    private var base = restored?.base
    private var failedRebase = restored?.failedRebase == true
    // The id returned by `work` for an admitted send or check; while it is set, Send and Check
    // stay disabled, and the next observed record clears it.
    private var workRequest: String? = null
    // Each request bumps this counter, and callbacks carrying an older value are ignored.
    private var serial = 0L
    private val dialog: AlertDialog
    init {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
            addView(identity)
            addView(TextView(context).apply {
                text = "Save changes on this device. Review and approve a change before sending it to Google Calendar."
            })
            // `zip` pairs by position, so the label list must stay in the same order as
            // `inputs()`: title, description, location, start, end and timezone.
            inputs().zip(listOf(
                "Title", "Description", "Location", "Start date or local time",
                "End time or last included date", "Timezone"
            )).forEach { (field, name) ->
                addView(TextView(context).apply {
                    text = name
                    // `labelFor` needs a real view id, so a field without one gets a generated id
                    // first.
                    labelFor = field.id.takeIf { it != View.NO_ID }
                        ?: View.generateViewId().also(field::setId)
                })
                // The row built by `dates` for the field is added, rather than the bare field.
                addView(dates.rowFor(field))
            }
            addView(allDay)
            addView(status)
            listOf(
                save, permission, review, delete, send, check, refresh, rebase,
                discard
            ).forEach { addView(it) }
        }
        val scroll = ScrollView(context).apply {
            addView(root)
            isFillViewport = true
        }
        dialog = dialogBuilder()
            .setTitle("Google Calendar event · changes and deletion")
            .setView(scroll)
            .setNegativeButton("Back", null)
            .create()
            .also { dialog ->
                dialog.setOnDismissListener {
                    dates.close()
                    if (!closed) {
                        closed = true
                        remember()
                    }
                }
                dialog.setOnCancelListener { remember() }
            }

        // Each user keystroke marks the buffer dirty, persists it at once, and recomputes which
        // controls are enabled.
        val edited = object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                if (!applying) {
                    dirty = true
                    remember()
                    update()
                }
            }
            override fun afterTextChanged(value: Editable?) = Unit
        }
        inputs().forEach { it.addTextChangedListener(edited) }
        // `applying` is held while `changeAllDay` rewrites start and end, so those text changes do
        // not each persist the buffer. A single dirty, `remember` and `update` pass follows.
        allDay.setOnCheckedChangeListener { _, checked ->
            if (!applying) {
                applying = true
                dates.changeAllDay(checked)
                applying = false
                dirty = true
                remember()
                update()
            }
        }
        save.setOnClickListener { saveDraft(userRequested = true) }
        permission.setOnClickListener {
            // The permission request only runs after the save commits, because `submit` calls
            // `after` only on a committed, clean readback. It also needs the dialog to still be
            // showing and focused by then.
            saveDraft(userRequested = true) {
                if (dialog.isShowing && dialog.window?.decorView?.hasWindowFocus() == true) {
                    account()?.let(allow)
                }
            }
        }
        refresh.setOnClickListener { refresh() }
        rebase.setOnClickListener { compareLatest() }
        review.setOnClickListener { review() }
        delete.setOnClickListener {
            // Deletion may only be prepared from an untouched, unapproved, fully loaded base.
            // In-flight work, edits, conflicts or an existing approval make the click do nothing.
            if (
                canonicalConflict != null || pending || dirty || attempt != null ||
                conflict || saved?.optJSONObject("approval") != null || base == null
            ) return@setOnClickListener
            // The confirmation names the base title and base revision. The `base!!` calls hold
            // because a null base returned above.
            dialogBuilder()
                .setTitle(if (selectedRecurrenceId != null) {
                    "Prepare deletion of this occurrence?"
                } else {
                    "Prepare a local deletion draft?"
                })
                .setMessage(
                    "${reviewIdentity()}\n" +
                        "Event: ${base!!.getJSONObject("fields").getString("title")}\n" +
                        "Resource: $target\n" +
                        "Base version: ${base!!.getJSONObject("target").getString("expected_revision")}\n" +
                        GoogleUpdateRecovery.scopeText(base!!) +
                        "\n\nThis saves an encrypted deletion intent on this device. It does not delete Google data. " +
                        (if (selectedRecurrenceId != null) {
                            "A separate exact review and Delete this occurrence approval are required."
                        } else {
                            "A separate exact review and Delete event approval are required."
                        }) +
                        " An existing update draft must be resolved or explicitly discarded first."
                )
                .setNegativeButton("Keep event", null)
                .setPositiveButton("Save deletion draft") { _, _ -> saveDeletion() }
                .show().window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Send and Check share `runWork`; the flag asks the worker to reconcile an earlier outcome
        // instead of sending.
        send.setOnClickListener { runWork(false) }
        check.setOnClickListener { runWork(true) }
        // Discard has three paths. It withdraws a withdrawable approval, drops a buffer with no
        // saved form, or discards the saved form itself.
        discard.setOnClickListener {
            if (canonicalConflict != null || saved == null) {
                return@setOnClickListener
            }
            val form = saved?.optJSONObject("form")
            val approval = saved?.optJSONObject("approval")
            if (approval != null) {
                if (
                    !GoogleUpdateRecovery.canWithdraw(approval) || dirty || pending ||
                    attempt != null || conflict || form == null
                ) {
                    return@setOnClickListener
                }
                // A copy of the approval and the form revision at dialog time, so confirming can
                // detect anything that changed while the dialog was open.
                val approved = JSONObject(approval.toString())
                val revision = form.getString("revision")
                dialogBuilder()
                    .setTitle("Withdraw this pending local approval?")
                    .setMessage(
                        "${reviewIdentity()}\nEvent: ${title.text}\n\n" +
                            "This cancels only this never-attempted local authorization and keeps your editable changes. It does not undo, delete or otherwise change an event in Google. If a worker has claimed or started it, withdrawal is refused and the same operation evidence is retained."
                    )
                    .setNegativeButton("Keep approval", null)
                    .setPositiveButton("Withdraw approval") { _, _ ->
                        val current = saved?.optJSONObject("approval")
                        // Every guard is re-checked at confirmation, because records may have
                        // arrived while the dialog was open. The approval must still be
                        // withdrawable and equal to the snapshot, and the form revision must be
                        // unchanged.
                        if (
                            canonicalConflict != null || closed || pending || dirty ||
                            conflict || attempt != null ||
                            !GoogleUpdateRecovery.canWithdraw(current) ||
                            !GoogleUpdateRecovery.same(current, approved) ||
                            saved?.optJSONObject("form")?.optString("revision") != revision
                        ) return@setPositiveButton
                        // The attempt keeps the current fields, the draft's device zone, the
                        // revision and the approved snapshot, so `GoogleUpdateRecovery.readback`
                        // can check whether the withdrawal committed.
                        attempt = GoogleUpdateAttempt(
                            "withdraw",
                            fields(),
                            form.getJSONObject("draft").getJSONObject("payload")
                                .getString("deviceZone"),
                            revision,
                            approved
                        )
                        remember()
                        submit(
                            command("withdraw_google_update_form")
                                .put("revision", revision)
                                .put(
                                    "request",
                                    approved.getJSONObject("request")
                                        .getJSONObject("operation")
                                        .getString("request")
                                )
                                .put("operation_revision", approved.getJSONArray("revision"))
                        )
                    }
                    .show().window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                return@setOnClickListener
            }
            // Nothing is stored for this id, so discarding only clears `dirty`. `remember` then
            // calls `forget`, because dirty, attempt and conflict are all clear.
            if (form == null && saved?.optJSONObject("approval") == null && attempt == null && !conflict) {
                dialogBuilder()
                    .setTitle("Discard this unsaved owned buffer?")
                    .setMessage("Authoritative saved status has no form or approval for this same ID. This discards only the unsaved buffer.")
                    .setNegativeButton("Keep", null)
                    .setPositiveButton("Discard") { _, _ ->
                        if (canonicalConflict == null && attempt == null && !conflict) {
                            dirty = false
                            remember()
                            close()
                        }
                    }
                    .show()
                return@setOnClickListener
            }
            // Here an approval remains that cannot be withdrawn, or an attempt or conflict is
            // open, so nothing is discarded.
            if (form == null) {
                return@setOnClickListener
            }
            dialogBuilder()
                .setTitle("Discard or cancel this exact local source?")
                .setMessage("Unknown/attempted updates cannot be cancelled. Google-confirmed events are not deleted. Your owned buffer is retained if the local result is unknown.")
                .setNegativeButton("Keep", null)
                .setPositiveButton("Discard") { _, _ ->
                    if (canonicalConflict != null || closed || attempt != null) return@setPositiveButton
                    // A committed discard is seen either as a record flagged `discarded` in
                    // `submit` or as a committed `discard` readback in `observe`; both close the
                    // dialog.
                    attempt = GoogleUpdateAttempt(
                        "discard",
                        fields(),
                        ZoneId.systemDefault().id,
                        form.getString("revision")
                    )
                    remember()
                    submit(command("discard_google_update_form").put("revision", form.getString("revision")))
                }
                .show()
        }

        // Defaults are today at 10:00 and 11:00, as YYYY-MM-DDT10:00 and T11:00. They are written
        // under `applying` so they do not count as edits, and restored fields then overwrite them.
        applying = true
        LocalDate.now().let {
            start.setText("${it}T10:00")
            through.setText("${it}T11:00")
        }
        applying = false
        restored?.fields?.let { applyFields(it) }
    }

    // Date picking is allowed only while the dialog is visible and has not been dismissed.
    fun canPickDate(): Boolean = dialog.isShowing && !closed

    private fun inputs() = listOf(title, description, location, start, through, zone)

    fun show() {
        // Not cancelable, so Back and outside touches go through `requestClose` and can refuse to
        // close while work is unresolved.
        dialog.setCancelable(false)
        dialog.show()
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The negative button is rewired after `show()`, because `getButton` returns the button
        // only once the dialog is shown; otherwise "Back" would dismiss directly.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { requestClose() }
        // Only the key-up of Back is handled; every other key and action falls through as
        // unconsumed.
        dialog.setOnKeyListener { _, code, event ->
            if (code != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
            val decor = dialog.window?.decorView
            // Back first dismisses the soft keyboard when it is showing.
            val keyboardVisible = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                decor
                    ?.rootWindowInsets
                    ?.isVisible(WindowInsets.Type.ime()) == true
            } else {
                @Suppress("DEPRECATION")
                val frame = Rect().also { decor?.getWindowVisibleDisplayFrame(it) }
                (decor?.rootView?.height ?: 0) - frame.height() >
                    120 * context.resources.displayMetrics.density
            }
            // The event is left unconsumed here, so Back does not request a close while the
            // keyboard is up.
            if (keyboardVisible) return@setOnKeyListener false
            requestClose()
            true
        }
        // Opening goes straight to `local` rather than through `submit`, so it records no attempt
        // and bumps no serial. `observeOpen` alone validates the result.
        pending = true
        update()
        local(
            command("open_google_update_form")
                .put("target", target)
                .put("revision", baseRevision ?: JSONObject.NULL)
                .put("zone", agendaZone)
                .put(
                    "allow_canonical",
                    mayAdoptCanonical && !dirty && attempt == null && saved == null
                )
        ) { record, message -> observeOpen(record, message) }
    }

    // A held canonical conflict closes at once, since the buffer already keeps both identities. An
    // unresolved attempt or request refuses to close. A clean editor closes, and a dirty one asks.
    private fun requestClose() {
        if (canonicalConflict != null) {
            remember()
            close()
            return
        }
        if (attempt != null || pending) {
            remember()
            status.text = "Local result is unresolved. Your same-ID changes are kept; refresh saved status before retrying."
            return
        }
        if (!dirty) {
            close()
            return
        }
        dialogBuilder()
            .setTitle("Keep local event changes?")
            .setMessage("Saving is encrypted on this device; it does not approve an update to Google.")
            .setNegativeButton("Keep editing", null)
            .setNeutralButton("Discard unsaved changes") { _, _ ->
                if (canonicalConflict == null) {
                    dirty = false
                    remember()
                    close()
                } else {
                    // While a canonical conflict is held, discarding is refused and the conflict
                    // is only re-announced.
                    holdCanonical()
                }
            }
            .setPositiveButton("Save locally") { _, _ -> saveDraft(userRequested = true, after = { close() }) }
            .show().window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // Dismissal triggers the dismiss listener, which closes `dates` and persists the buffer once.
    fun close() {
        dialog.dismiss()
    }

    private fun command(operation: String): JSONObject {
        // `error` throws IllegalStateException when no account is available. `saveDraft` and
        // `saveDeletion` catch this through `runCatching`.
        val current = account() ?: error("GOOGLE-CALENDAR-STALE")
        return JSONObject()
            .put("operation", operation)
            .put("selector", current.selector())
            .put("calendar", calendar)
            .put("id", id)
            .also { request ->
                if (operation in setOf(
                        "open_google_update_form", "google_update_form",
                        "save_google_update_form", "save_google_delete_form"
                    )
                ) {
                    request.put(
                        "recurrence_id",
                        selectedRecurrenceId ?: JSONObject.NULL
                    )
                }
            }
    }

    // Guards run in a fixed order. A stale occurrence stops first. Deletion intent goes to
    // `saveDeletion`. A canonical conflict is then held, and a failed rebase blocks until it is
    // retried. Locks, an existing approval and an unseeded base also stop the save.
    private fun saveDraft(
        userRequested: Boolean = false,
        after: () -> Unit = {}
    ) {
        if (selectedRecurrenceId != null && saved?.optBoolean("instance_current", true) == false) {
            status.text = "The exact saved occurrence changed or is unavailable. Refresh and compare it before saving or approving; your buffer is retained."
            update()
            return
        }
        if (deleting()) {
            saveDeletion(after)
            return
        }
        if (canonicalConflict != null) {
            holdCanonical()
            return
        }
        if (failedRebase) {
            status.text = "Rebase did not commit. Compare the same latest observation and explicitly retry Rebase locally, or discard only your unsaved buffer."
            return
        }
        // A save that is not user-requested is ignored while `requireExplicitSave` is set. Any
        // in-flight request, unresolved attempt or conflict also blocks saving.
        if ((requireExplicitSave && !userRequested) || pending || attempt != null || conflict) return
        if (saved?.optJSONObject("approval") != null) return
        // When the editor is closed, a missing base is ignored without writing status.
        if (!GoogleUpdateRecovery.seeded(base, target, selectedRecurrenceId)) {
            if (closed) return
            status.text = "Load or refresh the exact cached event before editing or saving. No save was attempted."
            update()
            return
        }
        val edited = fields()
        // An occurrence is saved in its base event's timezone; a whole event uses the device's
        // default zone.
        val zone = if (selectedRecurrenceId != null) {
            checkNotNull(base).getJSONObject("fields").getString("timezone")
        } else {
            ZoneId.systemDefault().id
        }
        // Building the request can throw when the account is gone. The buffer is then marked to
        // require an explicit save and persisted, and `local` is never called.
        val request = runCatching {
            command("save_google_update_form")
                .put("expected", expectedRevision ?: JSONObject.NULL)
                .put("fields", edited)
                .put("zone", zone)
                .put("target", target)
                .put("source_revision", checkNotNull(base).getJSONArray("sourceRevision"))
        }.getOrElse {
            requireExplicitSave = true
            remember()
            if (!closed) {
                status.text = "Account unavailable. No writer was invoked. Your owned buffer is kept; refresh before an explicit retry."
                update()
            }
            return
        }
        requireExplicitSave = false
        // The attempt is persisted before the request is sent, so a crash or close while it is in
        // flight leaves evidence for readback. For an occurrence, a copy of the base is kept as
        // the expected original.
        attempt = GoogleUpdateAttempt(
            "save",
            edited,
            zone,
            expectedRevision,
            expectedBase = if (selectedRecurrenceId != null) {
                JSONObject(checkNotNull(base).toString())
            } else {
                null
            }
        )
        remember()
        submit(request, after)
    }

    // A deletion draft uses the base's fields and timezone, never the edited ones, so any edit
    // that differs from the base blocks it.
    private fun saveDeletion(after: () -> Unit = {}) {
        if (
            canonicalConflict != null || pending || attempt != null || conflict ||
            saved?.optJSONObject("approval") != null ||
            !GoogleUpdateRecovery.seeded(base, target, selectedRecurrenceId)
        ) return
        if (selectedRecurrenceId != null &&
            saved?.optBoolean("instance_current", true) == false
        ) {
            status.text = "The exact saved occurrence changed or is unavailable. Refresh and compare it; your draft and operation evidence are retained."
            update()
            return
        }
        val base = base ?: return
        val fields = base.getJSONObject("fields")
        if (!GoogleUpdateRecovery.same(fields(), fields)) {
            status.text = "Resolve or explicitly discard the existing edited buffer before preparing deletion. Your changes are kept."
            return
        }
        val zone = fields.getString("timezone")
        val request = runCatching {
            command("save_google_delete_form")
                .put("target", target)
                .put("source_revision", base.getJSONArray("sourceRevision"))
                .put("expected", expectedRevision ?: JSONObject.NULL)
                .put("zone", zone)
        }.getOrElse {
            status.text = "Account unavailable. No local writer or deletion was invoked."
            return
        }
        // The intent is set before the reply arrives, so `deleting()` is already true and `update`
        // hides Delete and relabels Save and Review.
        desiredDeletion = true
        attempt = GoogleUpdateAttempt(
            "delete_save",
            JSONObject(fields.toString()),
            zone,
            expectedRevision,
            expectedBase = JSONObject(base.toString())
        )
        remember()
        submit(request, after)
    }

    // Review is built from the saved form's payload, not from the on-screen fields. Only content
    // the store holds can be approved.
    private fun review() {
        if (canonicalConflict != null) {
            holdCanonical()
            return
        }
        if (selectedRecurrenceId != null &&
            saved?.optBoolean("instance_current", true) == false
        ) return
        val record = saved ?: return
        val form = record.optJSONObject("form") ?: return
        val payload = form.getJSONObject("draft").getJSONObject("payload")
        val edited = payload.getJSONObject("fields")
        val revision = form.getString("revision")
        val baseFields = payload.getJSONObject("base").getJSONObject("fields")
        val deleteIntent = payload.optBoolean("deleteIntent", false)
        // For an occurrence the identity is rebuilt without the occurrence line that `update`
        // appends to `identity`.
        val identityText = if (selectedRecurrenceId == null) {
            identity.text.toString()
        } else {
            "${account()?.entry?.config?.email ?: "Unavailable account"}\n" +
                "Calendar: ${calendar.optString("calendar_id")}"
        }
        val review = if (deleteIntent) {
            GoogleUpdateRecovery.deletionReviewText(
                identityText,
                target,
                payload.getJSONObject("base")
            )
        } else {
            GoogleUpdateRecovery.reviewText(
                identityText,
                baseFields, edited, payload.getJSONObject("base")
            )
        }
        val approval = if (deleteIntent) "Delete" else "Update"
        val approvalTitle = if (selectedRecurrenceId != null) {
            "$approval this occurrence?"
        } else {
            if (deleteIntent) {
                "Review Google event deletion"
            } else {
                "Review Google event update"
            }
        }
        val approvalButton = if (selectedRecurrenceId != null) {
            "$approval this occurrence"
        } else {
            "$approval event"
        }
        dialogBuilder()
            .setTitle(approvalTitle)
            .setMessage(review)
            .setNegativeButton("Keep draft", null)
            .setPositiveButton(approvalButton) { _, _ ->
                if (
                    canonicalConflict != null || closed || dirty || attempt != null ||
                    saved?.optJSONObject("form")?.optString("revision") != revision
                ) return@setPositiveButton
                // The attempt keeps a copy of the reviewed `googleUpdate` payload, so readback can
                // confirm that exactly this content was approved.
                attempt = GoogleUpdateAttempt(
                    "approve",
                    JSONObject(edited.toString()),
                    payload.getString("deviceZone"),
                    revision,
                    JSONObject(payload.getJSONObject("googleUpdate").toString())
                )
                remember()
                submit(command("approve_google_update_form").put("revision", revision))
            }
            .show().window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // A rebase needs both `latestBase` and `rebaseFields` in the saved record, and an approval
    // state that `GoogleUpdateRecovery.rebaseAllowed` accepts.
    private fun compareLatest() {
        if (canonicalConflict != null) {
            holdCanonical()
            return
        }
        val record = saved ?: return
        val form = record.optJSONObject("form") ?: return
        val payload = form.getJSONObject("draft").getJSONObject("payload")
        val latest = record.optJSONObject("latestBase") ?: return
        val rebaseFields = record.optJSONObject("rebaseFields") ?: return
        // Unsaved edits block a rebase, except when retrying a failed rebase whose on-screen
        // fields still equal the proposed rebase fields.
        if (
            (dirty && !(failedRebase && GoogleUpdateRecovery.same(fields(), rebaseFields))) ||
            attempt != null || pending ||
            !GoogleUpdateRecovery.rebaseAllowed(record.optJSONObject("approval"))
        ) return
        val revision = form.getString("revision")
        val latestRevision = latest.getJSONArray("sourceRevision")
        dialogBuilder()
            .setTitle("Compare event changes")
            .setMessage(
                "Original/base:\n${describeChange(payload.getJSONObject("base").getJSONObject("fields"))}\n\n" +
                    "Your saved changes:\n${describeChange(payload.getJSONObject("fields"))}\n\n" +
                    "Latest cached provider observation:\n${describeChange(latest.getJSONObject("fields"))}\n\n" +
                    "Proposed local rebase:\n${describeChange(rebaseFields)}\n\n" +
                    "This saves the latest comparison locally only. For deletion, the same destructive intent is retained against this exact latest original. It does not approve or send any change; a fresh exact review is required."
            )
            .setNegativeButton("Keep saved changes", null)
            .setPositiveButton("Rebase locally") { _, _ ->
                if (
                    canonicalConflict != null || conflict || closed ||
                    dirty && !(failedRebase && GoogleUpdateRecovery.same(fields(), rebaseFields)) ||
                    attempt != null
                ) return@setPositiveButton
                if (saved?.optJSONObject("form")?.optString("revision") != revision) return@setPositiveButton
                // The rebased fields are shown and the buffer stays dirty until readback confirms
                // the rebase, because the store does not hold them yet.
                applyFields(rebaseFields)
                dirty = true
                conflict = false
                failedRebase = false
                // The latest observation becomes the expected base, which readback checks against.
                attempt = GoogleUpdateAttempt(
                    "rebase",
                    JSONObject(rebaseFields.toString()),
                    payload.getString("deviceZone"),
                    revision,
                    expectedBase = JSONObject(latest.toString())
                )
                remember()
                submit(
                    command("rebase_google_update_form")
                        .put("revision", revision)
                        .put("latest_revision", latestRevision)
                )
            }
            .show().window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // Five lines: title, start to end with zone, description and location. A missing key prints as
    // an empty string.
    private fun describeChange(fields: JSONObject): String =
        "${fields.optString("title")}\n" +
            "${fields.optString("start")} → ${fields.optString("through")} · " +
            "${fields.optString("timezone")}\n" +
            "${fields.optString("description")}\n" +
            fields.optString("location")

    private fun reviewIdentity(): String {
        val identityText = identity.text.toString()
        val occurrence = if (selectedRecurrenceId == null) {
            ""
        } else {
            // The fallback text appears only when there is no base or no target object; a target
            // without `expected_revision` prints an empty version.
            val revision = base?.optJSONObject("target")
                ?.optString("expected_revision")
                ?: "loading exact source"
            "\nInstance resource: $target\nRetained base version: $revision"
        }
        return "$identityText\nLocal draft: $id$occurrence"
    }

    // True either from this buffer's own intent or from a saved payload carrying `deleteIntent`.
    private fun deleting(): Boolean =
        desiredDeletion || saved?.optJSONObject("form")?.optJSONObject("draft")
            ?.optJSONObject("payload")?.optBoolean("deleteIntent", false) == true

    private fun runWork(reconcile: Boolean) {
        // Only a send is blocked for a stale occurrence; a reconcile check still runs.
        if (!reconcile && selectedRecurrenceId != null &&
            saved?.optBoolean("instance_current", true) == false
        ) {
            status.text = "This occurrence needs a fresh exact comparison before any write; the same operation is retained."
            return
        }
        if (canonicalConflict != null) {
            holdCanonical()
            return
        }
        // A missing account or approval returns silently. Otherwise the approval's revision array
        // identifies the operation handed to `work`.
        val current = account() ?: return
        val approval = saved?.optJSONObject("approval") ?: return
        val admitted = work(
            current,
            JSONObject()
                .put("selector", current.selector())
                .put("calendar", calendar)
                .put("id", id)
                .put("revision", approval.getJSONArray("revision"))
                .put("reconcile", reconcile)
                .put("kind", if (deleting()) "delete" else "update")
        )
        // A null from `work` means nothing was queued, so `workRequest` stays unset and the
        // buttons remain usable.
        if (admitted == null) {
            status.text = "Action was not admitted. Finish the current operation and refresh this same event; nothing was submitted by this action."
            return
        }
        workRequest = admitted
        status.text = "Authorization request admitted for this approved event. This is not provider confirmation. Refresh saved status after it finishes."
        update()
    }

    private fun refresh() {
        // Only one refresh or command runs at a time, and it needs an account because `command`
        // requires one.
        if (pending || account() == null) return
        pending = true
        if (!closed) update()
        // Responses to superseded requests are ignored.
        val serial = ++serial
        // When nothing is saved and the base is not yet usable, the form is opened again;
        // otherwise the existing form is read.
        val request = if (saved == null && !GoogleUpdateRecovery.seeded(
                base,
                target,
                selectedRecurrenceId
            )
        ) {
            command("open_google_update_form")
                .put("target", target)
                .put("revision", baseRevision ?: JSONObject.NULL)
                .put("zone", agendaZone)
                .put(
                    "allow_canonical",
                    mayAdoptCanonical && !dirty && attempt == null && saved == null
                )
        } else {
            command("google_update_form").put("target", target)
        }
        local(request) { record, message ->
            if (serial == this.serial) {
                if (request.optString("operation") == "open_google_update_form") {
                    observeOpen(record, message)
                } else {
                    observe(record, message)
                }
            }
        }
    }

    // Replies after close only clear `pending`. Everything else about an open reply is checked
    // before `observe` may accept it.
    private fun observeOpen(record: JSONObject?, message: String?) {
        if (closed) {
            pending = false
            return
        }
        if (holdCanonical(record)) return
        if (record == null) {
            observe(record, message)
            return
        }
        val nextId = record.optString("id")
        // The reply must belong to this account id, be for an equal calendar object, and match the
        // account's current generation; a missing generation reads as -1.
        val safeAccount = record.optString("account") == accountId &&
            GoogleUpdateRecovery.same(record.optJSONObject("calendar"), calendar) &&
            account()?.generation == record.optLong("generation", -1)
        val nextTarget = (
            record.optJSONObject("form")?.optJSONObject("draft")
                ?.optJSONObject("payload")?.optJSONObject("base")
                ?: record.optJSONObject("base")
            )?.optJSONObject("target")
        // A whole-event editor needs a target whose `recurrence_id` is null, while an occurrence
        // editor needs its own id. A reply with no target passes here.
        val requestedTarget = if (selectedRecurrenceId == null) {
            nextTarget?.isNull("recurrence_id") ?: true
        } else {
            nextTarget == null || nextTarget.optString("recurrence_id") == selectedRecurrenceId
        }
        // Anything not matching this exact account, calendar, instance and base is held as a conflict.
        val foreign = record.optJSONObject("canonical_conflict") != null ||
            !nextId.matches(Regex("[0-9a-f]{32}")) || !safeAccount || !requestedTarget ||
            (dirty || attempt != null || restored != null) && base != null &&
                (record.optJSONObject("form")
                    ?.optJSONObject("draft")?.optJSONObject("payload")?.optJSONObject("base")
                    ?: record.optJSONObject("base"))
                    ?.let { !GoogleUpdateRecovery.same(base, it) } == true
        // A different id is adopted only for a fresh, clean draft, and only when `adoptCanonical`
        // agrees. For example, an editor opened with an existing id always holds a differing id as
        // a conflict.
        if (foreign ||
            nextId != id &&
                !(mayAdoptCanonical && !dirty && attempt == null && saved == null &&
                    adoptCanonical(id, nextId, owner))
        ) {
            canonicalConflict = JSONObject(record.toString())
            holdCanonical()
            return
        }
        if (nextId != id) id = nextId
        observe(record, message)
    }

    // Returns false unless a conflict is already held or the record carries `canonical_conflict`.
    // The first conflicting record is copied and kept, and later ones are attached to it as
    // `latest_observation`.
    private fun holdCanonical(record: JSONObject? = null): Boolean {
        if (canonicalConflict == null && record?.optJSONObject("canonical_conflict") == null) return false
        val held = canonicalConflict
        if (held == null) {
            canonicalConflict = JSONObject(record.toString())
        } else if (record != null) {
            held.put("latest_observation", JSONObject(record.toString()))
        }
        pending = false
        // With `conflict` set, `remember` retains the buffer instead of forgetting it, and
        // `update` locks every control.
        conflict = true
        remember()
        if (!closed) {
            status.text = "A different canonical edit or identity conflicts with this owned buffer. Your exact fields and unresolved attempt are kept; no retry, approval, rebase or provider action is allowed. Back retains both identities for Event edits and recovery."
            update()
        }
        return true
    }

    // Replies are dispatched in order. A stale serial is ignored. A canonical conflict is held. A
    // normal record is observed, and `after` runs only on a committed, clean result. A discarded
    // record clears and closes. A refusal clears the attempt, and anything else triggers a
    // readback.
    private fun submit(request: JSONObject, after: () -> Unit = {}) {
        if (canonicalConflict != null) {
            holdCanonical()
            return
        }
        pending = true
        if (!closed) update()
        val serial = ++serial
        local(request) { record, message ->
            when {
                serial != this.serial -> Unit
                holdCanonical(record) -> Unit
                record != null && !record.has("discarded") -> {
                    if (
                        observe(record, message) ==
                            GoogleUpdateRecovery.Result.COMMITTED &&
                        attempt == null && !dirty && !conflict && !closed
                    ) {
                        after()
                    }
                }
                // A confirmed discard clears dirty, attempt and conflict, so `remember` forgets
                // the buffer before the dialog closes.
                record != null && record.optBoolean("discarded") -> {
                    dirty = false
                    attempt = null
                    conflict = false
                    remember()
                    pending = false
                    if (!closed) close()
                }
                // An explicit local refusal means nothing was written, so the attempt is dropped
                // but the next save must be explicit.
                message?.startsWith("LOCAL-REFUSED:") == true -> {
                    pending = false
                    attempt = null
                    requireExplicitSave = true
                    remember()
                    if (!closed) {
                        status.text = message.removePrefix("LOCAL-REFUSED:")
                        update()
                    }
                }
                else -> {
                    pending = false
                    requireExplicitSave = true
                    remember()
                    refresh()
                }
            }
        }
    }

    // Returns the readback result for the open attempt, or null when there is none or the record
    // was rejected.
    private fun observe(
        record: JSONObject?,
        message: String?
    ): GoogleUpdateRecovery.Result? {
        if (holdCanonical(record)) return null
        pending = false
        if (record == null) {
            remember()
            if (!closed) {
                status.text = when {
                    attempt != null ->
                        "Local result is unknown. Your same-ID buffer is kept. Refresh saved status before retry or approval; keep this app open until recovery completes."
                    !GoogleUpdateRecovery.seeded(
                        base,
                        target,
                        selectedRecurrenceId
                    ) ->
                        "Exact cached event could not be loaded. Details remain read-only; use Refresh to retry. No save was attempted."
                    else ->
                        message?.removePrefix("LOCAL-REFUSED:")
                            ?: "Saved status unavailable. Your buffer is kept."
                }
                update()
            }
            return null
        }
        // The incoming base must describe the requested target and occurrence, otherwise the whole
        // record is held as a canonical conflict tagged with the requested identity.
        val incomingBase = (
            record.optJSONObject("form")?.optJSONObject("draft")
                ?.optJSONObject("payload")?.optJSONObject("base")
                ?: record.optJSONObject("base")
            )
        if (incomingBase != null &&
            !GoogleUpdateRecovery.seeded(incomingBase, target, selectedRecurrenceId)
        ) {
            canonicalConflict = JSONObject(record.toString())
                .put("requested_target", target)
                .put("requested_recurrence_id", selectedRecurrenceId ?: JSONObject.NULL)
            holdCanonical()
            return null
        }
        saved = record
        workRequest = null
        record.optJSONObject("form")?.optJSONObject("draft")
            ?.optJSONObject("payload")?.takeIf { it.optBoolean("deleteIntent") }
            ?.let { desiredDeletion = true }
        // The draft's own base wins, then the record's base, and the current base is kept only if
        // neither exists.
        base = record.optJSONObject("form")?.optJSONObject("draft")?.optJSONObject("payload")
            ?.optJSONObject("base") ?: record.optJSONObject("base") ?: base
        // With no form saved and no local work, the source fields are shown as the starting
        // content.
        if (!dirty && attempt == null && record.optJSONObject("form") == null) {
            base?.optJSONObject("fields")?.let { if (!closed) applyFields(it) }
        }
        val result: GoogleUpdateRecovery.Result?
        val progressAttempt = attempt
        var notice = statusNotice(record)
        if (progressAttempt != null) {
            val observed = GoogleUpdateRecovery.readback(progressAttempt, record)
            result = observed
            when (observed) {
                GoogleUpdateRecovery.Result.COMMITTED -> {
                    attempt = null
                    conflict = false
                    requireExplicitSave = false
                    failedRebase = false
                    if (progressAttempt.kind == "discard") {
                        dirty = false
                        remember()
                        if (!closed) close()
                        return GoogleUpdateRecovery.Result.COMMITTED
                    }
                    // If the user kept typing while the save ran, the buffer stays dirty because
                    // the screen differs from what was committed.
                    dirty = !GoogleUpdateRecovery.same(fields(), progressAttempt.fields)
                    if (progressAttempt.kind == "withdraw") {
                        requireExplicitSave = true
                    }
                    notice = when {
                        progressAttempt.kind == "withdraw" && deleting() -> "Local deletion approval withdrawn; the intent and original are kept. Explicitly Save and review again before any new approval. No Google event was restored or deleted."
                        progressAttempt.kind == "withdraw" -> "Local approval withdrawn; your editable changes are kept. Save and review again before a new approval. No Google event was undone or deleted."
                        dirty -> "Earlier content is saved. New edits remain in your owned buffer."
                        else -> statusNotice(record)
                    }
                }
                GoogleUpdateRecovery.Result.NOT_COMMITTED -> {
                    attempt = null
                    conflict = false
                    requireExplicitSave = true
                    // Only content-writing attempts leave the buffer dirty on failure, since their
                    // content is still unsaved; a failed approve, withdraw or discard leaves it
                    // clean.
                    dirty = progressAttempt.kind in setOf(
                        "save",
                        "delete_save",
                        "rebase"
                    )
                    failedRebase = progressAttempt.kind == "rebase"
                    notice = if (progressAttempt.kind == "withdraw") {
                        "Withdrawal did not commit. The same update and content are retained; a claimed or started update cannot be cancelled here. Refresh/check its status."
                    } else {
                        "Authoritative readback shows this action did not commit. Your buffer is kept; retry requires a new explicit action."
                    }
                }
                GoogleUpdateRecovery.Result.CONFLICT -> {
                    conflict = true
                    requireExplicitSave = true
                    notice = "Saved content differs. Your owned buffer is kept. Resolve the same draft before any retry or approval."
                }
            }
        } else {
            result = null
            // Without an attempt, a saved revision that moved under unsaved edits becomes a
            // conflict instead of being overwritten.
            if (
                dirty &&
                record.optJSONObject("form")?.optString("revision") != expectedRevision
            ) {
                conflict = true
                notice =
                    "Saved revision changed. Your unsaved buffer is kept; do not overwrite or mint another operation identity."
            }
        }
        if (!conflict) {
            expectedRevision = record.optJSONObject("form")?.optString("revision")
        }
        // The stored form content is shown only when the editor has no edits, attempt or conflict
        // of its own.
        if (!dirty && attempt == null && !conflict) {
            record.optJSONObject("form")?.optJSONObject("draft")
                ?.optJSONObject("payload")?.optJSONObject("fields")
                ?.let { if (!closed) applyFields(it) }
        }
        remember()
        if (!closed) {
            status.text = notice
            update()
        }
        return result
    }

    // A stale occurrence overrides every other notice, except when the approval already ended as
    // applied or rejected.
    private fun statusNotice(record: JSONObject): String {
        val state = record.optJSONObject("approval")?.optString("state")
        if (selectedRecurrenceId != null &&
            record.optBoolean("instance_current", true) == false &&
            state !in setOf("applied", "rejected")
        ) {
            return "The exact cached occurrence changed or is unavailable. " +
                "Retained local state: ${state ?: "unapproved draft"}. " +
                "Your same instance, content and operation evidence are kept. Refresh and compare before any new approval; an attempted outcome is checked read-only using the same operation. Cache absence is not confirmation of deletion."
        }
        // Deletion and update records each map their approval state to a notice. With no
        // recognised state, the saved payload tells whether a review is still due.
        if (record.optString("kind") == "delete") {
            return when (state) {
                "pending" -> if (record.optString("delivery") == "attention" ||
                    record.optBoolean("schedule_attention")
                ) {
                    "Deletion approved locally; permission, destination or scheduling needs attention. This is not Deleted in Google."
                } else {
                    "Deletion approved on this device; awaiting delivery. This is not Deleted in Google."
                }
                "uncertain" -> "Deletion outcome is unknown. Check the same event; no new DELETE or operation is allowed."
                "applied" -> "Google confirms this exact event is deleted or absent. The approved operation and original are retained; this does not establish who deleted it and is not an undo."
                "authorization" -> "Calendar access needs attention. Sign in, then check this same operation; deletion is not replayed."
                "conflict" -> "The event differs from the approved original. Keep the source; compare an exact current observation before a new explicit deletion review. No Force delete."
                "rejected" -> "Google refused deletion. The exact approval and source are retained."
                "retry" -> "Google asked to wait. Later recovery reads the same event; deletion is not replayed."
                else -> if (record.optJSONObject("form")?.optJSONObject("draft")
                        ?.optJSONObject("payload")?.has("googleUpdate") == true
                ) {
                    "Deletion draft saved only on this device. Review and explicitly approve Delete event before any provider action."
                } else {
                    "Deletion approval is withdrawn or permission changed. The original intent is retained; explicitly Save and review again. No event was restored or deleted."
                }
            }
        }
        return when (state) {
            "pending" -> when {
                record.optBoolean("schedule_attention") -> "Approved locally; background scheduling needs attention."
                record.optString("delivery") == "attention" ->
                    when {
                        !record.optBoolean("catalog_current") -> "Destination unavailable. Content is retained for the same calendar; no update replay."
                        record.optJSONObject("approval")?.optBoolean("current") == true -> "Permission or ownership needs foreground attention. Approved content is kept."
                        else -> "Saved generation needs review. Content and identity are kept; no update replay."
                    }
                else -> "Pending update saved on this device. This is not Updated in Google."
            }
            "uncertain" -> "Google status is unknown. Check the same event; do not submit another update."
            "applied" -> "Google confirmed this same event and reviewed content."
            "rejected" -> "Google refused this update. Approved content is retained."
            "conflict" -> "Google content differs. Review the existing event; update is not replayed."
            "authorization" -> "Authorization needs attention. Check the same event after signing in; update is not replayed."
            "retry" -> "Google asked to wait. Later checks read the same event; update is not replayed."
            else -> when {
                record.optJSONObject("form")?.optJSONObject("draft")
                    ?.optJSONObject("payload")
                    ?.let { it.has("withdrawnUpdate") && !it.has("googleUpdate") } == true ->
                    "Local approval withdrawn; your changes are kept. Save and review again before a new approval. No Google event was undone or deleted."
                record.optJSONObject("form")?.optJSONObject("draft")
                    ?.optJSONObject("payload")?.has("googleUpdate") == true ->
                    "Saved on this device. Review required before update; availability may be stale offline."
                record.optJSONObject("form") != null ->
                    "Saved on this device. Enter a valid change before review. Check title, start/end, all-day dates and timezone; an unchanged or ambiguous local time cannot be approved."
                else -> "Local event changes. Save before requesting permission or reviewing changes."
            }
        }
    }

    // The snapshot uses the keys that `applyFields`, `describeChange` and
    // `GoogleUpdateRecovery.same` compare.
    private fun fields() = JSONObject()
        .put("title", title.text.toString())
        .put("description", description.text.toString())
        .put("location", location.text.toString())
        .put("start", start.text.toString())
        .put("through", through.text.toString())
        .put("allDay", allDay.isChecked)
        .put("timezone", zone.text.toString())

    // The buffer is kept only while it holds something not in the store: edits, an unresolved
    // attempt or a conflict. Otherwise this owner's copy is forgotten.
    private fun remember() {
        if (dirty || attempt != null || conflict) {
            retain(
                GoogleUpdateBuffer(
                    id,
                    accountId,
                    JSONObject(calendar.toString()),
                    fields(),
                    expectedRevision,
                    dirty,
                    attempt,
                    conflict,
                    owner,
                    requireExplicitSave,
                    ownedTarget,
                    base,
                    failedRebase,
                    canonicalConflict,
                    desiredDeletion,
                    ownedRecurrenceId
                )
            )
        } else {
            forget(id, owner)
        }
    }

    // A missing key clears its field and a missing `allDay` unchecks the box. Equal text is left
    // alone to avoid needless rewrites, and `applying` is reset only after the date helper has
    // reset its timed values.
    private fun applyFields(value: JSONObject) {
        applying = true
        listOf(
            title to "title", description to "description", location to "location",
            start to "start", through to "through", zone to "timezone"
        ).forEach { (field, name) ->
            val next = value.optString(name)
            if (field.text.toString() != next) field.setText(next)
        }
        allDay.isChecked = value.optBoolean("allDay")
        dates.resetTimedValues()
        applying = false
    }

    private fun update() {
        val currentAccount = account()
        identity.text = (currentAccount?.entry?.config?.email ?: "Unavailable account") +
            "\nCalendar: ${calendar.optString("calendar_id")}" +
            selectedRecurrenceId?.let {
                "\nThis occurrence: ${GoogleUpdateRecovery.originalOccurrenceLabel(it)}"
            }.orEmpty()
        val approved = saved?.optJSONObject("approval") != null
        // Any in-flight request, unresolved attempt, conflict or failed rebase freezes editing and
        // every action except Discard's withdrawal path.
        val locked = pending || attempt != null || conflict ||
            failedRebase || canonicalConflict != null
        // Ready needs a usable base and, for an occurrence, a saved record that does not mark the
        // instance stale.
        val ready = GoogleUpdateRecovery.seeded(base, target, selectedRecurrenceId) &&
            (selectedRecurrenceId == null ||
                saved?.optBoolean("instance_current", true) != false)
        val connectionCurrent =
            saved?.optJSONObject("form")?.optBoolean("connection_current", true) != false
        inputs().forEach {
            // Text fields also need a current connection; the all-day box does not check it.
            it.isEnabled = ready && !deleting() && !approved && !locked && connectionCurrent
        }
        allDay.isEnabled = ready && !deleting() && !approved && !locked
        dates.update()
        save.isEnabled =
            ready && !locked && !approved && currentAccount != null && connectionCurrent
        // Permission is offered only to an owner who cannot yet update.
        permission.isEnabled =
            ready && !locked && !approved && saved?.optBoolean("owner") == true &&
                saved?.optBoolean("can_update") != true
        // Review needs a clean buffer and a saved payload that already contains `googleUpdate`.
        review.isEnabled = ready && !locked && !dirty && !approved && saved?.optBoolean("can_update") == true &&
            connectionCurrent &&
            saved?.optJSONObject("form")?.optJSONObject("draft")?.optJSONObject("payload")
                ?.has("googleUpdate") == true
        // Deletion can only start before any form is saved, and only for an owner.
        delete.isEnabled = ready && !locked && !dirty && !approved &&
            saved?.optJSONObject("form") == null &&
            saved?.optBoolean("owner") == true
        delete.visibility = if (deleting() || approved) View.GONE else View.VISIBLE
        review.text = if (selectedRecurrenceId != null) {
            if (deleting()) "Review this occurrence deletion" else "Review this occurrence changes"
        } else {
            if (deleting()) "Review deletion" else "Review changes"
        }
        save.text = if (deleting()) {
            "Save deletion draft on this device"
        } else {
            "Save changes on this device"
        }
        send.text = if (selectedRecurrenceId != null) {
            if (deleting()) {
                "Send approved occurrence deletion to Google"
            } else {
                "Send approved occurrence update to Google"
            }
        } else {
            if (deleting()) "Send approved deletion to Google" else "Send approved update to Google"
        }
        // Send needs a pending, current approval and no admitted request; for an occurrence it
        // also needs the instance to be ready.
        send.isEnabled = (
            selectedRecurrenceId == null || ready
        ) && !locked && workRequest == null && saved?.optJSONObject("approval")?.optString("state") == "pending" &&
            saved?.optJSONObject("approval")?.optBoolean("current") == true
        // Check is offered only for approval states whose outcome must be read back, and not when
        // the catalog is known to be stale.
        check.isEnabled = !locked && workRequest == null && saved?.optJSONObject("approval")
            ?.optString("state") in setOf("uncertain", "authorization", "retry", "conflict") &&
            saved?.optBoolean("catalog_current") != false
        val hasForm = saved?.optJSONObject("form") != null
        discard.isEnabled = !locked && (
            !approved && (hasForm || saved != null && dirty) || !dirty &&
                GoogleUpdateRecovery.canWithdraw(saved?.optJSONObject("approval"))
            )
        val latest = saved?.optJSONObject("latestBase")
        // Rebase is offered when the latest observation differs from the base, or whenever an
        // approval exists. For example, with an approval and latest equal to base, `!(!approved &&
        // same)` is `!(false)`, which is true.
        rebase.isEnabled = canonicalConflict == null && !conflict && !pending && attempt == null &&
            (!dirty || failedRebase && GoogleUpdateRecovery.same(fields(), saved?.optJSONObject("rebaseFields"))) &&
            latest != null && !(!approved && GoogleUpdateRecovery.same(base, latest)) &&
            GoogleUpdateRecovery.rebaseAllowed(saved?.optJSONObject("approval"))
        discard.text = when {
            deleting() && GoogleUpdateRecovery.canWithdraw(saved?.optJSONObject("approval")) -> "Withdraw pending approval · keep deletion intent"
            deleting() && saved?.optJSONObject("approval") != null -> "Deletion evidence retained"
            else -> GoogleUpdateRecovery.retentionLabel(saved?.optJSONObject("approval"))
        }
    }
}
