/*
 * Builds the workspace recovery screen as a vertical LinearLayout of labels and buttons, derived
 * entirely from one RecoveryView snapshot plus the hasConfirmation flag of a
 * WorkspaceRecoveryFlow. Each call to content creates a new layout, so callers rebuild the panel
 * after every state change rather than mutating it. The phase chooses a middle block of content.
 * The heading, status line, optional spinner, optional "review another" button and the closing
 * button surround that block in a fixed order. Buttons hold no logic of their own; each click only
 * calls a flow method, which owns every transition. contentDate formats backup timestamps for both
 * the catalog and review blocks.
 */
package app.garrania.android

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.ViewCompat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Holds no fields, so every render depends only on the arguments passed to content and on the
 * device's default time zone.
 */
object WorkspaceRecoveryPanel {
    /**
     * Views are appended in call order: heading, status, spinner while busy, the phase block, then
     * the closing button, which is always the last child. Tags such as "recovery-confirm" are
     * fixed strings. Indexed tags use zero-based positions, so they are the stable handles for
     * finding a view; generated ids are not.
     */
    fun content(
        context: Context,
        view: RecoveryView,
        flow: WorkspaceRecoveryFlow
    ): LinearLayout {
        val layout = LinearLayout(context)
        // Local helper that appends one selectable label to layout. Headings use 22f strong text
        // and are flagged as accessibility headings, and body text uses 16f. An absent tag leaves
        // the label untagged.
        fun text(
            text: String,
            heading: Boolean = false,
            tag: String? = null
        ) {
            val label: TextView = DesktopAppearance.text(
                context,
                text,
                if (heading) 22f else 16f,
                strong = heading
            )
            label.tag = tag
            label.setPadding(0, DesktopAppearance.dp(context, 8), 0, DesktopAppearance.dp(context, 8))
            label.setTextIsSelectable(true)
            if (heading) ViewCompat.setAccessibilityHeading(label, true)
            // Only the status label is a polite live region, so accessibility services announce
            // changes to view.message but not to other labels.
            if (tag == "recovery-status") {
                label.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            layout.addView(label)
        }
        // The default enabled value is read from view.busy when each button is built. While busy,
        // every button is disabled unless the caller passes enabled explicitly, and only the
        // closing button does that.
        fun action(
            text: String,
            tag: String,
            enabled: Boolean = !view.busy,
            primary: Boolean = false,
            onClick: () -> Unit
        ) {
            val button: Button = DesktopAppearance.button(context, text, enabled, primary, action = onClick)
            button.tag = tag
            // Ids are regenerated on every render, so they differ between rebuilt panels.
            button.id = View.generateViewId()
            // Keeps every button at least 48dp tall regardless of label length.
            button.minimumHeight = DesktopAppearance.dp(context, 48)
            DesktopAppearance.keyboardFocusOutline(button)
            layout.addView(button)
        }
        // The helpers above capture layout, so calls to text and action inside this apply block
        // add to the same container as the direct addView calls, preserving order.
        return layout.apply {
            orientation = LinearLayout.VERTICAL
            tag = "workspace-recovery"
            setPadding(
                DesktopAppearance.dp(context, 16),
                DesktopAppearance.dp(context, 12),
                DesktopAppearance.dp(context, 16),
                DesktopAppearance.dp(context, 24)
            )
            setBackgroundColor(context.getColor(R.color.flow_background))
            // Only the REVIEW phase changes the top heading; every other phase, including LOCAL
            // browsing, shows the recovery heading.
            text(
                if (view.phase == RecoveryPhase.REVIEW) {
                    "Review selected backup"
                } else {
                    "Recover saved workspace"
                },
                true,
                "recovery-heading"
            )
            text(view.message, tag = "recovery-status")
            // The spinner's description depends on flow.hasConfirmation rather than on the view. A
            // busy view therefore reads as "continuing" once the flow holds a confirmation,
            // whatever the phase.
            if (view.busy) {
                addView(ProgressBar(context).apply {
                    contentDescription = if (flow.hasConfirmation) {
                        "Continuing the confirmed local recovery"
                    } else {
                        "Reviewing local recovery files"
                    }
                })
            }
            // Phases without a branch, such as CONFIRMING and SETTLING, add nothing here. They
            // show only the heading, the status, the optional spinner and the closing button.
            when (view.phase) {
                RecoveryPhase.CHOICE -> {
                    action(
                        "Review backup for an existing workspace",
                        "recovery-existing"
                    ) { flow.choose(RecoveryMode.EXISTING) }
                    action("My local workspace is missing", "recovery-missing") {
                        flow.choose(RecoveryMode.MISSING)
                    }
                }
                // Copies are shown one-based but tagged zero-based. For example, the second copy
                // renders "Backup 2" with its review button tagged "recovery-copy-1".
                RecoveryPhase.CATALOG -> {
                    if (view.mode == RecoveryMode.MISSING) {
                        text("Missing workspace: restoring a backup cannot recover newer unsaved local changes. Accounts will need reconnection before provider work.")
                    }
                    view.copies.forEachIndexed { index, copy ->
                        text("Backup ${index + 1} · ${contentDate(copy)} · schema ${copy.schema}\nLocal reference: ${copy.id}")
                        action("Review backup ${index + 1}", "recovery-copy-$index") {
                            flow.select(copy)
                        }
                    }
                }
                // If review is null, let is skipped and this phase adds no content beyond the
                // shared heading, status and closing button.
                RecoveryPhase.REVIEW -> view.review?.let { review ->
                    text(
                        if (review.mode == RecoveryMode.MISSING) {
                            "Restore a missing workspace"
                        } else {
                            "Replace the current local workspace"
                        },
                        true
                    )
                    text(
                        "Selected backup: ${contentDate(review.copy)}\nSchema: ${review.copy.schema}\nLocal reference: ${review.copy.id}\nLocation: this device's protected workspace"
                    )
                    text("Newer changes may be absent. The selected backup stays unchanged. Retained workspace files are kept.")
                    // Each effect entry destructures into a name and a value, and each becomes its
                    // own label in iteration order.
                    review.effects.forEach { (name, value) ->
                        text("$name: $value · retained or held by recovery; not permission to send")
                    }
                    text(
                        if (review.mode == RecoveryMode.MISSING) {
                            "The original primary is unavailable. Old device credentials will not be reused. Reconnection is required and is not provided by this recovery screen."
                        } else {
                            "Restore is a consequential local change. Review and Cancel do not restore anything. Provider operations are not part of recovery."
                        }
                    )
                    // The confirm button is primary but uses the default enabled value, so it is
                    // disabled while the view is busy. It passes the same review object that was
                    // rendered.
                    action(
                        if (review.mode == RecoveryMode.MISSING) {
                            "Restore backup to missing workspace"
                        } else {
                            "Restore selected backup"
                        },
                        "recovery-confirm",
                        primary = true
                    ) { flow.confirm(review) }
                }
                RecoveryPhase.HELD -> {
                    // Continuing requires all three conditions: a pending actionable request, not
                    // being limited to a repeat recheck, and a non-null request. If any one fails,
                    // the only button reopens the flow to recheck saved state.
                    if (view.actionablePending &&
                        !view.repeatRecheckOnly &&
                        view.request != null
                    ) {
                        action(
                            "Continue confirmed recovery",
                            "recovery-continue"
                        ) { flow.continueConfirmed() }
                    } else {
                        action("Check saved recovery state", "recovery-check") {
                            flow.open()
                        }
                    }
                    text("Keep the original and saved backup. No duplicate restore, key replacement or provider retry is performed here.")
                }
                RecoveryPhase.VERIFIED -> {
                    // Any other outcome, such as "verified_rolled_back", adds no browse buttons
                    // here. The "review another" button further down may still appear for it.
                    if (view.outcome == "verified_recovered") {
                        text("The exact confirmed recovery has been verified. Browse cached IMAP mail and recovered drafts read-only. Provider reconnection is a separate step; Gmail browsing is not available in this recovery screen.")
                        action(
                            "Browse recovered mail",
                            "recovery-mail-browse"
                        ) { flow.browseRecoveredMail() }
                        action(
                            "Browse recovered drafts",
                            "recovery-local-draft"
                        ) { flow.browseRecoveredDrafts() }
                    }
                }
                RecoveryPhase.LOCAL -> {
                    // With mail null, this branch adds only the closing notice about provider work
                    // below.
                    view.mail?.let { mail ->
                        val noSubject = "No subject"
                        text(
                            when (mail.stage) {
                                // Several stage headings dereference mail.account with !!. For
                                // DRAFTS, FOLDERS, MESSAGES and MESSAGE the view must carry an
                                // account, and MESSAGE also needs selected; otherwise rendering
                                // throws NullPointerException.
                                RecoveryMailStage.DRAFT_ACCOUNTS ->
                                    "Recovered draft accounts"
                                RecoveryMailStage.DRAFTS ->
                                    "Drafts · ${mail.account!!.email}"
                                RecoveryMailStage.DRAFT -> "Read-only recovered draft"
                                RecoveryMailStage.ACCOUNTS ->
                                    "Recovered accounts · cached mail only"
                                RecoveryMailStage.FOLDERS ->
                                    "${mail.account!!.email} · recovered folders"
                                RecoveryMailStage.MESSAGES ->
                                    "${mail.account!!.email} · ${mail.folder}"
                                RecoveryMailStage.MESSAGE ->
                                    "${mail.account!!.email} · ${mail.folder} · ${
                                        mail.selected!!.subject.ifBlank { noSubject }
                                    }"
                            }, true, "recovery-mail-heading")
                        // The notice follows the stage group: the three draft stages get the
                        // drafts wording, and the four mail stages get the cached-mail wording.
                        text(
                            if (mail.stage in setOf(
                                    RecoveryMailStage.DRAFT_ACCOUNTS,
                                    RecoveryMailStage.DRAFTS,
                                    RecoveryMailStage.DRAFT
                                )
                            ) {
                                "This offline view keeps saved drafts unchanged. Editing, sending and attachment downloads are unavailable here."
                            } else {
                                "Offline cached copy only. Opening a message does not mark it read. No fetch, attachment download, sending or provider authorization is available here."
                            }
                        )
                        when (mail.stage) {
                            RecoveryMailStage.DRAFT_ACCOUNTS -> {
                                // An empty list shows only the notice; the loop below then adds no
                                // buttons.
                                if (mail.accounts.isEmpty()) {
                                    text("No draft accounts were found in this saved copy.")
                                }
                                mail.accounts.forEachIndexed { index, account ->
                                    action(
                                        account.email,
                                        "recovery-draft-account-$index"
                                    ) {
                                        // Both the account and its list position are handed to the
                                        // flow; the position matches the index in the button tag.
                                        flow.selectRecoveredDraftAccount(account, index)
                                    }
                                }
                            }
                            RecoveryMailStage.DRAFTS -> {
                                if (mail.drafts.isEmpty()) {
                                    text("No saved drafts were found for this account.")
                                }
                                mail.drafts.forEachIndexed { index, row ->
                                    action(
                                        row.subject.ifBlank { noSubject },
                                        "recovery-draft-$index"
                                    ) { flow.selectRecoveredDraft(row, index) }
                                }
                            }
                            // A null draft replaces the whole recipient, subject and body section
                            // with a single notice.
                            RecoveryMailStage.DRAFT -> {
                                val draft = mail.draft
                                if (draft == null) {
                                    text("This saved draft is unavailable.")
                                } else {
                                    // Recipient lines are listed in a fixed order, To, Cc, Bcc,
                                    // and any empty list is omitted. For example, a draft with
                                    // only Cc recipients shows a single "Cc: ..." line.
                                    listOf(
                                        "To" to draft.to,
                                        "Cc" to draft.cc,
                                        "Bcc" to draft.bcc
                                    ).forEach { (label, values) ->
                                        if (values.isNotEmpty()) {
                                            text("$label: ${values.joinToString(", ")}")
                                        }
                                    }
                                    text(
                                        draft.subject.ifBlank { noSubject },
                                        true,
                                        "recovery-draft-subject"
                                    )
                                    text(
                                        draft.body,
                                        tag = "recovery-draft-body"
                                    )
                                    // The character count in this message is fixed text and is not
                                    // computed from draft.body.
                                    if (draft.truncated) {
                                        text("Showing the first 65,536 characters. The remaining draft is still stored.")
                                    }
                                }
                            }
                            RecoveryMailStage.ACCOUNTS -> {
                                if (mail.accounts.isEmpty()) {
                                    text("No recovered accounts are present in this saved copy.")
                                }
                                mail.accounts.forEachIndexed { index, account ->
                                    if (account.supported) {
                                        action(
                                            account.email,
                                            "recovery-mail-account-$index"
                                        ) {
                                            flow.selectRecoveredAccount(account, index)
                                        }
                                    } else {
                                        text(
                                            "${account.email} · cached browsing unavailable in this recovery screen. Recovered data is retained; this is not an empty inbox."
                                        )
                                    }
                                }
                            }
                            RecoveryMailStage.FOLDERS -> {
                                // When the inventory is unknown, any listed folders are still
                                // shown, but only as non-selectable text, because the check below
                                // also requires inventoryKnown.
                                if (!mail.inventoryKnown) {
                                    text("The saved folder inventory is unavailable. No folder list or empty inbox can be confirmed; no provider will be queried.")
                                } else if (mail.folders.isEmpty()) {
                                    text("The saved folder inventory contains no folders.")
                                }
                                mail.folders.forEachIndexed { index, folder ->
                                    if (mail.inventoryKnown && folder.selectable) {
                                        action(
                                            folder.name,
                                            "recovery-mail-folder-$index"
                                        ) { flow.selectRecoveredFolder(folder, index) }
                                    } else {
                                        text("${folder.name} · not selectable in this saved copy")
                                    }
                                }
                            }
                            RecoveryMailStage.MESSAGES -> {
                                if (mail.rows.isEmpty()) {
                                    text("No cached messages in this folder. This says nothing about the provider's current contents.")
                                }
                                mail.rows.forEachIndexed { index, row ->
                                    action(
                                        "${row.subject.ifBlank { noSubject }} · ${row.from}",
                                        "recovery-mail-message-$index"
                                    ) {
                                        flow.selectRecoveredMessage(row, index)
                                    }
                                }
                                // The pager button appears only while mail.next is non-null; the
                                // flow is responsible for loading the next page.
                                if (mail.next != null) {
                                    action(
                                        "Next cached messages",
                                        "recovery-mail-next"
                                    ) { flow.nextRecoveredPage() }
                                }
                            }
                            RecoveryMailStage.MESSAGE -> {
                                // An unavailable message replaces everything else in this stage,
                                // including the From line and the attachment list.
                                if (mail.unavailable) {
                                    text("This selected message can no longer be read from the exact local cache. It is unavailable, not an empty message. No fetch was attempted.")
                                } else {
                                    // Reaching this branch requires mail.selected to be non-null,
                                    // because of the !! dereference.
                                    text(
                                        "From: ${mail.selected!!.from}",
                                        tag = "recovery-mail-from"
                                    )
                                    val body = mail.body
                                    // A null body means the text is not cached or cannot be
                                    // verified, which is distinct from a blank body. Only the null
                                    // case gets the headers-only notice.
                                    if (body == null) {
                                        text(
                                            "Message body is not cached or cannot be verified. Headers only; no fetch is available.",
                                            tag = "recovery-mail-body-unavailable"
                                        )
                                    } else {
                                        text(body, tag = "recovery-mail-body")
                                        // A blank body is labeled according to truncation. When
                                        // truncated, only the displayed portion is said to be
                                        // blank, since the stored remainder may contain text.
                                        if (body.isBlank()) {
                                            text(
                                                if (mail.bodyTruncated) {
                                                    "The displayed cached text is blank."
                                                } else {
                                                    "The cached body is blank."
                                                },
                                                tag = "recovery-mail-body-blank"
                                            )
                                        }
                                        if (mail.bodyTruncated) {
                                            text("Showing the first 65,536 characters. The full cached text remains stored.")
                                        }
                                    }
                                    // An unknown inventory and an empty one get different
                                    // messages. Attachments that are listed are shown in either
                                    // case, each with its cache status.
                                    if (!mail.attachmentInventoryKnown) {
                                        text("Attachment inventory is incomplete or unavailable. Other attachments may exist; their offline availability is unknown.")
                                    } else if (mail.attachments.isEmpty()) {
                                        text("No attachments in the complete saved attachment inventory.")
                                    }
                                    mail.attachments.forEach { item ->
                                        text("${item.name} · ${item.mediaType} · ${if (item.cached) "cached on this device" else "not cached; unavailable offline"}")
                                    }
                                }
                            }
                        }
                        // This note applies at every mail stage and sits after the stage content
                        // but before the back button.
                        if (mail.truncated) {
                            text("This bounded view is incomplete. Other saved entries are retained; no provider was queried.")
                        }
                        // The back label names the stage the flow is expected to return to. Both
                        // account lists lead back to the verified recovery view.
                        action(
                            when (mail.stage) {
                                RecoveryMailStage.DRAFT_ACCOUNTS,
                                RecoveryMailStage.ACCOUNTS ->
                                    "Back to verified recovery"
                                RecoveryMailStage.DRAFTS ->
                                    "Back to draft accounts"
                                RecoveryMailStage.DRAFT -> "Back to drafts"
                                RecoveryMailStage.FOLDERS ->
                                    "Back to recovered accounts"
                                RecoveryMailStage.MESSAGES ->
                                    "Back to recovered folders"
                                RecoveryMailStage.MESSAGE ->
                                    "Back to cached messages"
                            }, "recovery-mail-back"
                        ) { flow.back() }
                    }
                    // This notice is added on every LOCAL render, whether or not mail is present.
                    text("Provider work remains blocked for a fresh recovery namespace. Existing vault secrets are kept. Browsing grants no reconnection, approval or sending authority.")
                }
                else -> Unit
            }
            // All three conditions are required. For example, while browsing in LOCAL the mail
            // field is non-null, so the button stays hidden until browsing ends.
            if (view.mail == null &&
                view.phase in setOf(
                    RecoveryPhase.VERIFIED,
                    RecoveryPhase.LOCAL
                ) &&
                view.outcome in setOf(
                    "verified_recovered",
                    "verified_rolled_back"
                )
            ) {
                action(
                    "Review another saved backup",
                    "recovery-review-another"
                ) { flow.reviewAnother() }
            }
            // "Cancel" appears only when the flow holds no confirmation, the phase is outside the
            // listed set, and no request exists; for example, CHOICE with no request. Any
            // confirmation or request switches the label to "Close recovery". The button is always
            // enabled, even while busy.
            action(
                if (!flow.hasConfirmation &&
                    view.phase !in setOf(
                        RecoveryPhase.CONFIRMING,
                        RecoveryPhase.SETTLING,
                        RecoveryPhase.VERIFIED,
                        RecoveryPhase.LOCAL,
                        RecoveryPhase.HELD
                    ) &&
                    view.request == null
                ) {
                    "Cancel"
                } else {
                    "Close recovery"
                },
                "recovery-close",
                enabled = true
            ) {
                flow.closeRecovery()
            }
        }
    }

    /**
     * Treats createdAt as epoch seconds and formats it with the medium localized style in the
     * system default zone, then appends the zone id in parentheses. If Instant.ofEpochSecond or
     * formatting throws, for example on a value outside Instant's range, the fixed fallback text
     * is returned instead.
     */
    private fun contentDate(copy: RecoveryCopy): String {
        val zone = ZoneId.systemDefault()
        return runCatching {
            "${DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                .format(Instant.ofEpochSecond(copy.createdAt).atZone(zone))} (${zone.id})"
        }.getOrDefault("Recorded backup time unavailable")
    }
}
