// Stands for the native core's calendar side (NATIVE.md §1.6, §2.8, §2.9): CalDAV connections and
// their setup session, discovery, sync and event creation against the CalDAV servers it plays on
// this machine, the cached agenda, and local calendar reminders. The servers, users, passwords and
// first events come from caldav.json beside the servers.json that MailServers reads; each user's calendars and events live as
// caldav-<host>-<username>.json in the server state folder (MailServers.stateFolder). What the app
// keeps (connections, cached events, event forms, reminders) is part of the store (mail.db).
package app.garrania.host

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

@Serializable
class CalendarStoreState(
    var nextGeneration: Long = 1,
    var nextReceipt: Long = 1,
    val connections: MutableList<CaldavConnection> = mutableListOf(),
    val retired: MutableList<String> = mutableListOf(),
    val events: MutableList<CachedEvent> = mutableListOf(),
    val forms: MutableList<CaldavForm> = mutableListOf(),
    val reminders: MutableList<StoredReminder> = mutableListOf(),
    val google: MutableList<GoogleConnection> = mutableListOf(),
    val creations: MutableList<GoogleCreation> = mutableListOf(),
    val updates: MutableList<GoogleUpdate> = mutableListOf(),
)

@Serializable
class CaldavCalendar(val href: String, val name: String, val selectable: Boolean, val writable: Boolean, var selected: Boolean = false)

/** state: pending (setup or reconnect not finished), active, removed (waiting for its credential cleanup). */
@Serializable
class CaldavConnection(
    val account: String,
    val generation: Long,
    val endpoint: String,
    val username: String,
    val label: String,
    var state: String = "pending",
    var calendars: MutableList<CaldavCalendar> = mutableListOf(),
    val replaces: Long? = null,
)

/** One event of the agenda as the store caches it; [event] is the JSON the agenda reads. */
@Serializable
class CachedEvent(val calendar: String, val id: String, val order: Long, val event: String)

/** A local create form: saved, reviewed, approved, staged (waiting to be sent) or sent. */
@Serializable
class CaldavForm(
    val receipt: Long,
    var connection: String,
    var calendar: String,
    val collection: String,
    val id: String,
    var revision: String,
    var fields: String,
    var zone: String,
    var state: String = "saved",
    var review: Long = 0,
)

@Serializable
class StoredReminder(
    val request: String,
    val target: String,
    val title: String,
    val showTitle: Boolean,
    val lead: Int,
    val startsAt: Long,
    val dueAt: Long,
    var state: String = "scheduled",
    var receipt: Long = 0,
)

@Serializable
class ServerEvent(
    val uid: String,
    var etag: String,
    val title: String,
    val description: String = "",
    val location: String = "",
    val startMs: Long? = null,
    val endMs: Long? = null,
    val startDay: Long? = null,
    val endDayExclusive: Long? = null,
)

@Serializable
class ServerCalendar(val href: String, val events: MutableList<ServerEvent> = mutableListOf())

@Serializable
class ServerCalendarUser(val created: Long, val calendars: MutableList<ServerCalendar> = mutableListOf())

