/*
 * Edits one Google Calendar event-creation draft inside a secure dialog, keyed by a stable id, and
 * keeps an owned buffer of unsaved or unresolved work through retain and forget. Every server call
 * goes through the injected local callback and is stamped with serial, so only the newest reply
 * reaches observe. Save, approve and discard each record a GoogleCreationAttempt before
 * submitting, and observe compares that attempt with the authoritative readback through
 * GoogleCreationRecovery to clear it, keep it or flag a conflict. update derives every enabled
 * state from saved, pending, attempt, conflict and dirty. Construction restores the buffer, and
 * show() triggers the first refresh.
 */
package app.garrania.android

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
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
 * local takes a command object and calls back with either a result or an error string. work
 * returns a handle when it admits a request and null when it does not. restore, retain and forget
 * manage the buffer by id and owner.
 */
class GoogleCreationEditor(
    private val context: Context, private val calendar: JSONObject, private val accountId: String,
    private val account: () -> GoogleCalendarAccount?,
    private val local: (JSONObject, (JSONObject?, String?) -> Unit) -> Unit,
    private val allow: (GoogleCalendarAccount) -> Unit,
    private val work: (GoogleCalendarAccount, JSONObject) -> String?,
    private val restore: (String, String) -> GoogleCreationBuffer?,
    private val retain: (GoogleCreationBuffer) -> Unit,
    private val forget: (String, String) -> Unit,
    existingId: String? = null, private val dialogBuilder: () -> AlertDialog.Builder = { AlertDialog.Builder(context) },
    initialDate: LocalDate = LocalDate.now(), initialTimezone: String = ZoneId.systemDefault().id
) {
    // A supplied existingId is reused; otherwise the id is a fresh random UUID with its dashes
    // removed, giving 32 hex characters.
    private val id = existingId ?: UUID.randomUUID().toString().replace("-", "")
    // owner is new for every editor instance, and it travels with id into restore, forget and each
    // retained buffer.
    private val owner = UUID.randomUUID().toString()
    // restore runs before any view exists, and the result is applied inside init.
    private val restored = restore(id, owner)
    // closed becomes true once, when the dialog is dismissed; late callbacks then skip all view
    // work.
    private var closed = false
    // pending is true while a local request is in flight; refresh and saveDraft do nothing while
    // it is set.
    private var pending = false
    // Holds the handle from work and disables send and check until the next authoritative result
    // clears it.
    private var workRequest: String? = null
    private var saved: JSONObject? = null
    // The saved revision the buffer is based on; it is sent as "expected" on save and compared in
    // observe.
    private var expectedRevision: String? = null
    private var serial = 0L
    // An action whose outcome is not yet confirmed; while it is set, editing and every action
    // button stay locked.
    private var attempt: GoogleCreationAttempt? = null
    private var conflict = false
    // When true, the automatic save on dismiss is suppressed, and only a save the user clicks can
    // proceed.
    private var requireExplicitSave = false
    private var dirty = false
    // Set during programmatic text changes so the listeners do not mark the buffer dirty.
    private var applying = false
    private val title = EditText(context).apply { hint = "Title"; tag = "google-create-title"; setSingleLine(true) }
    private val description = EditText(context).apply { hint = "Description"; minLines = 2; tag = "google-create-description" }
    private val location = EditText(context).apply { hint = "Location"; setSingleLine(true) }
    private val start = EditText(context).apply { hint = "Start · YYYY-MM-DDTHH:MM"; setSingleLine(true) }
    private val through = EditText(context).apply { hint = "End · YYYY-MM-DDTHH:MM"; setSingleLine(true) }
    private val zone = EditText(context).apply { hint = "Timezone"; setSingleLine(true); setText(initialTimezone) }
    private val allDay = CheckBox(context).apply { text = "All day · end is the last included date"; tag = "google-create-all-day" }
    private val status = TextView(context).apply { tag = "google-create-status" }
    private val identity = TextView(context)
    private val save = Button(context).apply { text = "Save draft on this device"; tag = "google-create-save" }
    private val permission = Button(context).apply {
        text = "Allow event creation on calendars you own"; tag = "google-create-permission"
    }
    private val review = Button(context).apply { text = "Review creation"; tag = "google-create-review" }
    private val send = Button(context).apply { text = "Send approved event to Google"; tag = "google-create-send" }
    private val check = Button(context).apply { text = "Check the same event with Google"; tag = "google-create-reconcile" }
    private val refresh = Button(context).apply { text = "Refresh saved draft and permission"; tag = "google-create-refresh" }
    private val discard = Button(context).apply { text = "Discard unapproved draft"; tag = "google-create-discard" }
    // The predicate reads dialog lazily, only when dates invokes it after init has assigned the
    // dialog.
    private val dates = GoogleEventDateFields(
        context, start, through, allDay, zone,
    ) { dialog.isShowing && !closed }
    private val dialog: AlertDialog

    init {
        restored?.let {
            // A restored attempt forces requireExplicitSave, so dismissing cannot auto-save over
            // an action whose result is still unknown.
            expectedRevision = it.expected; attempt = it.attempt
            conflict = it.conflict; requireExplicitSave = it.requireExplicitSave || it.attempt != null; dirty = it.dirty
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
            addView(identity)
            addView(TextView(context).apply {
                text = "Save a draft on this device. Review and approve it to create the event in Google Calendar."
            })
            listOf(title to "Title", description to "Description", location to "Location",
                start to "Start date or local time", through to "End time or last included date",
                zone to "Timezone").forEach { (field, label) ->
                addView(TextView(context).apply { text = label; labelFor = field.id.takeIf { it != View.NO_ID } ?: View.generateViewId().also(field::setId) })
                addView(dates.rowFor(field))
            }
            addView(allDay); addView(status); listOf(
                save, permission, review, send, check, refresh, discard
            ).forEach(::addView)
        }
        dialog = dialogBuilder().setTitle("Google Calendar event").setView(ScrollView(context).apply {
            addView(content); isFillViewport = true
        }).setNegativeButton("Back", null).create()
        dialog.setOnDismissListener {
            // The closed check makes this block run once. It auto-saves only an edited draft with
            // no attempt, conflict, explicit-save requirement or approval; a dirty buffer with an
            // approval is only remembered.
            dates.close(); if (!closed) { closed = true; remember(); if (dirty && attempt == null && !conflict && !requireExplicitSave && saved?.optJSONObject("approval") == null) saveDraft() }
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                // Programmatic changes made while applying is true are skipped, so loading fields
                // never marks the draft dirty.
                if (!applying) { dirty = true; remember(); update() }
            }
            override fun afterTextChanged(value: Editable?) = Unit
        }
        listOf(title, description, location, start, through, zone).forEach { it.addTextChangedListener(watcher) }
        // applying stays set while dates rewrites the time fields, so the watcher does not fire
        // once per field; dirty is then set a single time.
        allDay.setOnCheckedChangeListener { _, _ -> if (!applying) { applying = true; dates.changeAllDay(allDay.isChecked); applying = false; dirty = true; remember(); update() } }
        save.setOnClickListener { saveDraft(true) }
        permission.setOnClickListener {
            // The callback runs only if the save committed with nothing left to resolve, and the
            // permission request also needs the dialog to be showing and focused.
            saveDraft(true) {
                if (!dialog.isShowing || dialog.window?.decorView?.hasWindowFocus() != true) return@saveDraft
                account()?.let(allow)
            }
        }
        refresh.setOnClickListener { refresh() }
        review.setOnClickListener { review() }
        send.setOnClickListener { runWork(false) }
        check.setOnClickListener { runWork(true) }
        discard.setOnClickListener {
            // Nothing can be discarded before the first authoritative result has arrived.
            val current = saved ?: return@setOnClickListener
            val form = current.optJSONObject("form")
            // Nothing is stored on the server for this id, so confirming only clears dirty, which
            // makes remember forget the buffer, and then closes. attempt and conflict are checked
            // again at confirmation time.
            if (form == null && current.optJSONObject("approval") == null && attempt == null && !conflict) {
                dialogBuilder().setTitle("Discard this unsaved owned buffer?")
                    .setMessage("Authoritative saved status has no form or approval for this same ID. This discards only the unsaved buffer.")
                    .setNegativeButton("Keep", null).setPositiveButton("Discard") { _, _ -> if (attempt == null && !conflict) { dirty = false; remember(); close() } }.show()
                return@setOnClickListener
            }
            // An approval without a saved form leaves nothing here for this button to discard.
            if (form == null) return@setOnClickListener
            dialogBuilder().setTitle("Discard or cancel this exact local source?")
                .setMessage("Unknown/attempted creations cannot be cancelled. Google-confirmed events are not deleted. Your owned buffer is retained if the local result is unknown.")
                .setNegativeButton("Keep", null).setPositiveButton("Discard") { _, _ ->
                    if (closed || attempt != null) return@setPositiveButton
                    // The snapshot and revision go into a discard attempt, so an unknown result
                    // can still be checked against the readback later.
                    val snapshot = fields(); val zone = ZoneId.systemDefault().id
                    attempt = GoogleCreationAttempt("discard", snapshot, zone, form.getString("revision"))
                    remember(); submit(command("discard_google_creation_form")
                        .put("revision", form.getString("revision")))
                }.show()
        }
        // Defaults are written with applying set, so for an initialDate D the fields read DT10:00
        // and DT11:00 without marking the draft dirty; restored fields then replace them.
        applying = true; start.setText("${initialDate}T10:00"); through.setText("${initialDate}T11:00")
        applying = false
        restored?.fields?.let { applyFields(it) }
    }

    // FLAG_SECURE is applied once the dialog has a window, and refresh then loads the saved
    // status.
    fun show() { dialog.show(); dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE); refresh() }
    fun close() = dialog.dismiss()

    fun closeKeepingBuffer() {
        // Setting closed before dismissing means the dismiss listener skips its auto-save, while
        // the buffer is still remembered here.
        if (!closed) { remember(); closed = true }; dialog.dismiss()
    }

    // Throws an IllegalStateException with the message GOOGLE-CALENDAR-STALE when no account is
    // connected; saveDraft wraps its call in runCatching.
    private fun command(operation: String) = JSONObject().put("operation", operation)
        .put("selector", (account() ?: error("GOOGLE-CALENDAR-STALE")).selector()).put("calendar", calendar).put("id", id)

    // Snapshot of the form as typed, with no parsing or validation.
    private fun fields() = JSONObject().put("title", title.text.toString()).put("description", description.text.toString())
        .put("location", location.text.toString()).put("start", start.text.toString()).put("through", through.text.toString())
        .put("allDay", allDay.isChecked).put("timezone", zone.text.toString())

    private fun remember() {
        // With no unsaved edits, attempt or conflict there is nothing to preserve, so the buffer
        // for this id and owner is dropped.
        if (!dirty && attempt == null && !conflict) { forget(id, owner); return }
        retain(GoogleCreationBuffer(
            id, accountId, JSONObject(calendar.toString()), fields(), expectedRevision,
            dirty, attempt, conflict, owner, requireExplicitSave
        ))
    }

    // Recomputes the identity line, field locks and button states from current state alone, so it
    // can be called after any change.
    private fun update() {
        val connected = account(); val owned = connected?.entry?.config?.email ?: "Unavailable account"
        identity.text = "$owned\nCalendar: ${calendar.optString("calendar_id")}"
        val form = saved; val approval = form?.optJSONObject("approval"); val approved = approval != null
        val locked = pending || attempt != null || conflict
        listOf(title, description, location, start, through, zone).forEach {
            // A missing connection_current flag counts as current; only an explicit false locks
            // the text fields.
            it.isEnabled = !approved && !locked && (form == null || form.optJSONObject("form")?.optBoolean("connection_current") != false)
        }
        allDay.isEnabled = !approved && !locked
        dates.update()
        save.isEnabled = !locked && !approved && connected != null && (form == null || form.optJSONObject("form")?.optBoolean("connection_current") != false)
        // Offered only to a calendar owner who cannot yet create events.
        permission.isEnabled = !locked && !approved && form != null && form.optBoolean("owner") && !form.optBoolean("can_create")
        // Review needs a clean buffer, so what is approved is exactly the saved draft, which must
        // carry a googleCreation payload.
        review.isEnabled = !locked && !dirty && !approved && form != null && form.optBoolean("can_create") &&
            form.optJSONObject("form")?.optBoolean("connection_current") == true &&
            form.optJSONObject("form")?.optJSONObject("draft")?.optJSONObject("payload")?.has("googleCreation") == true
        val state = approval?.optString("state")
        // For example, state "pending" with current true and no lock or outstanding work request
        // enables send.
        send.isEnabled = !locked && workRequest == null && state == "pending" && approval?.optBoolean("current") == true
        check.isEnabled = !locked && workRequest == null && state in setOf("uncertain", "authorization", "retry", "conflict") &&
            form?.optBoolean("catalog_current") != false
        // Without a saved form, discard is offered only for an edited, unapproved buffer after a
        // result has arrived.
        discard.isEnabled = !locked && (!approved || state in setOf("pending", "rejected", "applied")) && (form?.optJSONObject("form") != null || form != null && dirty && !approved)
        discard.text = when (state) {
            "applied" -> "Hide confirmed local source"
            "pending" -> "Cancel pending local creation"
            "rejected" -> "Forget rejected local source"
            else -> "Discard unapproved draft"
        }
    }

    private fun statusNotice(form: JSONObject): String {
        when (form.optJSONObject("approval")?.optString("state")) {
            "uncertain" -> return "Google status is unknown. Check the same event; do not create another copy."
            "authorization" -> return "Authorization needs attention. Check the same event after signing in; creation is not replayed."
            "conflict" -> return "Google content differs. Review the existing event; creation is not replayed."
            "retry" -> return "Google asked to wait. Later checks read the same event; creation is not replayed."
            "applied" -> return "Google confirmed this same event and reviewed content."
            "pending" -> {
                // Checks run in order: a scheduling problem is reported before delivery attention,
                // and a stale catalog takes priority over the approval being current.
                if (form.optBoolean("schedule_attention")) return "Approved locally; background scheduling needs attention."
                if (form.optString("delivery") == "attention") {
                    if (!form.optBoolean("catalog_current")) return "Destination unavailable. Content is retained for the same calendar; no creation replay."
                    if (form.optJSONObject("approval")?.optBoolean("current") == true)
                        return "Permission or ownership needs foreground attention. Approved content is kept."
                    return "Saved generation needs review. Content and identity are kept; no creation replay."
                }
                return "Pending creation. Approved content may be delivered in background."
            }
            "rejected" -> return "Google refused this creation. Approved content is retained."
        }
        // Reached when there is no approval or its state is not recognised.
        return if (form.optJSONObject("form") != null) "Saved on this device. Review required before creation; availability may be stale offline."
        else "New local draft. Save before requesting permission or reviewing creation."
    }

    private fun observe(result: JSONObject?, error: String?) {
        // A null result still ends the request, but saved and every flag stay as they were.
        pending = false
        if (result == null) {
            remember()
            if (!closed) {
                // An unknown result with a recorded attempt keeps the UI locked; otherwise a
                // LOCAL-REFUSED: prefix is stripped from the error before it is shown.
                status.text = if (attempt != null) "Local result is unknown. Your same-ID buffer is kept. Refresh saved status before retry or approval; keep this app open until recovery completes."
                else error?.removePrefix("LOCAL-REFUSED:") ?: "Saved status unavailable. Your buffer is kept."
                update()
            }
            return
        }
        // Any authoritative result clears workRequest, which enables send or check again when the
        // new state allows.
        saved = result; workRequest = null
        val record = attempt
        var notice = statusNotice(result)
        if (record != null) {
            when (GoogleCreationRecovery.readback(record, result)) {
                // For a save, fields typed while the request was in flight are compared with the
                // submitted snapshot; if the user changed the title meanwhile, preserved is false
                // and the buffer stays dirty.
                GoogleCreationRecovery.Result.COMMITTED -> {
                    attempt = null; conflict = false; requireExplicitSave = false
                    // A committed discard clears the buffer and closes the editor without showing
                    // a status.
                    if (record.kind == "discard") { dirty = false; remember(); if (!closed) close(); return }
                    val preserved = GoogleCreationRecovery.same(fields(), record.fields)
                    dirty = !preserved
                    notice = if (!preserved) "Earlier content is saved. New edits remain in your owned buffer."
                    else statusNotice(result)
                }
                GoogleCreationRecovery.Result.NOT_COMMITTED -> {
                    // dirty is restored only for a failed save, whose unsaved content is still in
                    // the buffer; failed approvals and discards leave it clean.
                    attempt = null; conflict = false; requireExplicitSave = true; dirty = record.kind == "save"
                    notice = "Authoritative readback shows this action did not commit. Your buffer is kept; retry requires a new explicit action."
                }
                GoogleCreationRecovery.Result.CONFLICT -> {
                    // The attempt is kept, so the UI stays locked until a later readback resolves
                    // it.
                    conflict = true; requireExplicitSave = true
                    notice = "Saved content differs. Your owned buffer is kept. Resolve the same draft before any retry or approval."
                }
            }
        } else if (dirty) {
            val currentRevision = result.optJSONObject("form")?.optString("revision")
            // Unsaved edits based on one revision meet a different saved revision, for example
            // expected r1 and readback r2, so the buffer is marked as a conflict instead of being
            // overwritten.
            if (currentRevision != expectedRevision) {
                conflict = true
                notice = "Saved revision changed. Your unsaved buffer is kept; do not overwrite or create another identity."
            }
        }
        // expectedRevision advances only without a conflict, so a conflicting buffer stays tied to
        // its original base.
        if (!conflict) expectedRevision = result.optJSONObject("form")?.optString("revision")
        // Server fields are copied into the form only when doing so cannot overwrite local edits
        // or unresolved work.
        if (!dirty && attempt == null && !conflict) {
            result.optJSONObject("form")?.optJSONObject("draft")?.optJSONObject("payload")
                ?.optJSONObject("fields")?.let { if (!closed) applyFields(it) }
        }
        remember()
        if (!closed) {
            status.text = notice
            update()
        }
    }

    private fun applyFields(fields: JSONObject) {
        applying = true
        listOf(title to "title", description to "description", location to "location", start to "start", through to "through", zone to "timezone").forEach { (field, key) ->
            val value = fields.optString(key); if (field.text.toString() != value) field.setText(value)
        }
        // allDay is set while applying is still true, so its listener does nothing;
        // resetTimedValues then runs before the flag is cleared.
        allDay.isChecked = fields.optBoolean("allDay"); dates.resetTimedValues(); applying = false
    }

    private fun refresh() {
        // While another request is in flight, refresh returns early and does not supersede it.
        if (pending || account() == null) return
        // Bumping serial makes every earlier callback stale, and that callback is discarded.
        pending = true; if (!closed) update(); val exact = ++serial
        local(command("google_creation_form")) { result, error ->
            // Responses superseded by a newer request are ignored.
            if (exact == serial) observe(result, error)
        }
    }

    private fun submit(request: JSONObject, after: () -> Unit = {}) {
        pending = true; if (!closed) update(); val exact = ++serial
        local(request) { result, error ->
            if (exact != serial) return@local
            // after() runs only once observe has cleared the attempt and any conflict without
            // asking for an explicit save, meaning the action committed.
            if (result != null && !result.has("discarded")) { observe(result, error); if (attempt == null && !conflict && !requireExplicitSave && !closed) after() }
            else if (result?.optBoolean("discarded") == true) {
                // A discarded marker clears the buffer and the attempt, then closes the editor.
                dirty = false; attempt = null; conflict = false; remember(); pending = false
                if (!closed) close()
            } else if (error?.startsWith("LOCAL-REFUSED:") == true) {
                // A local refusal drops the attempt and requires an explicit save before trying
                // again.
                pending = false; attempt = null; requireExplicitSave = true; remember()
                if (!closed) { status.text = error.removePrefix("LOCAL-REFUSED:"); update() }
            } else { pending = false; requireExplicitSave = true; remember(); refresh() }
        }
    }

    private fun saveDraft(userRequested: Boolean = false, after: () -> Unit = {}) {
        // Automatic saves stop once requireExplicitSave is set, and no save is started over an
        // in-flight request, an attempt, a conflict or an approval.
        if ((requireExplicitSave && !userRequested) || pending || attempt != null || conflict ||
            saved?.optJSONObject("approval") != null) return
        requireExplicitSave = false
        val submitted = fields(); val zone = ZoneId.systemDefault().id
        // The attempt is recorded and remembered before submitting, so a lost reply can be
        // resolved by readback against this snapshot.
        attempt = GoogleCreationAttempt("save", submitted, zone, expectedRevision)
        remember(); submit(runCatching {
            command("save_google_creation_form").put("expected", expectedRevision ?: JSONObject.NULL)
                .put("fields", submitted).put("device_zone", zone)
        }.getOrElse {
            // When command throws, nothing is submitted, and the attempt recorded above stays set
            // in the buffer.
            if (!closed) { status.text = "Account unavailable. Your owned buffer is kept for recovery."; update() }
            return
        }, after)
    }

    private fun review() {
        val form = saved?.optJSONObject("form") ?: return
        // These getters throw if the structure is missing; the review button is enabled only when
        // payload.googleCreation exists.
        val payload = form.getJSONObject("draft").getJSONObject("payload")
        val fields = payload.getJSONObject("fields")
        val signedRevision = form.getString("revision")
        dialogBuilder().setTitle("Review Google event creation").setMessage(
            "${identity.text}\nLocal draft: $id\n\n${fields.getString("title")}\n${fields.getString("start")} → ${fields.getString("through")}\n${fields.getString("timezone")} · ${if (fields.getBoolean("allDay")) "all day, last day included" else "timed"}\n${fields.getString("location")}\n${fields.getString("description")}\n\nCreate event approves this exact content for background delivery when connected. Permission and Save draft do not create an event. No attendees or Google reminders will be added."
        ).setNegativeButton("Keep draft", null).setPositiveButton("Create event") { _, _ ->
            if (closed || dirty || attempt != null) return@setPositiveButton
            // The approval is refused if the saved revision changed while the review dialog was
            // open.
            if (saved?.optJSONObject("form")?.optString("revision") != signedRevision) return@setPositiveButton
            // The attempt keeps deep copies of the approved fields and googleCreation, so later
            // changes to saved do not alter them.
            val approved = JSONObject(fields.toString()); val zone = payload.getString("deviceZone")
            val googleCreation = JSONObject(payload.getJSONObject("googleCreation").toString())
            attempt = GoogleCreationAttempt("approve", approved, zone, signedRevision, googleCreation)
            remember(); submit(command("approve_google_creation_form")
                .put("revision", signedRevision))
        }.show().window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun runWork(reconcile: Boolean) {
        val current = account() ?: return
        val form = saved ?: return
        val approval = form.optJSONObject("approval") ?: return
        // The request carries the approval's revision array and the reconcile flag, which
        // separates checking the same event from sending it.
        val signed = JSONObject().put("selector", current.selector()).put("calendar", calendar)
            .put("id", id).put("revision", approval.getJSONArray("revision")).put("reconcile", reconcile)
        // A null handle means work did not admit the request; workRequest stays null and the
        // buttons keep their state.
        workRequest = work(current, signed) ?: run {
            status.text = "Action was not admitted. Finish the current operation and refresh this same event; nothing was submitted by this action."
            return
        }
        // Admission only disables send and check through workRequest; the outcome arrives through
        // a later refresh.
        status.text = "Authorization request admitted for this approved event. This is not provider confirmation. Refresh saved status after it finishes."; update()
    }
}
