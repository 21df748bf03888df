/*
 * Lists the two actions offered for a saved attachment.
 */
package app.garrania.android

enum class SavedAttachmentAction { OpenInAnotherApp, ViewInvitation }
