// Stands for the native core's Google Calendar side (NATIVE.md §1.5, §2.10): the saved Google
// Calendar connections with their calendar catalogs and generations, the saved agenda read offline,
// and the reads from Google's calendar server, which it plays on this machine. The server's
// calendars and first events per Gmail mailbox come from google-calendar.json beside servers.json;
// its state lives as google-calendar-<address>.json in the server state folder. Google checks the
// access token the sign-in stand-in grants (MailServers.gmailLogin) and the scopes granted with it.
package app.garrania.host

import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject

@Serializable
class GoogleCalendarEntry(val id: String, val title: String, val role: String)

/** A Google Calendar connection: pending until its first connect read; owned write once upgraded. */
@Serializable
class GoogleConnection(
    val account: String,
    val email: String,
    var generation: Long,
    var pending: Boolean = true,
    var calendars: MutableList<GoogleCalendarEntry> = mutableListOf(),
    var upgrade: Long? = null,
    var ownedWrite: Boolean = false,
    val readAt: MutableMap<String, Long> = mutableMapOf(),
)

object GoogleCalendarServer {
    private fun settings(address: String): List<JSONObject> {
        val root = JSONObject(MailServers.settingsFile().resolveSibling("google-calendar.json").readText())
        val boxes = root.getJSONArray("mailboxes")
        val box = (0 until boxes.length()).map(boxes::getJSONObject).firstOrNull { it.getString("address").equals(address, true) }
            ?: return emptyList()
        return box.getJSONArray("calendars").let { list -> (0 until list.length()).map(list::getJSONObject) }
    }

    fun calendars(address: String): List<GoogleCalendarEntry> =
        settings(address).map { GoogleCalendarEntry(it.getString("id"), it.getString("title"), it.optString("role", "owner")) }

    fun <T> events(address: String, block: (ServerCalendarUser) -> T): T =
        CaldavServers.stored("google-calendar-$address", settings(address), block)
}

object GoogleCalendarOperations {
    val table: Map<String, Operation> = mapOf(
        "google_calendar_accounts" to ::accounts,
        "google_calendar_catalog" to ::catalog,
        "begin_google_calendar" to ::begin,
        "google_calendar_view" to ::view,
        "remove_google_calendar" to { store, command -> remove(store, command, pending = false) },
        "discard_google_calendar_setup" to { store, command -> remove(store, command, pending = true) },
        "begin_google_calendar_owned_write" to ::beginOwnedWrite,
        "google_calendar_owned_write_status" to ::ownedWriteStatus,
    )

    private fun state(store: CoreStore) = CalendarOperations.state(store)

    fun connection(store: CoreStore, selector: JSONObject): GoogleConnection =
        state(store).google.firstOrNull { it.account == selector.text("account") && it.generation == selector.getLong("generation") }
            ?: refuse(CONFLICT)

    fun reference(connection: GoogleConnection, id: String): String =
        JSONObject().put("provider", "google").put("account", connection.account).put("calendar_id", id).toString()

    private fun accounts(store: CoreStore, command: JSONObject): String {
        fun rows(pending: Boolean) = JSONArray(state(store).google.filter { it.pending == pending }.take(1000).map {
            JSONObject().put("account", it.account).put("label", it.email).put("generation", it.generation)
        })
        return JSONObject().put("connections", rows(false)).put("pending", rows(true)).toString()
    }

    private fun catalog(store: CoreStore, command: JSONObject): String {
        val connection = connection(store, command.getJSONObject("selector")).takeIf { !it.pending } ?: refuse(INPUT)
        return JSONObject().put("calendars", JSONArray(connection.calendars.map {
            JSONObject().put("reference", JSONObject(reference(connection, it.id))).put("title", it.title)
                .put("capabilities", JSONObject().put("read_windows", true).put("create_events", it.role == "owner" && connection.ownedWrite))
        })).toString()
    }

    private fun begin(store: CoreStore, command: JSONObject): String {
        val email = command.text("email").trim().lowercase()
        if (state(store).google.any { it.email == email }) refuse(CONFLICT)
        val connection = GoogleConnection(command.text("account"), email, state(store).nextGeneration++)
        state(store).google += connection
        store.save()
        return JSONObject().put("account", connection.account).put("generation", connection.generation).toString()
    }