/** The CalDAV servers of caldav.json: login, calendar listing and the stored events of each user. */
object CaldavServers {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }

    private fun settings(): JSONArray =
        JSONObject(MailServers.settingsFile().resolveSibling("caldav.json").readText()).getJSONArray("servers")

    /** The user's settings after checking endpoint and password: unknown host CONNECTION, wrong login AUTHENTICATION. */
    fun login(endpoint: String, username: String, password: String): JSONObject {
        val wanted = endpoint.trim().trimEnd('/')
        val servers = settings()
        val server = (0 until servers.length()).map(servers::getJSONObject)
            .firstOrNull { it.getString("endpoint").trimEnd('/').equals(wanted, true) } ?: refuse(CONNECTION)
        val users = server.getJSONArray("users")
        val user = (0 until users.length()).map(users::getJSONObject).firstOrNull { it.getString("username") == username }
            ?: refuse(AUTHENTICATION)
        if (user.getString("password") != password) refuse(AUTHENTICATION)
        return user
    }

    fun calendars(user: JSONObject): List<JSONObject> = user.getJSONArray("calendars").let { list -> (0 until list.length()).map(list::getJSONObject) }

    /** Runs [block] on the stored calendars of one user (made from caldav.json on first use) and saves them. */
    fun <T> user(endpoint: String, user: JSONObject, block: (ServerCalendarUser) -> T): T {
        val host = URI(endpoint.trim()).host ?: refuse(CONNECTION)
        return stored("caldav-$host-${user.getString("username")}", calendars(user), block)
    }

    /** Runs [block] on the calendars kept as [name].json in the server state folder, first made from [calendars]' events. */
    @Synchronized
    fun <T> stored(name: String, calendars: List<JSONObject>, block: (ServerCalendarUser) -> T): T {
        val file = File(MailServers.stateFolder(), "$name.json")
        val state = if (file.exists()) json.decodeFromString(ServerCalendarUser.serializer(), file.readText()) else seed(calendars)
        val result = block(state)
        val temporary = File(file.parentFile, file.name + ".new")
        temporary.writeText(json.encodeToString(ServerCalendarUser.serializer(), state))
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        return result
    }

    private fun seed(calendars: List<JSONObject>): ServerCalendarUser {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        return ServerCalendarUser(today.toEpochDay(), calendars.map { calendar ->
            val events = calendar.optJSONArray("events") ?: JSONArray()
            ServerCalendar(calendar.optString("href", calendar.optString("id")), (0 until events.length()).map(events::getJSONObject).map { event ->
                val day = today.plusDays(event.getLong("day"))
                if (event.has("start")) {
                    val start = day.atTime(LocalTime.parse(event.getString("start"))).atZone(zone)
                    ServerEvent(
                        event.getString("uid"), CoreStore.revision(), event.getString("title"), event.optString("description"),
                        event.optString("location"), start.toInstant().toEpochMilli(),
                        start.plusMinutes(event.getLong("minutes")).toInstant().toEpochMilli(),
                    )
                } else {
                    ServerEvent(
                        event.getString("uid"), CoreStore.revision(), event.getString("title"), event.optString("description"),
                        event.optString("location"), startDay = day.toEpochDay() + DAY_ONE,
                        endDayExclusive = day.toEpochDay() + DAY_ONE + event.optLong("days", 1),
                    )
                }
            }.toMutableList())
        }.toMutableList())
    }

    const val DAY_ONE = 719_163L
}

object CalendarOperations {
    val table: Map<String, Operation> = mapOf(
        "caldav_setup_session" to { store, _ -> HostCore.share(store).toString() },
        "caldav_setup" to ::setup,
        "calendar_catalog" to ::catalog,
        "calendar_window" to ::window,
        "save_local_caldav_form" to ::saveForm,
        "review_local_caldav_form" to ::reviewForm,
        "approve_local_caldav_create" to ::approveForm,
        "continue_held_caldav_create" to ::continueForm,
        "held_local_caldav_create" to { store, command -> formJson(form(store, command)).toString() },
        "calendar_reminder_preview" to ::reminderPreview,
        "schedule_calendar_reminder" to ::scheduleReminder,
        "dismiss_calendar_reminder" to ::dismissReminder,
        "calendar_reminders" to { store, _ -> reminders(store).toString() },
        "next_calendar_reminder" to ::nextReminder,
        "due_calendar_reminder" to ::dueReminder,
        "calendar_reminder_ready" to ::reminderReady,
        "finish_calendar_reminder" to ::finishReminder,
        "calendar_reminder_alert_current" to { store, command ->
            state(store).reminders.any { it.request == command.text("request") && it.state == "shown" }.toString()
        },
    )

    fun state(store: CoreStore): CalendarStoreState = store.state.calendar

    private fun keyJson(connection: CaldavConnection) = JSONObject().put("account_id", connection.account)
        .put("generation", connection.generation).put("endpoint", connection.endpoint).put("username", connection.username)

    /** The stored connection a key object names; all four fields must match. */
    fun connection(store: CoreStore, key: JSONObject): CaldavConnection = state(store).connections.firstOrNull {
        it.account == key.text("account_id") && it.generation == key.getLong("generation") &&
            it.endpoint == key.text("endpoint") && it.username == key.text("username")
    } ?: refuse(INPUT)

    fun reference(connection: CaldavConnection, href: String): String = JSONObject().put("provider", "caldav")
        .put("account", connection.account).put("generation", connection.generation).put("href", href).toString()

