/*
 * Groups an opened workspace with its ready flag and string-keyed drafts, issues, inbox status,
 * calendar recovery and Gmail cache data.
 */
package app.garrania.android

import app.garrania.transfer.Workspace

class OpenedMail(
    val workspace: Workspace,
    val ready: Boolean,
    val drafts: Set<String> = emptySet(),
    val issues: Set<String> = emptySet(),
    val status: Map<String, InboxStatus> = emptyMap(),
    val calendarRecovery: CalendarSetupRecovery = CalendarSetupRecovery(),
    val gmail: Map<String, GmailCacheView> = emptyMap(),
)