    private fun remove(store: CoreStore, command: JSONObject, pending: Boolean): String {
        val connection = connection(store, command.getJSONObject("selector"))
        if (connection.pending != pending) return "false"
        state(store).google.remove(connection)
        val references = connection.calendars.map { reference(connection, it.id) }.toSet()
        state(store).events.removeAll { it.calendar in references }
        state(store).reminders.removeAll { JSONObject(it.target).getJSONObject("calendar").toString() in references }
        state(store).creations.removeAll { it.account == connection.account }
        state(store).updates.removeAll { it.account == connection.account }
        store.save()
        return "true"
    }

    /** The saved events of one calendar overlapping the window, 50 a page, as the agenda reads them offline. */
    private fun view(store: CoreStore, command: JSONObject): String {
        val connection = connection(store, command.getJSONObject("selector"))
        val reference = command.getJSONObject("calendar")
        if (connection.calendars.none { reference(connection, it.id) == reference.toString() }) refuse(INPUT)
        val page = JSONObject(CalendarOperations.page(store, reference, command.getJSONObject("window"), command.optJSONObject("after"), 50))
        val readAt = connection.readAt[reference.toString()]
        return page.put("account", connection.account).put("generation", connection.generation).put("review_count", 0)
            .put("cached", readAt != null).put("stale", readAt != null && now() - readAt > 86_400_000L).toString()
    }

    private fun beginOwnedWrite(store: CoreStore, command: JSONObject): String {
        val connection = connection(store, command.getJSONObject("selector")).takeIf { !it.pending } ?: refuse(INPUT)
        connection.upgrade = state(store).nextGeneration++
        store.save()
        return JSONObject().put("generation", connection.upgrade).toString()
    }

    private fun ownedWriteStatus(store: CoreStore, command: JSONObject): String {
        val selector = command.getJSONObject("selector")
        val connection = state(store).google.firstOrNull { it.account == selector.text("account") } ?: refuse(INPUT)
        val state = when {
            connection.ownedWrite && connection.generation == selector.getLong("generation") -> "active"
            connection.upgrade == selector.getLong("generation") -> "requested"
            else -> "none"
        }
        return JSONObject().put("state", state).toString()
    }

    // googleCalendarReadNative

    const val READ = "https://www.googleapis.com/auth/calendar.events.readonly"
    const val OWNED = "https://www.googleapis.com/auth/calendar.events.owned"

    fun scopes(payload: JSONObject): Set<String> = payload.getJSONArray("scopes").let { list -> (0 until list.length()).map(list::getString).toSet() }

    /** Checks the token for the connection's address; gives the store and the connection. */
    fun google(handle: Long, token: Long, payload: JSONObject, access: String, scope: String): Pair<CoreStore, GoogleConnection> {
        HostCore.token(handle, token, HostCore.Kind.NETWORK)
        val store = HostCore.store(handle)
        val connection = synchronized(store) { state(store).google.firstOrNull { it.account == payload.text("account") } } ?: refuse(INPUT)
        if (!payload.text("email").equals(connection.email, true)) refuse("GOOGLE-IDENTITY-MISMATCH")
        MailServers.gmailLogin(connection.email, access)
        // The scopes are taken from the payload's own "scopes" list, not from the access token.
        // Google decides which scopes a request has from what the token was granted, so a stale or
        // wrong list here changes the outcome only in this stub.
        if (scope !in scopes(payload)) refuse(AUTHENTICATION)
        return store to connection
    }

    fun read(handle: Long, token: Long, payload: JSONObject, access: String): String {
        val read = payload.getJSONObject("read")
        val kind = read.text("kind")
        val (store, connection) = google(handle, token, payload, access, if (kind == "upgrade_owned_write") OWNED else READ)
        synchronized(store) {
            val generation = read.getLong("generation")
            if (generation != (if (kind == "upgrade_owned_write") connection.upgrade else connection.generation)) refuse(CONFLICT)
            when (kind) {
                "connect", "catalog" -> {
                    connection.calendars = GoogleCalendarServer.calendars(connection.email).toMutableList()
                    connection.pending = false
                }
                "window" -> window(store, connection, read.getJSONObject("calendar"), read.getJSONObject("window"))
                "upgrade_owned_write" -> {
                    connection.generation = generation
                    connection.ownedWrite = true
                    connection.upgrade = null
                }
                else -> refuse(INPUT)
            }
            store.save()
        }
        return JSONObject().put("account", connection.account).put("generation", connection.generation).toString()
    }

