// Stands for the native core's Google event edits and deletions (NATIVE.md §2.10, update record;
// §1.5 googleCalendarCreationWorkNative with kind update|delete): the edit form opened on a saved
// agenda event, its saved fields or deletion intent, its approval, and the conditional change on
// Google's calendar server (played by GoogleCalendarServer) once approved.
package app.garrania.host

import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** An edit of one Google event made on this device: its base (the saved event), its form and its approval. */
@Serializable
class GoogleUpdate(
    val account: String,
    val calendar: String,
    val id: String,
    var base: String,
    var revision: String? = null,
    var fields: String? = null,
    var zone: String = "",
    var delete: Boolean = false,
    var request: String = "",
    var approval: String? = null,
    var withdrawn: String? = null,
    var paused: Boolean = false,
)

object GoogleUpdateOperations {
    val table: Map<String, Operation> = mapOf(
        "open_google_update_form" to ::open,
        "google_update_form" to { store, command -> record(store, command).toString() },
        "save_google_update_form" to { store, command -> save(store, command, delete = false) },
        "save_google_delete_form" to { store, command -> save(store, command, delete = true) },
        "approve_google_update_form" to ::approve,
        "withdraw_google_update_form" to ::withdraw,
        "discard_google_update_form" to ::discard,
        "rebase_google_update_form" to ::rebase,
        "pause_google_update_background" to { store, command -> find(store, command)?.paused = true; store.save(); "true" },
    )

    private fun state(store: CoreStore) = CalendarOperations.state(store)

    private fun find(store: CoreStore, command: JSONObject): GoogleUpdate? = state(store).updates.firstOrNull {
        it.account == command.getJSONObject("selector").text("account") && it.calendar == command.getJSONObject("calendar").toString() &&
            it.id == command.text("id")
    }

    /** The editable fields of a saved agenda event, its times as local times in [zone]. */
    private fun fields(event: JSONObject, zone: ZoneId): JSONObject {
        val data = event.getJSONObject("data")
        val time = data.getJSONObject("time")
        val fields = JSONObject().put("title", data.optString("title")).put("description", data.optString("description"))
            .put("location", data.optString("location")).put("timezone", zone.id)
        time.optJSONObject("Timed")?.let {
            val local = { ms: Long -> Instant.ofEpochMilli(ms).atZone(zone).toLocalDateTime().toString().take(16) }
            return fields.put("start", local(it.getLong("start_ms"))).put("through", local(it.getLong("end_ms"))).put("allDay", false)
        }
        val days = time.getJSONObject("AllDay")
        val day = { n: Long -> LocalDate.ofEpochDay(n - CaldavServers.DAY_ONE).toString() }
        return fields.put("start", day(days.getLong("start_day"))).put("through", day(days.getLong("end_day_exclusive") - 1)).put("allDay", true)
    }

