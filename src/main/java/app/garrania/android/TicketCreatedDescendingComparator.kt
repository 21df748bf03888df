/*
 * Swaps its arguments so that tickets with a later created value sort first.
 */
package app.garrania.android

private class TicketCreatedDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as NotificationReplyStore.Ticket).created, (a as NotificationReplyStore.Ticket).created)
}