    /** Replaces the saved events of the window with Google's. */
    private fun window(store: CoreStore, connection: GoogleConnection, calendar: JSONObject, window: JSONObject) {
        val entry = connection.calendars.firstOrNull { reference(connection, it.id) == calendar.toString() } ?: refuse(INPUT)
        val key = calendar.toString()
        // The stub reads every event of the calendar at once, and the window filter below is
        // applied locally. Google's events listing filters by time on the server and returns
        // results in pages, so no paging path is exercised here.
        val events = GoogleCalendarServer.events(connection.email) { user ->
            user.calendars.firstOrNull { it.href == entry.id }?.events?.toList().orEmpty()
        }
        val inWindow = { event: JSONObject -> CalendarOperations.overlaps(event, window) }
        state(store).events.removeAll { it.calendar == key && inWindow(JSONObject(it.event)) }
        state(store).events += events.map { CalendarOperations.cache(key, it) }.filter { cached ->
            inWindow(JSONObject(cached.event)) && state(store).events.none { it.calendar == key && it.id == cached.id }
        }
        connection.readAt[key] = now()
    }
}

/** A Google event creation made on this device: its saved form, and its approval once approved. */
@Serializable
class GoogleCreation(
    val account: String,
    val calendar: String,
    val id: String,
    var revision: String,
    var fields: String,
    var zone: String,
    var request: String,
    var approval: String? = null,
    var paused: Boolean = false,
)

object GoogleCreationOperations {
    val table: Map<String, Operation> = mapOf(
        "google_creation_form" to { store, command -> record(store, command).toString() },
        "save_google_creation_form" to ::save,
        "approve_google_creation_form" to ::approve,
        "discard_google_creation_form" to ::discard,
        "google_creation_background_next" to ::next,
        "pause_google_creation_background" to ::pause,
    )

    private fun state(store: CoreStore) = CalendarOperations.state(store)

    private fun find(store: CoreStore, command: JSONObject): GoogleCreation? = state(store).creations.firstOrNull {
        it.account == command.getJSONObject("selector").text("account") && it.calendar == command.getJSONObject("calendar").toString() &&
            it.id == command.text("id")
    }

    /** The connection of the selector (at its generation) and the calendar entry the reference names, if both are current. */
    fun target(store: CoreStore, selector: JSONObject, calendar: JSONObject): Pair<GoogleConnection, GoogleCalendarEntry>? {
        val connection = state(store).google.firstOrNull { it.account == selector.text("account") && it.generation == selector.getLong("generation") && !it.pending }
            ?: return null
        val entry = connection.calendars.firstOrNull { GoogleCalendarOperations.reference(connection, it.id) == calendar.toString() } ?: return null
        return connection to entry
    }

    private fun record(store: CoreStore, command: JSONObject): JSONObject {
        val calendar = command.getJSONObject("calendar")
        val target = target(store, command.getJSONObject("selector"), calendar)
        val owner = target?.second?.role == "owner"
        val creation = find(store, command)
        val approval = creation?.approval?.let(::JSONObject)
        return JSONObject()
            .put("calendar_id", calendar.optString("calendar_id"))
            .put("owner", owner)
            .put("can_create", owner && target?.first?.ownedWrite == true)
            .put("schedule_attention", false)
            .put("delivery", when {
                approval?.optString("state") == "applied" -> "delivered"
                creation?.paused == true -> "attention"
                else -> "ready"
            })
            .put("catalog_current", target != null)
            .put("form", creation?.let {
                JSONObject().put("revision", it.revision).put("connection_current", target != null).put("catalog_current", target != null)
                    .put("draft", JSONObject().put("payload", JSONObject().put("fields", JSONObject(it.fields)).put("deviceZone", it.zone)
                        .put("googleCreation", JSONObject(it.request))))
            } ?: JSONObject.NULL)
            .put("approval", approval ?: JSONObject.NULL)
    }

