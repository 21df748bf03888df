/*
 * Captures outbox rows, string-keyed counts, pending rows and background-sending flags; every
 * field beyond the first three has an empty or false default.
 */
package app.garrania.android

class OutboxSnapshot(
    val rows: List<OutboxRow>,
    val more: Map<String, Long>,
    val pending: List<OutboxRow>,
    val background: Set<String> = emptySet(),
    val paused: Set<String> = emptySet(),
    val backgroundActive: Boolean = false,
    val backgroundReadProblem: Boolean = false,
    val unavailable: Boolean = false,
)
