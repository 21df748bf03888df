/*
 * Groups a field and query with their rows, plus a notice and source label.
 */
package app.garrania.android

class RecipientChoices(
    val field: String,
    val query: String,
    val rows: List<RecipientChoice>,
    val notice: String = "",
    val source: String = "Local contacts",
)
