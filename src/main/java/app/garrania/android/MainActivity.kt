package app.garrania.android

/**
 * User-facing text; keep the Settings → Accounts path in step with the menu labels.
 */
private const val FOLDER_SIGN_IN_NOTICE = "Sign in under Settings → Accounts to check the server. Saved messages are available here."

private const val MAIL_OPTIONS_BUTTON = "more-mail-options"
