/*
 * Defines six settings sections, each with a short lowercase key, a title and a one-line
 * description; entries returns them in the order they are declared here.
 */
package app.garrania.android

enum class SettingsSection(
    val key: String,
    val title: String,
    val description: String,
) {
    ACCOUNTS("accounts", "Accounts & calendars", "Mailboxes, connections, signatures and folders"),
    NOTIFICATIONS("notifications", "Notifications & background mail", "New-mail alerts, quiet hours and sync"),
    APPEARANCE("appearance", "Appearance & inbox", "Light or Dark, text size and swipe actions"),
    PRIVACY("privacy", "Privacy & storage", "App lock, attachment downloads and local AI"),
    TRANSFER("transfer", "Transfer accounts", "QR pairing and encrypted transfer files"),
    ABOUT("about", "About & updates", "Installed version and available updates"),
}
