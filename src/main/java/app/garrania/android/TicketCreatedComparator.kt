/*
 * Orders NotificationReplyStore.Ticket values by ascending created, casting both arguments without
 * checks.
 */
package app.garrania.android

private class TicketCreatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as NotificationReplyStore.Ticket).created, (b as NotificationReplyStore.Ticket).created)
}
