package app.garrania.android

/** A Gmail label offered for a move; a null id means "keep current labels". */
class GmailMoveLabel(val id: String?, val name: String)
