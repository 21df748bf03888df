/*
 * Uses the wrapped comparator first and breaks ties with ascending ticket id, so two tickets with
 * equal created values order as "a" before "b".
 */
package app.garrania.android

private class TicketCreatedDescendingThenIdComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val created = comparator.compare(a, b)
        if (created != 0) return created
        return compareValues((a as NotificationReplyStore.Ticket).id, (b as NotificationReplyStore.Ticket).id)
    }
}