    /** The event Google gets for the fields: timed between two local times in the timezone, or whole days through the last one. */
    fun event(id: String, fields: JSONObject): ServerEvent {
        val title = fields.optString("title").trim()
        if (title.isEmpty()) refuse("LOCAL-REFUSED:Enter a title for the event.")
        val zone = runCatching { java.time.ZoneId.of(fields.text("timezone")) }.getOrNull() ?: refuse("LOCAL-REFUSED:Choose a valid IANA timezone.")
        return if (fields.optBoolean("allDay")) {
            val first = runCatching { java.time.LocalDate.parse(fields.text("start").take(10)) }.getOrNull()
            val last = runCatching { java.time.LocalDate.parse(fields.text("through").take(10)) }.getOrNull()
            if (first == null || last == null || last < first) refuse("LOCAL-REFUSED:The last day must be a date on or after the first.")
            ServerEvent(id, CoreStore.revision(), title, fields.optString("description"), fields.optString("location"),
                startDay = first.toEpochDay() + CaldavServers.DAY_ONE, endDayExclusive = last.toEpochDay() + 1 + CaldavServers.DAY_ONE)
        } else {
            val start = runCatching { java.time.LocalDateTime.parse(fields.text("start")) }.getOrNull()
            val end = runCatching { java.time.LocalDateTime.parse(fields.text("through")) }.getOrNull()
            if (start == null || end == null || !end.isAfter(start)) refuse("LOCAL-REFUSED:The end must be a local time after the start.")
            ServerEvent(id, CoreStore.revision(), title, fields.optString("description"), fields.optString("location"),
                start.atZone(zone).toInstant().toEpochMilli(), end.atZone(zone).toInstant().toEpochMilli())
        }
    }

    private fun save(store: CoreStore, command: JSONObject): String {
        val calendar = command.getJSONObject("calendar")
        val target = target(store, command.getJSONObject("selector"), calendar) ?: refuse("LOCAL-REFUSED:This calendar is not available; refresh Google Calendar.")
        if (target.second.role != "owner") refuse("LOCAL-REFUSED:Events can only be created on calendars you own.")
        val id = command.text("id")
        if (!id.matches(Regex("[a-v0-9]{5,1024}"))) refuse(INPUT)
        val fields = command.getJSONObject("fields")
        event(id, fields)
        val existing = find(store, command)
        if (existing?.approval != null) refuse("LOCAL-REFUSED:This event is already approved; its content can no longer change.")
        if (existing?.revision != command.textOrNull("expected")) refuse(CONFLICT)
        val zone = command.text("device_zone")
        val revision = CoreStore.revision()
        val request = JSONObject().put("calendar_id", calendar.optString("calendar_id")).put("id", id).put("content", sha256(fields.toString() + zone))
        val creation = existing ?: GoogleCreation(target.first.account, calendar.toString(), id, "", "", "", "").also { state(store).creations += it }
        creation.revision = revision
        creation.fields = fields.toString()
        creation.zone = zone
        creation.request = request.toString()
        store.save()
        return record(store, command).toString()
    }

    private fun approve(store: CoreStore, command: JSONObject): String {
        val creation = find(store, command) ?: refuse("LOCAL-REFUSED:Save the draft before approving it.")
        if (creation.revision != command.text("revision")) refuse(CONFLICT)
        if (creation.approval != null) refuse("LOCAL-REFUSED:This event is already approved.")
        if (!record(store, command).getBoolean("can_create")) refuse("LOCAL-REFUSED:Allow event creation on calendars you own first.")
        val signature = java.security.MessageDigest.getInstance("SHA-256").digest((creation.revision + creation.request).toByteArray())
        creation.approval = JSONObject().put("state", "pending").put("current", true)
            .put("revision", JSONArray(signature.map { it.toInt() and 255 })).put("request", JSONObject(creation.request)).toString()
        store.save()
        return record(store, command).toString()
    }

