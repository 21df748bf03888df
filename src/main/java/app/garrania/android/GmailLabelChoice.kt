package app.garrania.android

/** One label of the Gmail label browser; a null id browses all saved mail of the account. */
class GmailLabelChoice(val id: String?, val name: String)