    private fun setup(store: CoreStore, command: JSONObject): String {
        val input = command.getJSONObject("command")
        val calendar = state(store)
        val reply = when (input.text("action")) {
            "begin" -> {
                val endpoint = input.text("endpoint").trim()
                val uri = runCatching { URI(endpoint) }.getOrNull()
                if (uri?.scheme != "https" || uri.host.isNullOrEmpty() || input.text("username").isBlank()) refuse(INPUT)
                val account = input.text("account")
                if (calendar.connections.any { it.account == account && it.state != "removed" }) refuse(CONFLICT)
                val created = CaldavConnection(account, calendar.nextGeneration++, endpoint, input.text("username"), input.text("label").trim().ifEmpty { uri.host })
                calendar.connections += created
                keyJson(created).toString()
            }
            "activate" -> connection(store, input.getJSONObject("connection")).let { pending ->
                (pending.state == "pending" && pending.replaces == null).also { if (it) pending.state = "active" }.toString()
            }
            "activate_discovered" -> {
                val pending = connection(store, input.getJSONObject("connection"))
                val selected = input.getJSONArray("selected").let { list -> (0 until list.length()).map(list::getString).toSet() }
                val choosable = pending.calendars.filter { it.selectable }.map { it.href }.toSet()
                val allowed = pending.state == "pending" && pending.replaces == null && selected.isNotEmpty() && choosable.containsAll(selected)
                if (allowed) {
                    pending.calendars.forEach { it.selected = it.href in selected }
                    pending.state = "active"
                }
                allowed.toString()
            }
            "pending" -> JSONArray(calendar.connections.filter { it.state == "pending" }.map(::keyJson)).toString()
            "begin_reconnect" -> {
                val active = connection(store, input.getJSONObject("connection")).takeIf { it.state == "active" } ?: refuse(INPUT)
                calendar.connections.removeAll { it.account == active.account && it.state == "pending" }
                val prepared = CaldavConnection(
                    active.account, calendar.nextGeneration++, active.endpoint, active.username, active.label,
                    replaces = active.generation,
                )
                calendar.connections += prepared
                keyJson(prepared).toString()
            }
            "activate_reconnect" -> {
                val expected = connection(store, input.getJSONObject("expected"))
                val prepared = connection(store, input.getJSONObject("prepared"))
                val allowed = expected.state == "active" && prepared.state == "pending" && prepared.replaces == expected.generation &&
                    prepared.account == expected.account && prepared.calendars.isNotEmpty()
                if (allowed) {
                    val kept = expected.calendars.filter { it.selected }.map { it.href }.toSet()
                    prepared.calendars.forEach { it.selected = it.href in kept }
                    prepared.state = "active"
                    calendar.connections.remove(expected)
                    calendar.retired += JSONObject().put("account_id", expected.account).put("generation", expected.generation).toString()
                    val old = expected.calendars.associate { reference(expected, it.href) to reference(prepared, it.href) }
                    val moved = calendar.events.filter { it.calendar in old }.map { CachedEvent(old.getValue(it.calendar), it.id, it.order, JSONObject(it.event).put("calendar", JSONObject(old.getValue(it.calendar))).toString()) }
                    calendar.events.removeAll { it.calendar in old }
                    calendar.events += moved
                    calendar.forms.filter { it.calendar in old }.forEach { it.calendar = old.getValue(it.calendar); it.connection = keyJson(prepared).toString() }
                }
                allowed.toString()
            }
            "removal_ready" -> connection(store, input.getJSONObject("connection")).let { active ->
                active.state == "active" && calendar.forms.none { it.connection == keyJson(active).toString() && it.state in setOf("approved", "staged") }
            }.toString()
            "remove" -> {
                val active = connection(store, input.getJSONObject("connection"))
                val allowed = active.state == "active"
                if (allowed) {
                    active.state = "removed"
                    val references = active.calendars.map { reference(active, it.href) }.toSet()
                    calendar.events.removeAll { it.calendar in references }
                    calendar.forms.removeAll { it.calendar in references }
                    calendar.reminders.removeAll { JSONObject(it.target).getJSONObject("calendar").toString() in references }
                }
                allowed.toString()
            }
            "cleanup_allowed" -> (connection(store, input.getJSONObject("connection")).state in setOf("pending", "removed")).toString()
            "finish_cleanup" -> connection(store, input.getJSONObject("connection")).let { done ->
                (done.state in setOf("pending", "removed")).also { if (it) calendar.connections.remove(done) }
            }.toString()
            "retired" -> JSONArray(calendar.retired.map(::JSONObject)).toString()
            "retired_allowed" -> (job(input) in calendar.retired).toString()
            "finish_retired" -> calendar.retired.remove(job(input)).toString()
            "connections" -> JSONArray(calendar.connections.filter { it.state == "active" }.map { active ->
                JSONObject().put("label", active.label).put("username", active.username).put("host", URI(active.endpoint).host)
                    .put("connection", keyJson(active))
                    .put("calendars", JSONArray(active.calendars.filter { it.selected }.map { chosen ->
                        JSONObject().put("reference", JSONObject(reference(active, chosen.href))).put("title", chosen.name)
                    }))
            }).toString()
            else -> refuse(INPUT)
        }
        store.save()
        return reply
    }

