/*
 * Enumerates the three outcomes of a reply AI save: saved, stopped or failed.
 */
package app.garrania.android

enum class ReplyAiSave { SAVED, STOPPED, FAILED }
