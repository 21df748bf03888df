/*
 * Lists the stages of a reply capture, from waiting through saved, failed, discarded or invalid.
 */
package app.garrania.android

enum class ReplyCapturePhase { WAITING, SAVING, SAVED, FAILED, DISCARDING, DISCARDED, INVALID }