    private fun job(input: JSONObject): String = input.getJSONObject("job").let {
        JSONObject().put("account_id", it.text("account_id")).put("generation", it.getLong("generation")).toString()
    }

    /** The chosen calendars of the active connection of [account]. */
    private fun catalog(store: CoreStore, command: JSONObject): String {
        if (command.text("provider") != "caldav") refuse(INPUT)
        val account = command.text("account")
        val active = state(store).connections.firstOrNull { it.account == account && it.state == "active" } ?: refuse(INPUT)
        return JSONArray(active.calendars.filter { it.selected }.map {
            JSONObject().put("reference", JSONObject(reference(active, it.href))).put("title", it.name).put("writable", it.writable)
        }).toString()
    }

    /** The active connection and chosen calendar a reference names. */
    fun calendarOf(store: CoreStore, reference: JSONObject): Pair<CaldavConnection, CaldavCalendar> {
        val active = state(store).connections.firstOrNull {
            it.state == "active" && it.account == reference.optString("account") && it.generation == reference.optLong("generation")
        } ?: refuse(INPUT)
        val chosen = active.calendars.firstOrNull { it.href == reference.optString("href") && it.selected } ?: refuse(INPUT)
        return active to chosen
    }

    /** Cached events of one calendar that overlap the window, by start then id, 50 a page after the cursor. */
    private fun window(store: CoreStore, command: JSONObject): String {
        val reference = command.getJSONObject("calendar")
        calendarOf(store, reference)
        return page(store, reference, command.getJSONObject("window"), command.optJSONObject("after"), command.optInt("limit", 50))
    }

    fun overlaps(event: JSONObject, window: JSONObject): Boolean {
        val time = event.getJSONObject("data").getJSONObject("time")
        return time.optJSONObject("AllDay")?.let { it.getLong("start_day") < window.getLong("end_day_exclusive") && it.getLong("end_day_exclusive") > window.getLong("start_day") }
            ?: time.getJSONObject("Timed").let {
                it.getLong("start_ms") < window.getJSONObject("timed").getLong("end_ms") && it.getLong("end_ms") > window.getJSONObject("timed").getLong("start_ms")
            }
    }

    fun page(store: CoreStore, reference: JSONObject, window: JSONObject, after: JSONObject?, size: Int): String {
        val limit = size.coerceIn(1, 50)
        val matching = state(store).events.filter { it.calendar == reference.toString() }.map { it to JSONObject(it.event) }
            .filter { overlaps(it.second, window) }.sortedWith(compareBy({ it.first.order }, { it.first.id })).filter { (cached, _) ->
                after == null || cached.order > after.getLong("order") || cached.order == after.getLong("order") && cached.id > after.text("id")
            }
        val page = matching.take(limit)
        val next = if (matching.size > limit) page.last().first.let { JSONObject().put("order", it.order).put("id", it.id) } else null
        return JSONObject().put("calendar", reference).put("events", JSONArray(page.map { it.second })).put("reviews", JSONArray())
            .put("cached", true).put("next", next ?: JSONObject.NULL).toString()
    }

    fun eventJson(reference: String, event: ServerEvent): JSONObject {
        val time = if (event.startMs != null) {
            JSONObject().put("Timed", JSONObject().put("start_ms", event.startMs).put("end_ms", event.endMs))
        } else {
            JSONObject().put("AllDay", JSONObject().put("start_day", event.startDay).put("end_day_exclusive", event.endDayExclusive))
        }
        return JSONObject().put("provider_id", event.uid).put("revision", event.etag).put("calendar", JSONObject(reference))
            .put("data", JSONObject().put("time", time).put("title", event.title).put("description", event.description)
                .put("location", event.location).put("status", "Confirmed"))
    }

