/*
 * Carries a stop reason, with the message LOCAL-AI- followed by its name.
 */
package app.garrania.android

class LocalAiDeviceUnavailable(
    val reason: LocalAiStop,
) : IllegalStateException("LOCAL-AI-${reason.name}")
