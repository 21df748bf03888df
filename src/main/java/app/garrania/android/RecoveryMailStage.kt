/*
 * Enumerates seven stages for browsing accounts, folders, messages and drafts.
 */
package app.garrania.android

enum class RecoveryMailStage { ACCOUNTS, FOLDERS, MESSAGES, MESSAGE, DRAFT_ACCOUNTS, DRAFTS, DRAFT }
