/*
 * Pairs a subject with an id that may be null.
 */
package app.garrania.android

data class RecoveredDraftRow(val id: String?, val subject: String)
