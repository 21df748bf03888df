package app.garrania.android

/** One file of a draft, as the compose_files rows list it; bytes is its size, inline for an image in the body. */
class DraftAttachment(val id: String, val name: String, val bytes: Long, val inline: Boolean = false)
