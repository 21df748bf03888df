/*
 * Immutable holder for an account's shelved rows, with an optional expected value alongside.
 */
package app.garrania.android

class DraftShelf(val account: String, val expected: String?, val rows: List<ShelvedRow>)
