/*
 * Pairs an href and name with whether the entry is selectable.
 */
package app.garrania.android

class CalendarChoice(val href: String, val name: String, val selectable: Boolean)
