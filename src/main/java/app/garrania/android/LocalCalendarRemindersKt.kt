/*
 * Builds a reminder target holding an event's calendar, provider id, revision and time, with
 * recurrence_id or JSON null.
 */
@file:JvmName("LocalCalendarRemindersKt")

package app.garrania.android

import org.json.JSONObject

fun reminderTarget(event: JSONObject): JSONObject = JSONObject().put("calendar", event.getJSONObject("calendar"))
    .put("provider_id", event.getString("provider_id")).put("revision", event.getString("revision"))
    .put("recurrence_id", event.getJSONObject("data").opt("recurrence_id") ?: JSONObject.NULL)
    .put("time", event.getJSONObject("data").getJSONObject("time"))
