/*
 * Pairs an email address with a name, both read-only and non-null.
 */
package app.garrania.android

/**
 * This is not a data class, so equals and hashCode use identity, not field values.
 */
class RecipientChoice(val email: String, val name: String)