    fun cache(reference: String, event: ServerEvent): CachedEvent {
        val order = event.startMs ?: LocalDate.ofEpochDay(event.startDay!! - CaldavServers.DAY_ONE).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return CachedEvent(reference, event.uid, order, eventJson(reference, event).toString())
    }

    // Network side (calendarDiscoverNative, calendarSyncNative, caldavCreate*Native)

    private fun network(handle: Long, token: Long): CoreStore {
        HostCore.token(handle, token, HostCore.Kind.NETWORK)
        return HostCore.store(handle)
    }

    /** Logs in with the connection's settings and lists its calendars; the pending connection keeps them for the choice. */
    fun discover(handle: Long, token: Long, key: JSONObject, password: String): String {
        val store = network(handle, token)
        val found = synchronized(store) { connection(store, key) }
        val user = CaldavServers.login(found.endpoint, found.username, password)
        val calendars = CaldavServers.calendars(user).map {
            val components = it.optJSONArray("components")?.toString() ?: "[\"VEVENT\"]"
            CaldavCalendar(it.getString("href"), it.getString("name"), "VEVENT" in components, !it.optBoolean("read_only"))
        }
        synchronized(store) {
            found.calendars = calendars.toMutableList()
            store.save()
        }
        return JSONObject().put("calendars", JSONArray(calendars.map {
            JSONObject().put("href", it.href).put("name", it.name).put("selectable", it.selectable)
        })).toString()
    }

    /** Replaces the cached events of one calendar with the server's. */
    fun sync(handle: Long, token: Long, payload: JSONObject, password: String): String {
        val store = network(handle, token)
        val reference = payload.getJSONObject("calendar")
        val (active, chosen) = synchronized(store) {
            connection(store, payload.getJSONObject("connection")).also { calendarOf(store, reference) }.let { it to calendarOf(store, reference).second }
        }
        val user = CaldavServers.login(active.endpoint, active.username, password)
        val events = CaldavServers.user(active.endpoint, user) { server ->
            server.calendars.firstOrNull { it.href == chosen.href }?.events?.toList() ?: refuse(INPUT)
        }
        val key = reference.toString()
        return synchronized(store) {
            val before = state(store).events.filter { it.calendar == key }.map { it.id }.toSet()
            state(store).events.removeAll { it.calendar == key }
            state(store).events += events.map { cache(key, it) }
            store.save()
            JSONObject().put("calendar", reference).put("events", events.size).put("added", events.count { it.uid !in before })
                .put("removed", before.count { id -> events.none { it.uid == id } }).toString()
        }
    }

    fun createCapability(handle: Long, token: Long, payload: JSONObject, password: String): String {
        val store = network(handle, token)
        val (active, chosen) = synchronized(store) {
            connection(store, payload.getJSONObject("connection")) to calendarOf(store, payload.getJSONObject("calendar")).second
        }
        val user = CaldavServers.login(active.endpoint, active.username, password)
        val writable = CaldavServers.calendars(user).firstOrNull { it.getString("href") == chosen.href }?.optBoolean("read_only")?.not() ?: false
        return JSONObject().put("can_create", writable && payload.text("collection") == chosen.href).toString()
    }

    /** Puts a staged event on the server and into the agenda. */
    fun dispatch(handle: Long, token: Long, payload: JSONObject, password: String): String {
        val store = network(handle, token)
        val form = synchronized(store) {
            val form = state(store).forms.firstOrNull { it.receipt == payload.getLong("receipt") && it.id == payload.text("id") } ?: refuse(INPUT)
            if (form.state != "staged" || form.revision != payload.text("held_revision") || form.calendar != payload.getJSONObject("calendar").toString()) refuse(CONFLICT)
            form
        }
        val active = synchronized(store) { connection(store, payload.getJSONObject("connection")) }
        val user = CaldavServers.login(active.endpoint, active.username, password)
        val event = serverEvent(form)
        CaldavServers.user(active.endpoint, user) { server ->
            val target = server.calendars.firstOrNull { it.href == form.collection } ?: refuse(INPUT)
            target.events.removeAll { it.uid == event.uid }
            target.events += event
        }
        synchronized(store) {
            form.state = "sent"
            state(store).events.removeAll { it.calendar == form.calendar && it.id == event.uid }
            state(store).events += cache(form.calendar, event)
            store.save()
        }
        return JSONObject().put("state", "sent").put("provider_id", event.uid).put("revision", event.etag).toString()
    }

