/*
 * Bundles a list of account rows with a boolean more flag.
 */
package app.garrania.android

class CalendarAccounts(val rows: List<CalendarAccountRow>, val more: Boolean)
