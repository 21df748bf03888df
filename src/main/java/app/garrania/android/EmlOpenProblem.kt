/*
 * Lists the reasons an email file cannot be opened, each with its message text; TOO_LARGE reads
 * its limit from EmlFiles.MAX_MIB.
 */
package app.garrania.android

enum class EmlOpenProblem(val message: String) {
    WRONG_TYPE("Choose an email file ending in .eml."),
    EMPTY("This email file is empty. Download it again and reopen it."),
    TOO_LARGE("This email file exceeds ${EmlFiles.MAX_MIB} MiB. Open a smaller copy."),
    UNREADABLE("This file could not be read as an email. Try exporting it again as an .eml file."),
    UNAVAILABLE("The file could not be read. Select it again in Files."),
}
