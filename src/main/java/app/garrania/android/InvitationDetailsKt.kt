/*
 * Treats an attachment as calendar data when its media type, ignoring parameters, is text/calendar
 * or its name ends ".ics".
 */
@file:JvmName("InvitationDetailsKt")

package app.garrania.android

fun calendarAttachment(name: String, media: String) =
    media.substringBefore(';').trim().equals("text/calendar", true) || name.endsWith(".ics", true)
