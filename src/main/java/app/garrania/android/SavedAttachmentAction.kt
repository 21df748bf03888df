package app.garrania.android

/**
 * Actions offered for an attachment that has already been saved.
 */
internal enum class SavedAttachmentAction { OpenInAnotherApp, ViewInvitation }