    private fun bytes(text: String) =
        JSONArray(java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).map { it.toInt() and 255 })

    /** Opens the form of [id] on the saved event [target], keeping the saved event as the base; with allow_canonical, the change already saved for [target] while Google has not applied it. */
    private fun open(store: CoreStore, command: JSONObject): String {
        state(store).updates.firstOrNull {
            command.optBoolean("allow_canonical") && it.revision != null && it.approval?.let { approval -> JSONObject(approval).getString("state") } != "applied" &&
                it.account == command.getJSONObject("selector").text("account") &&
                it.calendar == command.getJSONObject("calendar").toString() && JSONObject(it.base).getJSONObject("target").getString("provider_id") == command.text("target")
        }?.let { command.put("id", it.id) }
        if (find(store, command) == null) {
            val calendar = command.getJSONObject("calendar").toString()
            val target = command.text("target")
            val cached = state(store).events.firstOrNull { it.calendar == calendar && it.id == target } ?: refuse("LOCAL-REFUSED:This event is not in the saved agenda; update it from Google.")
            val event = JSONObject(cached.event)
            if (command.textOrNull("revision")?.let { it != event.getString("revision") } == true) refuse(CONFLICT)
            val zone = runCatching { ZoneId.of(command.text("zone")) }.getOrNull() ?: refuse(INPUT)
            state(store).updates += GoogleUpdate(command.getJSONObject("selector").text("account"), calendar, command.text("id"), base(cached, zone).toString())
            store.save()
        }
        return record(store, command).toString()
    }

    /** The saved agenda event [cached] as the base of a change: its fields in [zone], its target at its current revision, and its source revision. */
    private fun base(cached: CachedEvent, zone: ZoneId): JSONObject {
        val event = JSONObject(cached.event)
        return JSONObject().put("fields", fields(event, zone))
            .put("target", JSONObject().put("provider_id", cached.id).put("expected_revision", event.getString("revision"))
                .put("scope", "Single").put("recurrence_id", JSONObject.NULL))
            .put("sourceRevision", bytes(cached.event))
    }

    /** The saved agenda event as a base when it is no longer [update]'s base (Google's copy moved), or null. */
    private fun latest(store: CoreStore, update: GoogleUpdate): JSONObject? {
        val base = JSONObject(update.base)
        val cached = state(store).events.firstOrNull { it.calendar == update.calendar && it.id == base.getJSONObject("target").getString("provider_id") }
            ?: return null
        if (bytes(cached.event).toString() == base.getJSONArray("sourceRevision").toString()) return null
        return base(cached, ZoneId.of(base.getJSONObject("fields").getString("timezone")))
    }

    /** The saved change moved onto [latest]: for an edit, each field it altered from its base over the latest fields; for a deletion, the latest fields. */
    private fun rebaseFields(update: GoogleUpdate, latest: JSONObject): JSONObject {
        val rebased = JSONObject(latest.getJSONObject("fields").toString())
        if (update.delete) return rebased
        val base = JSONObject(update.base).getJSONObject("fields")
        val saved = JSONObject(update.fields ?: base.toString())
        saved.keys().forEach { if (saved.opt(it).toString() != base.opt(it).toString()) rebased.put(it, saved.get(it)) }
        return rebased
    }

    private fun record(store: CoreStore, command: JSONObject): JSONObject {
        val calendar = command.getJSONObject("calendar")
        val target = GoogleCreationOperations.target(store, command.getJSONObject("selector"), calendar)
        val owner = target?.second?.role == "owner"
        val update = find(store, command)
        val approval = update?.approval?.let(::JSONObject)
        val rebase = update?.let { latest(store, it)?.let { latest -> latest to rebaseFields(update, latest) } }
        val payload = update?.let {
            JSONObject().put("fields", JSONObject(it.fields ?: JSONObject(it.base).getJSONObject("fields").toString()))
                .put("base", JSONObject(it.base)).put("deviceZone", it.zone).put("deleteIntent", it.delete)
                .also { payload -> if (it.request.isNotEmpty()) payload.put("googleUpdate", JSONObject(it.request)) }
                .also { payload -> it.withdrawn?.let { withdrawn -> payload.put("withdrawnUpdate", JSONObject(withdrawn)) } }
        }
        return JSONObject()
            .put("id", command.text("id"))
            .put("account", command.getJSONObject("selector").text("account"))
            .put("calendar", calendar)
            .put("generation", target?.first?.generation ?: -1)
            .put("owner", owner)
            .put("can_update", owner && target?.first?.ownedWrite == true)
            .put("instance_current", true)
            .put("catalog_current", target != null)
            .put("kind", if (update?.delete == true) "delete" else "update")
            .put("delivery", when {
                approval?.optString("state") == "applied" -> "delivered"
                update?.paused == true -> "attention"
                else -> "ready"
            })
            .put("schedule_attention", false)
            .put("latestBase", rebase?.first ?: JSONObject.NULL)
            .put("rebaseFields", rebase?.second ?: JSONObject.NULL)
            .put("base", update?.base?.let(::JSONObject) ?: JSONObject.NULL)
            .put("form", update?.revision?.let { revision ->
                JSONObject().put("revision", revision).put("connection_current", target != null)
                    .put("draft", JSONObject().put("target_id", JSONObject(update.base).getJSONObject("target").getString("provider_id")).put("payload", payload))
            } ?: JSONObject.NULL)
            .put("approval", approval ?: JSONObject.NULL)
    }

    private fun save(store: CoreStore, command: JSONObject, delete: Boolean): String {
        val update = find(store, command) ?: refuse("LOCAL-REFUSED:Open this event from the agenda first.")
        if (update.approval != null) refuse("LOCAL-REFUSED:This change is already approved; withdraw it before changing it.")
        if (update.revision != command.textOrNull("expected")) refuse(CONFLICT)
        val base = JSONObject(update.base)
        if (command.getJSONArray("source_revision").toString() != base.getJSONArray("sourceRevision").toString()) refuse(CONFLICT)
        val fields = if (delete) base.getJSONObject("fields") else command.getJSONObject("fields")
        GoogleCreationOperations.event(base.getJSONObject("target").getString("provider_id"), fields)
        update.fields = fields.toString()
        update.zone = command.text("zone")
        update.delete = delete
        update.revision = CoreStore.revision()
        update.request = JSONObject().put("operation", JSONObject().put("request", CoreStore.revision())).toString()
        store.save()
        return record(store, command).toString()
    }

    private fun approve(store: CoreStore, command: JSONObject): String {
        val update = find(store, command)?.takeIf { it.revision != null } ?: refuse("LOCAL-REFUSED:Save the change before approving it.")
        if (update.revision != command.text("revision")) refuse(CONFLICT)
        if (update.approval != null) refuse("LOCAL-REFUSED:This change is already approved.")
        if (!record(store, command).getBoolean("can_update")) refuse("LOCAL-REFUSED:Allow changes to events on calendars you own first.")
        update.approval = JSONObject().put("state", "pending").put("current", true).put("can_withdraw", true).put("rebase_allowed", false)
            .put("revision", bytes(update.revision + update.request)).put("request", JSONObject(update.request)).toString()
        update.withdrawn = null
        store.save()
        return record(store, command).toString()
    }

    /** Moves the saved change onto the latest saved event (latest_revision) with its rebased fields; the approval is dropped, so a fresh review and approval are needed. */
    private fun rebase(store: CoreStore, command: JSONObject): String {
        val update = find(store, command)?.takeIf { it.revision != null } ?: refuse("LOCAL-REFUSED:Save the change before rebasing it.")
        val latest = latest(store, update)
        if (update.revision != command.text("revision") || latest?.getJSONArray("sourceRevision")?.toString() != command.getJSONArray("latest_revision").toString()) refuse(CONFLICT)
        if (update.approval?.let { JSONObject(it).getBoolean("rebase_allowed") } == false) refuse("LOCAL-REFUSED:This approved change cannot be rebased now.")
        update.fields = rebaseFields(update, latest).toString()
        update.base = latest.toString()
        update.approval = null
        update.revision = CoreStore.revision()
        update.request = JSONObject().put("operation", JSONObject().put("request", CoreStore.revision())).toString()
        store.save()
        return record(store, command).toString()
    }

    private fun withdraw(store: CoreStore, command: JSONObject): String {
        val update = find(store, command) ?: refuse(INPUT)
        val approval = JSONObject(update.approval ?: refuse("LOCAL-REFUSED:Nothing is approved."))
        if (update.revision != command.text("revision") || approval.getJSONArray("revision").toString() != command.getJSONArray("operation_revision").toString()) refuse(CONFLICT)
        if (approval.getString("state") != "pending") refuse("LOCAL-REFUSED:This change was already sent; check it with Google.")
        update.withdrawn = JSONObject().put("request", command.text("request")).put("formRevision", update.revision)
            .put("journalRevision", approval.getJSONArray("revision")).toString()
        update.approval = null
        update.request = ""
        store.save()
        return record(store, command).toString()
    }

    private fun discard(store: CoreStore, command: JSONObject): String {
        val update = find(store, command) ?: return JSONObject().put("discarded", true).toString()
        if (update.revision != command.textOrNull("revision")) refuse(CONFLICT)
        if (update.approval?.let { JSONObject(it).getString("state") } in setOf("pending", "uncertain", "retry")) {
            refuse("LOCAL-REFUSED:Withdraw or check the approved change before discarding it.")
        }
        state(store).updates.remove(update)
        store.save()
        return JSONObject().put("discarded", true).toString()
    }

    /** googleCalendarCreationWorkNative for kind update|delete: changes the event on Google if it is still the base version, or with reconcile reads it back. */
    fun work(handle: Long, token: Long, payload: JSONObject, access: String): String {
        val reconcile = payload.getBoolean("reconcile")
        val scope = if (reconcile) GoogleCalendarOperations.READ else GoogleCalendarOperations.OWNED
        val (store, connection) = GoogleCalendarOperations.google(handle, token, payload.put("account", payload.getJSONObject("selector").text("account")), access, scope)
        val (update, entry) = synchronized(store) {
            val update = find(store, payload) ?: refuse(INPUT)
            update to (GoogleCreationOperations.target(store, payload.getJSONObject("selector"), payload.getJSONObject("calendar"))?.second ?: refuse(CONFLICT))
        }
        val approval = JSONObject(update.approval ?: refuse(INPUT))
        val target = JSONObject(update.base).getJSONObject("target")
        val id = target.getString("provider_id")
        val event = GoogleCreationOperations.event(id, JSONObject(update.fields))
        val same = { it: ServerEvent -> listOf(it.title, it.description, it.location, it.startMs, it.endMs, it.startDay, it.endDayExclusive) ==
            listOf(event.title, event.description, event.location, event.startMs, event.endMs, event.startDay, event.endDayExclusive) }
        val state = when {
            approval.getJSONArray("revision").toString() != payload.getJSONArray("revision").toString() -> "conflict"
            reconcile -> GoogleCalendarServer.events(connection.email) { user ->
                val current = user.calendars.firstOrNull { it.href == entry.id }?.events?.firstOrNull { it.uid == id }
                if (if (update.delete) current == null else current != null && same(current)) "applied" else "uncertain"
            }
            entry.role != "owner" || !connection.ownedWrite -> "rejected"
            else -> GoogleCalendarServer.events(connection.email) { user ->
                val events = user.calendars.firstOrNull { it.href == entry.id }?.events ?: refuse(CONFLICT)
                val at = events.indexOfFirst { it.uid == id && it.etag == target.getString("expected_revision") }
                when {
                    at < 0 -> "conflict"
                    update.delete -> "applied".also { events.removeAt(at) }
                    else -> "applied".also { events[at] = event }
                }
            }
        }
        synchronized(store) {
            update.approval = approval.put("state", state).put("can_withdraw", false).put("rebase_allowed", state == "conflict").toString()
            update.paused = false
            if (state == "applied") {
                state(store).events.removeAll { it.calendar == update.calendar && it.id == id }
                if (!update.delete) state(store).events += CalendarOperations.cache(update.calendar, event)
            }
            store.save()
        }
        return JSONObject().put("account", connection.account).put("approval", JSONObject().put("state", state)).toString()
    }
}
