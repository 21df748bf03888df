package app.garrania.android

/**
 * ENABLE and DISABLE also save the setting; UNLOCK only authenticates.
 */
internal enum class AppLockPurpose { UNLOCK, ENABLE, DISABLE }