    // Local create forms

    private fun times(fields: JSONObject, zone: String): Pair<Long, Long> {
        val resolved = runCatching { ZoneId.of(zone) }.getOrNull() ?: refuse(INPUT)
        val start = runCatching { LocalDateTime.parse(fields.text("start")) }.getOrNull() ?: refuse(INPUT)
        val end = runCatching { LocalDateTime.parse(fields.text("end")) }.getOrNull() ?: refuse(INPUT)
        val startMs = start.atZone(resolved).toInstant().toEpochMilli()
        val endMs = end.atZone(resolved).toInstant().toEpochMilli()
        if (endMs <= startMs) refuse(INPUT)
        return startMs to endMs
    }

    private fun serverEvent(form: CaldavForm): ServerEvent {
        val fields = JSONObject(form.fields)
        val (start, end) = times(fields, form.zone)
        return ServerEvent(form.id, CoreStore.revision(), fields.text("title"), fields.optString("description"), fields.optString("location"), start, end)
    }

    private fun form(store: CoreStore, command: JSONObject): CaldavForm = state(store).forms.firstOrNull {
        it.calendar == command.getJSONObject("calendar").toString() && it.id == command.text("id") &&
            (!command.has("receipt") || it.receipt == command.getLong("receipt"))
    } ?: refuse(INPUT)

    private fun formJson(form: CaldavForm) = JSONObject().put("receipt", form.receipt).put("id", form.id).put("revision", form.revision)
        .put("state", form.state).put("calendar", JSONObject(form.calendar)).put("collection", form.collection)
        .put("fields", JSONObject(form.fields)).put("device_zone", form.zone)

    private fun saveForm(store: CoreStore, command: JSONObject): String {
        val active = connection(store, command.getJSONObject("connection"))
        val reference = command.getJSONObject("calendar")
        val (owner, chosen) = calendarOf(store, reference)
        if (owner !== active || command.text("collection") != chosen.href) refuse(INPUT)
        val fields = command.getJSONObject("fields")
        if (fields.text("title").isBlank()) refuse(INPUT)
        val zone = command.text("device_zone")
        times(fields, zone)
        val id = command.text("id")
        if (!id.matches(Regex("[A-Za-z0-9-]{1,64}"))) refuse(INPUT)
        val existing = state(store).forms.firstOrNull { it.calendar == reference.toString() && it.id == id }
        val expected = command.textOrNull("expected")
        if (existing?.revision != expected || existing != null && existing.state !in setOf("saved", "reviewed")) refuse(CONFLICT)
        val form = existing ?: CaldavForm(state(store).nextReceipt++, keyJson(active).toString(), reference.toString(), chosen.href, id, "", "", "")
            .also { state(store).forms += it }
        form.revision = CoreStore.revision()
        form.fields = fields.toString()
        form.zone = zone
        form.state = "saved"
        store.save()
        return formJson(form).toString()
    }

    private fun current(store: CoreStore, command: JSONObject): CaldavForm =
        form(store, command).also { if (it.revision != command.text("revision")) refuse(CONFLICT) }

    private fun reviewForm(store: CoreStore, command: JSONObject): String {
        val form = current(store, command)
        if (form.state !in setOf("saved", "reviewed")) refuse(CONFLICT)
        val (start, end) = times(JSONObject(form.fields), form.zone)
        val (_, chosen) = calendarOf(store, JSONObject(form.calendar))
        form.review = HostCore.nextId()
        form.state = "reviewed"
        store.save()
        return formJson(form).put("review", form.review).put("calendar_title", chosen.name)
            .put("start_ms", start).put("end_ms", end).put("writable", chosen.writable).toString()
    }

    private fun approveForm(store: CoreStore, command: JSONObject): String {
        val form = current(store, command)
        if (form.state != "reviewed" || form.review != command.getLong("review")) refuse(CONFLICT)
        form.state = "approved"
        store.save()
        return formJson(form).toString()
    }

