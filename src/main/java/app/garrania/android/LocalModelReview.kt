/*
 * Import review: Long token, chosen LocalModelChoice, and a Long available amount.
 */
package app.garrania.android

data class LocalModelReview(val token: Long, val model: LocalModelChoice, val available: Long)
