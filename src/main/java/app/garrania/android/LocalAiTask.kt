/*
 * A fixed set of local AI tasks; create hashes each name.
 */
package app.garrania.android

enum class LocalAiTask { SUMMARY, REPLY_DRAFT, TRANSLATE_ENGLISH, TRANSLATE_POLISH }