    private fun discard(store: CoreStore, command: JSONObject): String {
        val creation = find(store, command) ?: return JSONObject().put("discarded", true).toString()
        if (creation.revision != command.text("revision")) refuse(CONFLICT)
        val state = creation.approval?.let { JSONObject(it).getString("state") }
        if (state != null && state !in setOf("pending", "rejected", "applied")) refuse("LOCAL-REFUSED:This creation's result is not known yet; check it with Google first.")
        state(store).creations.remove(creation)
        store.save()
        return JSONObject().put("discarded", true).toString()
    }

    /** The next approved creation, then edit or deletion, to deliver in the background (paused ones wait for the app). */
    private fun next(store: CoreStore, command: JSONObject): String {
        command.getLong("now")
        val due = { paused: Boolean, approval: String? -> !paused && approval?.let { JSONObject(it).getString("state") } in setOf("pending", "retry") }
        fun item(account: String, calendar: String, id: String, approval: String): JSONObject? {
            val connection = state(store).google.firstOrNull { it.account == account && !it.pending } ?: return null
            return JSONObject().put("selector", JSONObject().put("account", connection.account).put("generation", connection.generation))
                .put("email", connection.email).put("reconcile", false).put("calendar", JSONObject(calendar))
                .put("id", id).put("revision", JSONObject(approval).getJSONArray("revision"))
        }
        val work = state(store).creations.filter { due(it.paused, it.approval) }.firstNotNullOfOrNull { item(it.account, it.calendar, it.id, it.approval!!) }
            ?: state(store).updates.filter { due(it.paused, it.approval) }
                .firstNotNullOfOrNull { item(it.account, it.calendar, it.id, it.approval!!)?.put("kind", if (it.delete) "delete" else "update") }
        return JSONObject().put("outstanding", work != null).put("next_due", if (work != null) 0 else JSONObject.NULL)
            .put("work", work ?: JSONObject.NULL).toString()
    }

    private fun pause(store: CoreStore, command: JSONObject): String {
        find(store, command)?.paused = true
        store.save()
        return "true"
    }

    /** googleCalendarCreationWorkNative: puts the approved event on Google's calendar, or with reconcile reads it back. */
    fun work(handle: Long, token: Long, payload: JSONObject, access: String): String {
        val scope = if (payload.getBoolean("reconcile")) GoogleCalendarOperations.READ else GoogleCalendarOperations.OWNED
        val (store, connection) = GoogleCalendarOperations.google(handle, token, payload.put("account", payload.getJSONObject("selector").text("account")), access, scope)
        val (creation, entry) = synchronized(store) {
            val creation = find(store, payload) ?: refuse(INPUT)
            val entry = target(store, payload.getJSONObject("selector"), payload.getJSONObject("calendar"))?.second ?: refuse(CONFLICT)
            creation to entry
        }
        val approval = JSONObject(creation.approval ?: refuse(INPUT))
        val event = event(creation.id, JSONObject(creation.fields))
        val state = when {
            approval.getJSONArray("revision").toString() != payload.getJSONArray("revision").toString() -> "conflict"
            payload.getBoolean("reconcile") -> GoogleCalendarServer.events(connection.email) { user ->
                if (user.calendars.firstOrNull { it.href == entry.id }?.events?.any { it.uid == creation.id } == true) "applied" else "uncertain"
            }
            entry.role != "owner" || !connection.ownedWrite -> "rejected"
            else -> GoogleCalendarServer.events(connection.email) { user ->
                val calendar = user.calendars.firstOrNull { it.href == entry.id } ?: refuse(CONFLICT)
                // When an event with the same id already exists, the stub leaves it as it is and
                // still reports "applied". Google Calendar refuses an insert with an identifier
                // already in use with a 409 conflict error instead.
                if (calendar.events.none { it.uid == creation.id }) calendar.events += event
                "applied"
            }
        }
        synchronized(store) {
            creation.approval = approval.put("state", state).toString()
            creation.paused = false
            if (state == "applied") {
                state(store).events.removeAll { it.calendar == creation.calendar && it.id == creation.id }
                state(store).events += CalendarOperations.cache(creation.calendar, event)
            }
            store.save()
        }
        return JSONObject().put("account", connection.account).put("approval", JSONObject().put("state", state)).toString()
    }
}
