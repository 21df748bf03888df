/*
 * Carries a Workspace alongside lists of added ids and skipped email addresses.
 */
package app.garrania.transfer

class ImportResult(val workspace: Workspace, val addedIds: List<String>, val skippedEmails: List<String>)
