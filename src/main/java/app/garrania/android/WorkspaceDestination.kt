/*
 * Lists the screens a workspace can show; navigation switches among these.
 */
package app.garrania.android

enum class WorkspaceDestination {
    MAIL,
    SEARCH,
    TOOLS,
    OUTBOX,
    SAVED_SENT,
    CALENDAR,
    SETTINGS,
}
