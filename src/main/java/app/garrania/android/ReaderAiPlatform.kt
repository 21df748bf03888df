/*
 * Exposes the shared local AI job owner and a yes-or-no canAct query.
 */
package app.garrania.android

interface ReaderAiPlatform {
    val jobs: LocalAiJobOwner

    fun canAct(): Boolean
}
