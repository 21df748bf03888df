/*
 * Drives an offline workspace recovery screen through several steps: checking saved custody,
 * choosing a mode, listing backups, reviewing one, confirming, settling, and browsing recovered
 * local mail read-only. Each public action checks that it runs on the main looper and publishes a
 * busy view. It hands blocking port work to `execute` and applies the resulting view through
 * `post`, then calls `changed`. An epoch counter marks results from superseded operations so they
 * only clear the busy flag. The flags `confirmed`, `proven` and `clearCustody`, plus
 * `requestHint`, persist across steps and decide which actions are allowed and whether closing
 * unblocks ordinary work.
 */
package app.garrania.android

import android.os.Looper
import java.util.ArrayDeque
import org.json.JSONObject

/**
 * `execute` is handed the blocking port work and `post` the code that writes results back into
 * state; `changed` is invoked after view updates so observers can re-read `view`.
 */
class WorkspaceRecoveryFlow(
  private val port: WorkspaceRecoveryPort,
  private val execute: ((() -> Unit) -> Unit),
  private val post: ((() -> Unit) -> Unit),
  private val changed: (() -> Unit),
) {
  /**
   * Incremented by `open` and `closeRecovery`; `start` captures it so a result finishing after
   * either call is treated as stale.
   */
  private var epoch = 0L
  /**
   * Written from inside tasks (for example when custody reports a pending request), hence
   * volatile; while true, `choose` is refused and held messages speak of an existing confirmation.
   */
  @Volatile private var confirmed = false
  /**
   * Set only in a posted result that is VERIFIED or LOCAL and carries a request; it gates mail
   * reading and lets close or a stale completion unblock ordinary work.
   */
  @Volatile private var proven = false
  /**
   * True after an opening finds no pending or current request, or after a catalog lists
   * successfully; with `confirmed` false it lets close unblock work or return to `priorResult`.
   */
  @Volatile private var clearCustody = false
  /**
   * Holds a 32-character lowercase hex request id; `open` requires any pending or current custody
   * request to equal it when set.
   */
  @Volatile var requestHint: String? = null
    private set
  /**
   * Last current request accepted by `open` or rechecked by `reviewAnother`; while confirmed with
   * no hint, `open` rejects the same current request again.
   */
  private var priorCurrent: String? = null
  /**
   * Cleared by `open`, `confirm` and the close path that consumes it.
   */
  private var priorResult: RecoveryView? = null
  /**
   * Verified result being rechecked; kept after a failed recheck so `reviewAnother` can retry from
   * the HELD repeat-recheck view, and cleared once the recheck succeeds.
   */
  private var repeatResult: RecoveryView? = null
  /**
   * Port session currently held; tasks close it before opening a new one, so at most one is kept
   * here at a time.
   */
  private var owner: WorkspaceRecoveryPort.Owner? = null
  /**
   * Set by every `start`; it is cleared only in close or stale-completion paths.
   */
  var blocksOrdinary = false
    private set
  /**
   * Sticky: once any verified result used MISSING mode it stays true, and no method here resets
   * it.
   */
  var offlineRecoveryRequired = false
    private set
  /**
   * True only after a close released the owner without returning to a prior result.
   */
  var closeVerified = false
    private set
  var view = RecoveryView()
    private set
  /**
   * Back stack for recovered-mail browsing; `readMail` caps it at 16 entries.
   */
  private val mailHistory = ArrayDeque<RecoveryView>()

  /**
   * Only the first acceptable value is kept; a malformed value (for example uppercase hex) stores
   * null, so a later call may still set the hint.
   */
  fun rememberHint(value: String?) {
    main()
    if (requestHint == null) {
      requestHint = value?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }
    }
  }

  val hasConfirmation: Boolean
    get() = confirmed

  /**
   * Throws IllegalStateException when called off the main thread.
   */
  private fun main() {
    check(Looper.myLooper() == Looper.getMainLooper())
  }

  /**
   * Accepts exactly 32 lowercase hex characters; anything else, including null, yields null.
   */
  private fun valid(id: String?) = id?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }

  /**
   * The key must be present; JSON null maps to Kotlin null, and any other non-matching value fails
   * the check, which `start` turns into a held view.
   */
  private fun request(value: JSONObject, key: String): String? {
    check(value.has(key))
    if (value.isNull(key)) return null
    val item = value.get(key)
    check(item is String && valid(item) != null)
    return item
  }

  /**
   * The field is cleared only if it still refers to the same owner; if `close` throws, the
   * exception propagates and `owner` stays set.
   */
  private fun closeOwner() {
    owner?.let {
      it.close()
      if (owner === it) owner = null
    }
  }

  /**
   * Fallback view when a task throws: the repeat-recheck variant forbids continuing, otherwise the
   * message depends on whether a confirmation exists; the current hint is kept as the request.
   */
  private fun retained(base: RecoveryView): RecoveryView {
    val request = requestHint
    return if (base.repeatRecheckOnly) {
      base.copy(visible = true, phase = RecoveryPhase.HELD, busy = false,
        request = request,
        message = "The previous recovery evidence is retained, but current custody does not match it. Keep mail paused. Only recheck custody or close; this screen cannot continue or settle that request.")
    } else {
      base.copy(visible = true, phase = RecoveryPhase.HELD, busy = false, message =
      if (confirmed)
        "The exact recovery result could not be verified. Keep the saved files. Continue only this confirmed recovery or close; no new restore has been started."
      else
        "The saved workspace or device key could not be reviewed safely. Keep the original files and backups. Wait for other work to close, then check again. No new restore was confirmed by this screen.",
      request = request)
    }
  }

  /**
   * Used for LinkageError, which indicates the recovery component classes could not be linked; it
   * reuses the held view with a component-specific message.
   */
  private fun incompatible(base: RecoveryView): RecoveryView {
    return retained(base).copy(message =
      if (confirmed)
        "The installed recovery component is unavailable or mismatched. This confirmation may already be recorded; keep the same request and saved files. No new restore will be attempted."
      else
        "The installed recovery component is unavailable or mismatched. Keep the original files and backup. Mail stays paused until saved custody can be checked safely.")
  }

  /**
   * Refuses to overlap work: `check(!view.busy)` throws if an operation is already running. It
   * captures the epoch, shows the busy view, runs `task` via `execute` and posts the settled view.
   */
  private fun start(base: RecoveryView, busyPhase: RecoveryPhase,
      busyMessage: String, task: () -> RecoveryView) {
    main()
    check(!view.busy)
    val operation = epoch
    blocksOrdinary = true
    view = base.copy(visible = true, busy = true, phase = busyPhase,
      message = busyMessage)
    changed()
    execute {
      // Any Exception closes the owner (ignoring close failures) and yields the retained held
      // view, so a failed step never leaves the screen busy.
      val settled = try { task() } catch (e: Exception) {
        runCatching { closeOwner() }; retained(base)
      } catch (e: LinkageError) { runCatching { closeOwner() }; incompatible(base) }
      post {
        // Proof is recorded before the epoch test, so a verified result arriving after a close
        // still sets `proven` and `requestHint`.
        if ((settled.phase == RecoveryPhase.VERIFIED || settled.phase == RecoveryPhase.LOCAL) &&
          settled.request != null) {
          proven = true
          requestHint = settled.request
          offlineRecoveryRequired = offlineRecoveryRequired ||
            settled.mode == RecoveryMode.MISSING
        }
        if (operation == epoch) {
          view = settled.copy(busy = false)
          changed()
        } else {
          // A result from an earlier operation only clears the busy state.
          view = view.copy(busy = false)
          // A stale verified result that arrives after the screen was closed can still release
          // ordinary work.
          if (!view.visible && proven) blocksOrdinary = false
          changed()
        }
      }
    }
  }

  /**
   * Validates a terminal record for `request`. For example, verified_recovered with a null
   * before_copy gives MISSING mode and the reconnection message; verified_rolled_back gives
   * EXISTING mode and a null sourceCopy.
   */
  private fun result(value: JSONObject, request: String,
      expectedCopy: String? = null): RecoveryView {
    check(valid(request) != null &&
      value.get("request") is String &&
      value.getString("request") == request)
    val state = value.getString("state")
    check(state == "verified_recovered" || state == "verified_rolled_back")
    val resolution = value.optJSONObject("resolution")
    if (state == "verified_recovered") {
      check(resolution != null)
      // Only `confirm` passes `expectedCopy`, tying the restored source copy to the copy that was
      // reviewed.
      if (expectedCopy != null) check(resolution.getString("source_copy") == expectedCopy)
    }
    val replacement = state == "verified_recovered" &&
      resolution!!.isNull("before_copy")
    return RecoveryView(
      visible = true,
      phase = RecoveryPhase.VERIFIED,
      message =
        when {
          state == "verified_rolled_back" ->
            "The previous workspace was verified after rollback. The backup and recovery evidence are retained."
          replacement ->
            "The selected backup was restored and verified. The former workspace was missing. Provider work remains blocked; accounts must be reconnected through a supported reauthorization step."
          else ->
            "The selected backup was restored and verified. The original workspace and selected backup are retained. Recovery did not contact a provider."
        },
      mode = if (replacement) RecoveryMode.MISSING else RecoveryMode.EXISTING,
      request = request,
      outcome = state,
      sourceCopy = if (state == "verified_recovered")
        resolution!!.getString("source_copy") else null,
    )
  }

  /**
   * From a repeat-recheck held view this delegates to `reviewAnother`; otherwise it resets session
   * flags, dropping `confirmed` only when the previous run was proven.
   */
  fun open() {
    main()
    if (view.busy) return
    if (view.repeatRecheckOnly) { reviewAnother(); return }
    mailHistory.clear()
    priorResult = null
    if (proven) {
      confirmed = false
    }
    proven = false
    clearCustody = false
    closeVerified = false
    epoch++
    start(RecoveryView(visible = true), RecoveryPhase.OPENING,
      "Checking saved recovery custody offline…") {
      // Custody decides the next view: a pending request gives an actionable held view, a current
      // request gives its terminal result, and neither gives the mode choice.
      closeOwner()
      val startup = port.startup()
      owner = startup
      val status = startup.status()
      check(status.getString("state") == "startup_custody")
      val pending = request(status, "pending_request")
      val current = request(status, "current_request")
      // Custody must never report a pending and a current request at the same time.
      check(pending == null || current == null)
      val hint = requestHint
      if (pending != null) {
        // The message becomes the exception text; `start` catches it and shows the retained view.
        check(hint == null || hint == pending) { "ANDROID-CORE-RECOVERY" }
        confirmed = true
        requestHint = pending
        return@start RecoveryView(visible = true, phase = RecoveryPhase.HELD,
          message = "A recovery was already confirmed. Continue that exact request; closing this screen does not undo it.",
          request = pending, actionablePending = true)
      }
      if (current != null) {
        check((hint == null || hint == current) &&
          (!confirmed || hint != null || current != priorCurrent)) { "ANDROID-CORE-RECOVERY" }
        priorCurrent = current
        val terminal = startup.terminal(current)
        closeOwner()
        return@start result(terminal, current)
      }
      // A fresh choice is offered only when nothing was hinted or confirmed; otherwise expected
      // custody vanished and the step fails into the held view.
      check(hint == null && !confirmed) { "ANDROID-CORE-RECOVERY" }
      closeOwner()
      clearCustody = true
      return@start RecoveryView(visible = true, phase = RecoveryPhase.CHOICE,
        message = "Review a saved backup with the existing device key. Review and Cancel leave workspace files unchanged. No provider connection is needed.")
    }
  }

  /**
   * Has two entry paths: from a proven VERIFIED or LOCAL view with no mail open, or as a retry
   * from the HELD repeat-recheck view using `repeatResult`.
   */
  fun reviewAnother() {
    main()
    val resume = view.phase == RecoveryPhase.HELD &&
      view.repeatRecheckOnly
    if (view.mail != null) return
    val prior = if (resume) repeatResult ?: return else view
    val request = prior.request ?: return
    if (view.busy || !(resume || proven) ||
      prior.phase !in setOf(RecoveryPhase.VERIFIED,
        RecoveryPhase.LOCAL) ||
      prior.outcome !in setOf("verified_recovered",
        "verified_rolled_back")) return
    // With `confirmed` true and a base flagged `repeatRecheckOnly`, a failure shows the
    // recheck-only held message.
    confirmed = true; proven = false
    clearCustody = false
    requestHint = request
    repeatResult = prior
    start(prior.copy(actionablePending = false, repeatRecheckOnly = true),
      RecoveryPhase.OPENING,
      "Rechecking the exact previous result before a separate backup review…") {
      closeOwner()
      val opened = port.startup()
      owner = opened
      val status = opened.status()
      check(status.getString("state") == "startup_custody")
      // Custody must show no pending request and exactly this request as current.
      check(request(status, "pending_request") == null &&
        request(status, "current_request") == request)
      val replay = result(opened.terminal(request), request)
      // The replay must match the earlier outcome, mode and source copy, otherwise the recheck
      // fails.
      check(replay.outcome == prior.outcome &&
        replay.mode == prior.mode && replay.sourceCopy == prior.sourceCopy)
      closeOwner()
      priorCurrent = request
      // Keep the rechecked result so that closing the separate review returns to it.
      priorResult = replay.copy(focusTag = "recovery-review-another")
      repeatResult = null
      // Cleared so that `choose` is allowed for the separate review.
      confirmed = false
      clearCustody = true
      return@start RecoveryView(visible = true, phase = RecoveryPhase.CHOICE,
        message = "The previous recovery remains verified. Review another saved backup separately; Cancel returns to that result without a new restore.")
    }
  }

  fun choose(mode: RecoveryMode) {
    main()
    // Only from the CHOICE view, and never while a confirmation exists.
    if (view.busy || view.phase != RecoveryPhase.CHOICE || confirmed) return
    clearCustody = false
    start(view, RecoveryPhase.OPENING, "Opening the protected backup list…") {
      closeOwner()
      val replacement = port.review(mode)
      owner = replacement
      val catalog = replacement.catalog()
      val array = catalog.getJSONArray("copies")
      // At most 2000 copies are accepted; each needs a 1..256-character id, a non-negative time
      // and a positive schema, and ids must be unique.
      check(array.length() <= 2000)
      val copies = (0 until array.length()).map {
        val item = array.getJSONObject(it)
        val copy = RecoveryCopy(item.getString("id"),
          item.getLong("created_at"), item.getLong("schema"),
          item.getString("kind"))
        check(copy.id.length in 1..256 && copy.createdAt >= 0L && copy.schema > 0L)
        copy
      }
      check(copies.map { it.id }.toSet().size == copies.size)
      // Set only after the list parsed fully, so a failed listing leaves custody unconfirmed as
      // clear.
      clearCustody = true
      RecoveryView(visible = true, phase = RecoveryPhase.CATALOG, mode = mode,
        message = when {
          copies.isEmpty() -> "No complete saved backup is available for review. Keep the existing files; no replacement was created."
          catalog.optBoolean("scan_limited") || catalog.optInt("omitted") > 0 ->
            "Some copies could not be listed. Only a complete authenticated copy can be restored."
          else -> "Choose the exact saved backup to review. Nothing is restored by selecting it."
        }, copies = copies)
    }
  }

  /**
   * The copy must be the identical object from the current catalog, not just an equal one.
   */
  fun select(copy: RecoveryCopy) {
    main()
    if (view.busy || view.phase != RecoveryPhase.CATALOG ||
      view.copies.none { it === copy }) return
    val mode = view.mode ?: return
    start(view, RecoveryPhase.REVIEWING,
      "Authenticating the selected backup without changing workspace files…") {
      // Relies on the review owner that `choose` left open.
      val current = checkNotNull(owner)
      val review = current.review(copy.id)
      val value = review.getJSONObject("snapshot")
      val copyValue = value.getJSONObject("copy")
      check(copyValue.getString("id") == copy.id &&
        copyValue.getLong("schema") == copy.schema &&
        copyValue.getLong("created_at") == copy.createdAt)
      // `missing_primary` must be a real Boolean that agrees with the chosen mode.
      check(review.get("missing_primary") is Boolean &&
        review.getBoolean("missing_primary") ==
          (mode == RecoveryMode.MISSING))
      check(review.getString("required_confirmation") ==
        if (mode == RecoveryMode.MISSING)
          "restore_missing_primary" else "restore_existing_workspace")
      // The token must be a JSON number and positive before it can be used for approval.
      check(review.get("token") is Number)
      val token = review.getLong("token")
      check(token > 0)
      // Counts stay as strings of 1 to 20 digits, so values too large for a Long are still shown;
      // labels keep this fixed order.
      val counts = listOf("pending_sends" to "Pending mail sends",
        "mail_actions" to "Saved mail actions",
        "calendar_changes" to "Calendar changes",
        "merge_jobs" to "Mail merge jobs",
        "merge_deliveries" to "Mail merge deliveries",
        "credential_jobs" to "Credential jobs",
        "model_downloads" to "Model downloads").map { (key, label) ->
        val number = value.getString(key)
        check(number.matches(Regex("[0-9]{1,20}")))
        label to number
      }
      RecoveryView(visible = true, phase = RecoveryPhase.REVIEW, mode = mode,
        message = if (mode == RecoveryMode.MISSING)
          "The current workspace is missing. This backup may omit newer local changes. Retained files and the selected backup will be kept. Accounts require reconnection; old device credentials will not be reused."
        else
          "This replaces the current local workspace with the selected backup. Newer local changes may be absent. The original workspace and selected backup are retained. Review is not restore approval.",
        review = RecoveryReview(copy, token, mode, counts),
        focusTag = "recovery-heading")
    }
  }

  /**
   * Only the exact RecoveryReview instance now displayed can be confirmed.
   */
  fun confirm(expected: RecoveryReview) {
    main()
    if (view.busy || view.phase != RecoveryPhase.REVIEW || view.review !== expected) return
    priorResult = null
    confirmed = true
    proven = false
    clearCustody = false
    // Cleared until approval returns a request, so a failure before then shows no request.
    requestHint = null
    start(view, RecoveryPhase.CONFIRMING,
      "Recording your exact local restore confirmation…") {
      val current = checkNotNull(owner)
      // Approval must return a valid request id naming the reviewed copy.
      val confirmation = current.approve(expected.token)
      val request = valid(confirmation.getString("request")) ?:
        error("ANDROID-CORE-RECOVERY")
      check(confirmation.getString("source_copy") == expected.copy.id)
      requestHint = request
      // Shows SETTLING mid-task if the screen is still visible; `start`'s own post later replaces
      // it with the final view.
      post {
        if (view.visible) {
          view = view.copy(phase = RecoveryPhase.SETTLING, request = request,
            message = "Restoring and verifying the confirmed workspace offline. Close does not undo the confirmed recovery.")
          changed()
        }
      }
      // Settlement runs on a fresh startup session after the review session is closed.
      closeOwner()
      val startup = port.startup()
      owner = startup
      val terminal = startup.settle(request)
      closeOwner(); result(terminal, request, expected.copy.id)
    }
  }

  /**
   * Only from an actionable pending held view, never from the repeat-recheck variant.
   */
  fun continueConfirmed() {
    main()
    val request = view.request ?: return
    if (view.busy || view.phase != RecoveryPhase.HELD ||
      view.repeatRecheckOnly ||
      !view.actionablePending) return
    confirmed = true
    proven = false
    clearCustody = false
    requestHint = request
    start(view, RecoveryPhase.SETTLING,
      "Continuing only the already confirmed recovery…") {
      closeOwner()
      val startup = port.startup()
      owner = startup
      val terminal = startup.settle(request)
      closeOwner(); result(terminal, request)
    }
  }

  /**
   * Needs a proven verified_recovered view in VERIFIED or LOCAL phase. `proven` is cleared while
   * reading; the LOCAL result keeps the request, so the post sets it true again, whereas a failure
   * leaves it false.
   */
  private fun readMail(payload: JSONObject, anchor: String,
      typed: (JSONObject) -> RecoveryMailView) {
    main()
    val base = view
    val request = base.request ?: return
    if (base.busy || !proven ||
      base.outcome != "verified_recovered" ||
      base.phase !in setOf(RecoveryPhase.VERIFIED, RecoveryPhase.LOCAL)) return
    // After 16 pushed views, further navigation only shows this message.
    if (mailHistory.size >= 16) {
      view = base.copy(message = "This bounded cached view has reached its navigation limit. Use Back or Close; saved data is unchanged.")
      changed(); return
    }
    // The pushed view keeps an anchor so Back restores focus to the item that was opened.
    mailHistory.addLast(base.copy(focusTag = anchor))
    proven = false
    clearCustody = false
    start(base.copy(focusTag = null), RecoveryPhase.OPENING,
      "Reading only the recovered local cache…") {
      closeOwner()
      val reply = port.localMail(request, payload)
      base.copy(phase = RecoveryPhase.LOCAL,
        message = "Read-only data from this recovered workspace. No provider access, fetching, sending or credential reconnection.",
        mail = typed(reply), focusTag = "recovery-mail-heading")
    }
  }

  fun browseRecoveredMail() {
    main()
    if (view.phase != RecoveryPhase.VERIFIED ||
      view.outcome != "verified_recovered" || view.busy) return
    // Browsing starts from the verified view, so history starts empty.
    mailHistory.clear()
    readMail(JSONObject().put("operation", "accounts"), "recovery-mail-browse",
      RecoveryMail::accounts)
  }

  fun browseRecoveredDrafts() {
    main()
    if (view.phase != RecoveryPhase.VERIFIED ||
      view.outcome != "verified_recovered" || view.busy) return
    mailHistory.clear()
    readMail(JSONObject().put("operation", "draft_accounts"),
      "recovery-local-draft") { RecoveryMail.accounts(it, true) }
  }

  fun selectRecoveredDraftAccount(account: RecoveryMailAccount, index: Int) {
    main()
    val current = view.mail ?: return
    // Identity checks on both the stage and the indexed row ensure the request targets what is on
    // screen.
    if (current.stage != RecoveryMailStage.DRAFT_ACCOUNTS ||
      current.accounts.getOrNull(index) !== account) return
    readMail(JSONObject().put("operation", "drafts")
      .put("account", account.id),
      "recovery-draft-account-$index") { RecoveryMail.drafts(it, account) }
  }

  fun selectRecoveredDraft(row: RecoveredDraftRow, index: Int) {
    main()
    val current = view.mail ?: return
    val account = current.account ?: return
    if (current.stage != RecoveryMailStage.DRAFTS ||
      current.drafts.getOrNull(index) !== row) return
    // A draft without an id is sent with JSON null.
    readMail(JSONObject().put("operation", "draft")
      .put("account", account.id).put("id", row.id ?: JSONObject.NULL),
      "recovery-draft-$index") { RecoveryMail.draft(it, account, row) }
  }

  fun selectRecoveredAccount(account: RecoveryMailAccount, index: Int) {
    main()
    val current = view.mail ?: return
    if (current.stage != RecoveryMailStage.ACCOUNTS ||
      !account.supported || current.accounts.getOrNull(index) !== account) return
    readMail(JSONObject().put("operation", "folders").put("account", account.id),
      "recovery-mail-account-$index") { RecoveryMail.folders(it, account) }
  }

  fun selectRecoveredFolder(folder: RecoveryMailFolder, index: Int) {
    main()
    val current = view.mail ?: return
    val account = current.account ?: return
    if (current.stage != RecoveryMailStage.FOLDERS ||
      !current.inventoryKnown || !folder.selectable || current.folders.getOrNull(index) !== folder) return
    readMail(JSONObject().put("operation", "page").put("account", account.id)
      .put("folder", folder.name).put("cursor", JSONObject.NULL),
      "recovery-mail-folder-$index") { RecoveryMail.page(it, account, folder.name) }
  }

  fun nextRecoveredPage() {
    main()
    val current = view.mail ?: return
    val account = current.account ?: return
    val folder = current.folder ?: return
    val next = current.next ?: return
    if (current.stage != RecoveryMailStage.MESSAGES) return
    // The stored `next` string is parsed into a JSON object cursor for the following page.
    readMail(JSONObject().put("operation", "page").put("account", account.id)
      .put("folder", folder).put("cursor", JSONObject(next)),
      "recovery-mail-next") { RecoveryMail.page(it, account, folder) }
  }

  fun selectRecoveredMessage(row: RecoveryMailRow, index: Int) {
    main()
    val current = view.mail ?: return
    val account = current.account ?: return
    val folder = current.folder ?: return
    if (current.stage != RecoveryMailStage.MESSAGES ||
      current.rows.getOrNull(index) !== row) return
    readMail(JSONObject().put("operation", "message").put("account", account.id)
      .put("folder", folder).put("key", JSONObject(row.key)),
      "recovery-mail-message-$index") { RecoveryMail.message(it, account, folder, row) }
  }

  /**
   * Pops one mail view when browsing with proof and history; otherwise Back closes the screen.
   */
  fun back() {
    main()
    if (view.phase == RecoveryPhase.LOCAL && view.mail != null &&
      !view.busy && proven && mailHistory.isNotEmpty()) {
      view = mailHistory.removeLast(); changed(); return
    }
    closeRecovery()
  }

  fun closeRecovery() {
    main()
    if (!view.visible) return
    // A review token is released only for an unconfirmed REVIEW view.
    val release = view.review?.takeUnless {
      confirmed || view.phase != RecoveryPhase.REVIEW
    }?.token
    // Returning to the earlier verified result is allowed only without a confirmation and with
    // custody shown clear.
    val previous = priorResult?.takeIf {
      !confirmed && clearCustody
    }
    mailHistory.clear()
    // Makes any running task's result stale.
    epoch++
    closeVerified = false
    view = RecoveryView(busy = true)
    changed()
    execute {
      // Cancellation failures are ignored; only the owner close decides the outcome.
      runCatching { release?.let { owner?.cancel(it) } }
      val closed = runCatching { closeOwner() }.isSuccess
      post {
        when {
          closed && previous != null -> {
            // Return to the rechecked result that preceded the separate review.
            priorResult = null
            proven = true
            requestHint = previous.request
            view = previous
            // Returning to a verified result keeps ordinary work blocked.
            blocksOrdinary = true
          }
          closed -> {
            closeVerified = true
            view = view.copy(busy = false)
            // Unblocks if proof exists, or if custody was clear and nothing was confirmed;
            // otherwise work stays blocked.
            if (proven || !confirmed && clearCustody) {
              blocksOrdinary = false
            }
          }
          else -> view = RecoveryView(visible = true, phase = RecoveryPhase.HELD,
            message = "Recovery ownership could not be released safely. Keep mail paused and check the saved recovery state.",
            request = requestHint)
        }
        changed()
      }
    }
  }

  /**
   * When the screen is hidden it only closes the owner in the background, ignoring failures.
   */
  fun shutdown() {
    main()
    if (view.visible) { closeRecovery(); return }
    execute { runCatching { closeOwner() } }
  }
}