    /** Stages an approved (or held) create for sending; the held revision is the form's. */
    private fun continueForm(store: CoreStore, command: JSONObject): String {
        val form = current(store, command)
        if (form.state !in setOf("approved", "staged")) refuse(CONFLICT)
        form.state = "staged"
        store.save()
        return formJson(form).put("held_revision", form.revision).toString()
    }

    // Reminders

    private fun cachedEvent(store: CoreStore, target: JSONObject): JSONObject {
        val reference = target.getJSONObject("calendar").toString()
        val cached = state(store).events.firstOrNull { it.calendar == reference && it.id == target.text("provider_id") } ?: refuse(INPUT)
        val event = JSONObject(cached.event)
        if (event.getString("revision") != target.text("revision")) refuse(CONFLICT)
        return event
    }

    private fun startsAt(event: JSONObject, zone: String): Long {
        val time = event.getJSONObject("data").getJSONObject("time")
        return time.optJSONObject("AllDay")?.let {
            LocalDate.ofEpochDay(it.getLong("start_day") - CaldavServers.DAY_ONE).atStartOfDay(ZoneId.of(zone)).toInstant().toEpochMilli()
        } ?: time.getJSONObject("Timed").getLong("start_ms")
    }

    private val leads = listOf(0, 5, 10, 15, 30, 60, 1440)

    private fun reminderPreview(store: CoreStore, command: JSONObject): String {
        val event = cachedEvent(store, command.getJSONObject("target"))
        val zone = command.text("timezone").also { runCatching { ZoneId.of(it) }.getOrNull() ?: refuse(INPUT) }
        val starts = startsAt(event, zone)
        val now = now()
        return JSONObject().put("title", event.getJSONObject("data").optString("title")).put("starts_at", starts)
            .put("leads", JSONArray(leads.filter { starts - it * 60_000L > now })).toString()
    }

    private fun scheduleReminder(store: CoreStore, command: JSONObject): String {
        val target = command.getJSONObject("target")
        val event = cachedEvent(store, target)
        val options = command.getJSONObject("options")
        val lead = options.getInt("lead_minutes")
        if (lead !in leads) refuse(INPUT)
        val starts = startsAt(event, command.text("timezone"))
        val due = starts - lead * 60_000L
        if (due <= now()) refuse(INPUT)
        val request = command.text("request")
        state(store).reminders.removeAll { it.request == request }
        state(store).reminders += StoredReminder(
            request, target.toString(), event.getJSONObject("data").optString("title"), options.getBoolean("show_title"), lead, starts, due,
        )
        store.save()
        return reminders(store).toString()
    }

    private fun dismissReminder(store: CoreStore, command: JSONObject): String {
        state(store).reminders.removeAll { it.request == command.text("request") }
        store.save()
        return reminders(store).toString()
    }

    private fun reminders(store: CoreStore) = JSONArray(state(store).reminders.sortedBy { it.dueAt }.map {
        JSONObject().put("request", it.request).put("title", it.title).put("lead_minutes", it.lead).put("starts_at", it.startsAt)
            .put("due_at", it.dueAt).put("show_title", it.showTitle).put("state", it.state)
    })

    private fun nextReminder(store: CoreStore, command: JSONObject): String =
        state(store).reminders.filter { it.state == "scheduled" }.minOfOrNull { it.dueAt }?.toString() ?: "null"

    private fun dueReminder(store: CoreStore, command: JSONObject): String {
        val due = state(store).reminders.filter { it.state == "scheduled" && it.dueAt <= now() }.minByOrNull { it.dueAt } ?: return "null"
        due.state = "handing"
        due.receipt = state(store).nextReceipt++
        store.save()
        return JSONObject().put("receipt", due.receipt).put("id", due.request)
            .put("title", if (due.showTitle) due.title else JSONObject.NULL).toString()
    }

    private fun reminderReady(store: CoreStore, command: JSONObject): String =
        state(store).reminders.any { it.receipt == command.getLong("receipt") && it.state == "handing" }.toString()

    /** A shown reminder stays until dismissed; one not shown is kept as missed. */
    private fun finishReminder(store: CoreStore, command: JSONObject): String {
        val handed = state(store).reminders.firstOrNull { it.receipt == command.getLong("receipt") && it.state == "handing" } ?: return "false"
        handed.state = if (command.getBoolean("success")) "shown" else "missed"
        store.save()
        return "true"
    }
}
