package app.garrania.android

/** One calendar of a catalog; reference is the JSON text of the calendar reference. */
class CalendarDescriptor(val reference: String, val title: String)
