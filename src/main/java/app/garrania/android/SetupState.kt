/*
 * Holds one immutable snapshot of the setup, mail, compose, calendar and transfer screen state,
 * with workspace, readiness, busy and notice fields required and every later field defaulted. Two
 * derived properties combine several of these fields so callers need not repeat the same checks.
 * The busy flag sets a baseline that both properties refine: one lets a reply through while busy,
 * the other names which busy work still allows reading cached mail.
 */
package app.garrania.android

import app.garrania.transfer.Manifest
import app.garrania.transfer.Workspace

/**
 * Constructor defaults may read earlier parameters, so readableAccounts and composeAccounts start
 * as the same set passed for draftAccounts unless given separately. As a plain class rather than a
 * data class, it gets no generated copy or structural equality, so any new state needs every field
 * passed explicitly.
 */
class SetupState(
    val workspace: Workspace,
    val ready: Boolean,
    val busy: Boolean,
    val notice: String,
    val pendingImport: Manifest?,
    val hasExport: Boolean,
    val mailReady: Boolean,
    val mailRows: List<MailRow>,
    val mailNotice: String,
    val nextMail: Boolean,
    val query: String,
    val draft: DraftEditor?,
    val draftAccounts: Set<String>,
    val accountIssues: Set<String>,
    val verifying: Boolean,
    val incomingVerified: Set<String>,
    val inboxStatus: Map<String, InboxStatus>,
    val reader: MessageReader?,
    val pairing: PairingView? = null,
    val exportIncludesCredentials: Boolean? = null,
    val outgoingVerified: Set<String> = emptySet(),
    val outbox: List<OutboxRow> = emptyList(),
    val delivering: Boolean = false,
    val draftShelf: DraftShelf? = null,
    val sendNotice: ComposeSendNotice? = null,
    val templateRows: List<TemplateRow>? = null,
    val templateAccount: String? = null,
    val olderOutboxAccounts: Set<String> = emptySet(),
    val folderChoice: FolderChoice? = null,
    val externalCompose: ExternalCompose? = null,
    val flagHistory: FlagHistory? = null,
    val moveHistory: MoveHistory? = null,
    val selectedMail: Set<String> = emptySet(),
    val bulkFlagResults: List<BulkFlagResult> = emptyList(),
    val mailReadFilter: String = "all",
    val mailAccountFilter: String? = null,
    val mailCategoryFilter: String = "all",
    val senderRules: SenderRules? = null,
    val calendarRecovery: CalendarSetupRecovery = CalendarSetupRecovery(),
    val calendarReview: CalendarReview? = null,
    val calendarAccounts: CalendarAccounts? = null,
    val agenda: CalendarAgenda? = null,
    val folderBrowser: FolderBrowser? = null,
    val providerResults: ProviderResults? = null,
    val pendingTemplateCounts: Map<String, Int> = emptyMap(),
    val exportIncludesTemplates: Boolean? = null,
    val swipeChanges: List<InboxSwipeChange> = emptyList(),
    val googleSignIn: GoogleSignInView? = null,
    val googleVerified: Set<String> = emptySet(),
    val readableAccounts: Set<String> = draftAccounts,
    val gmailCache: Map<String, GmailCacheView> = emptyMap(),
    val composeAccounts: Set<String> = draftAccounts,
    val wifiOnlyAttachments: Boolean = false,
    val cacheSettings: CacheSettings? = null,
    val gmailLabelBrowser: GmailLabelBrowser? = null,
    val calendarReminders: CalendarRemindersView? = null,
    val googleCalendar: GoogleCalendarPanel = GoogleCalendarPanel(),
    val gmailActionHistory: GmailActionHistory? = null,
    val selectedFolderMoveChoice: SelectedFolderMoveChoice? = null,
    val selectedGmailMoveChoice: GmailBulkMoveChoice? = null,
    val pendingWorkspaceReview: WorkspaceImportReview? = null,
    val exportIncludesFocused: Boolean? = null,
    val exportAppearance: String? = null,
    val notificationReplies: List<NotificationReplyView> = emptyList(),
    val notificationReplyNotice: String = "",
    val notificationReplyScanning: Boolean = false,
    val replyContextChecking: Boolean = false,
    val olderMailWindow: Boolean = false,
    val mailWindowGeneration: Long = 0,
    val automaticReadUpdating: Boolean = false,
    val backgroundSendQueues: Set<String> = emptySet(),
    val backgroundSendProblem: Boolean = false,
    val readerReplyWaiting: Boolean = false,
    val readerReplyWhileBusy: Boolean = false,
    val searchNotice: String? = null,
    val inboxReadPending: Boolean = false,
    val checkingSentFolder: Boolean = false,
    val sentFolderCheckFailed: Boolean = false,
    val savedSentHistory: SavedSentHistory? = null,
    val savedSentReading: Boolean = false,
    val savedSentRefreshAllowsOpen: Boolean = false,
    val savedSentOpening: Boolean = false,
    val filingSentCopy: Boolean = false,
    val foregroundInboxChecking: Boolean = false,
    val outboxReadUnavailable: Boolean = false,
    val imapAttachmentDownloadKey: String? = null,
    val gmailAttachmentDownloading: Boolean = false,
) {
    // A null reader makes the safe-call give null, and null == false is false, so there is no
    // reply without an open reader that is not review-only. Example: reader present and not
    // review-only, readerReplyWaiting false, busy true, readerReplyWhileBusy false gives false,
    // and setting readerReplyWhileBusy to true makes it true.
    val canReplyToReader: Boolean
        get() = reader?.actionReviewOnly == false &&
            !readerReplyWaiting &&
            (!busy || readerReplyWhileBusy)

    /** True only while busy with work that still leaves cached mail readable. */
    val canReadCachedWhileBusy: Boolean
        get() = busy &&
            (
                foregroundInboxChecking ||
                    checkingSentFolder ||
                    automaticReadUpdating ||
                    replyContextChecking ||
                    imapAttachmentDownloadKey != null ||
                    gmailAttachmentDownloading ||
                    googleSignIn?.let {
                        // Google sign-in counts only while it syncs with authorization GRANTED and
                        // is not stopping; a null googleSignIn yields null == true, which is
                        // false, and when busy is false the whole property is false no matter
                        // which of these flags are set.
                        it.sync &&
                            it.phase == GoogleMailAuthorizationStatus.GRANTED &&
                            !it.stopping
                    } == true
                )
}
