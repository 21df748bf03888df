package app.garrania.android

/** One folder of an IMAP account; only selectable folders can hold messages. */
class FolderOption(val name: String, val selectable: Boolean)
