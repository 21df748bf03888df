/*
 * Names what a lock attempt is for: unlocking, or turning the lock on or off.
 */
package app.garrania.android

enum class AppLockPurpose { UNLOCK, ENABLE, DISABLE }
