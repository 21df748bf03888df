/*
 * Orders NotificationReplyStore.Edit values by ascending id, casting both arguments without
 * checks.
 */
package app.garrania.android

private class NotificationReplyEditIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as NotificationReplyStore.Edit).id, (b as NotificationReplyStore.Edit).id)
}
