/*
 * Gathers one immutable snapshot of the recovery mail screen: a stage plus whatever lists,
 * selection, message body, attachments and draft data that stage uses. Only stage is required, and
 * every other field has a default.
 */
package app.garrania.android

/**
 * By default inventoryKnown is true but attachmentInventoryKnown is false, with no error or
 * truncation.
 */
data class RecoveryMailView(
    val stage: RecoveryMailStage,
    val account: RecoveryMailAccount? = null,
    val folder: String? = null,
    val accounts: List<RecoveryMailAccount> = emptyList(),
    val folders: List<RecoveryMailFolder> = emptyList(),
    val rows: List<RecoveryMailRow> = emptyList(),
    val selected: RecoveryMailRow? = null,
    val next: String? = null,
    val inventoryKnown: Boolean = true,
    val truncated: Boolean = false,
    val body: String? = null,
    val bodyTruncated: Boolean = false,
    val attachments: List<RecoveryMailAttachment> = emptyList(),
    val attachmentInventoryKnown: Boolean = false,
    val unavailable: Boolean = false,
    val error: String? = null,
    val drafts: List<RecoveredDraftRow> = emptyList(),
    val draft: RecoveredDraftPreview? = null,
)
