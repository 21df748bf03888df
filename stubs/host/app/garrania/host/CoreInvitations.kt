// Stands for the native core's meeting-invitation side (NATIVE.md §2.7): reading the iCalendar
// (RFC 5545) part of a saved message into the invitation preview, and answering a request. An
// answer is an iTIP REPLY from the account's address to the organizer (a text/calendar part beside
// its text), queued in the outbox (the compose side's rows), which the outbox delivery sends like any
// queued message.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object InvitationOperations {
    val table: Map<String, Operation> = mapOf(
        "cached_invitation_preview" to { store, command -> preview(calendarPart(store, command)).toString() },
        "index_cached_invitations" to ::index,
        "prepare_invitation_response" to ::prepare,
        "approve_invitation_response" to ::approve,
        "close_invitation_response" to { _, command -> (reviews.remove(command.getLong("review")) != null).toString() },
    )

    private class Review(val key: JSONObject, val part: JSONObject, val event: Int, val request: String, val title: String, val organizer: String)

    private val reviews = HashMap<Long, Review>()

    /** One content line: name, parameters (upper-case names) and value. */
    class Line(val name: String, val parameters: Map<String, String>, val value: String)

    class Component(val name: String, val lines: MutableList<Line> = mutableListOf(), val children: MutableList<Component> = mutableListOf()) {
        fun first(name: String) = lines.firstOrNull { it.name == name }
        fun all(name: String) = lines.filter { it.name == name }
    }

    /** Unfolds and parses iCalendar text into its components. */
    fun parse(text: String): Component {
        val root = Component("ROOT")
        val stack = ArrayDeque(listOf(root))
        text.replace("\r\n", "\n").replace(Regex("\n[ \t]"), "").split('\n').filter(String::isNotBlank).forEach { raw ->
            val colon = raw.indexOf(':').takeIf { it > 0 } ?: return@forEach
            val head = raw.substring(0, colon).split(';')
            val parameters = head.drop(1).mapNotNull { it.split('=', limit = 2).takeIf { pair -> pair.size == 2 } }
                .associate { (name, value) -> name.uppercase() to value.trim('"') }
            val line = Line(head[0].uppercase(), parameters, raw.substring(colon + 1))
            when (line.name) {
                "BEGIN" -> Component(line.value.uppercase()).also { stack.last().children += it; stack.addLast(it) }
                "END" -> if (stack.size > 1) stack.removeLast()
                else -> stack.last().lines += line
            }
        }
        return root.children.firstOrNull { it.name == "VCALENDAR" } ?: refuse(INPUT)
    }

    private fun unescape(value: String) = value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\")

    private val local = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")

    /** A DTSTART-like property as {kind: date|local|utc, …}; tzid kept as given. */
    fun time(line: Line?): JSONObject? {
        line ?: return null
        val value = line.value.trim()
        return when {
            line.parameters["VALUE"] == "DATE" || value.length == 8 ->
                JSONObject().put("kind", "date").put("date", LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).toString())
            value.endsWith("Z") -> JSONObject().put("kind", "utc")
                .put("instant", LocalDateTime.parse(value.dropLast(1), local).atZone(ZoneId.of("UTC")).toInstant().toString())
            else -> JSONObject().put("kind", "local").put("date_time", LocalDateTime.parse(value, local).toString())
                .put("tzid", line.parameters["TZID"] ?: JSONObject.NULL)
        }
    }

    private fun address(line: Line?) = line?.value?.removePrefix("mailto:")?.removePrefix("MAILTO:")?.trim().orEmpty()

    /** The iCalendar part a key and part name, from the stored message text or a saved Gmail part. */
    private fun calendarPart(store: CoreStore, command: JSONObject): Component {
        val message = store.message(command.getJSONObject("key"))
        val part = command.getJSONObject("part")
        val leaf = if (part.text("kind") == "gmail") GmailFiles.leaf(store, message, part.text("part")) else {
            val raw = message.raw ?: refuse(INPUT)
            if (part.text("kind") != "imap") refuse(INPUT)
            val section = part.getJSONArray("section").let { list -> List(list.length()) { list.getInt(it) } }
            Mime.parse(raw).leaves().firstOrNull { it.section == section } ?: refuse(INPUT)
        }
        if (leaf.type != "text/calendar" && leaf.fileName?.endsWith(".ics", true) != true) refuse(INPUT)
        return parse(leaf.text)
    }

    private val links = Regex("https://[^\\s<>\"]+")

    fun preview(calendar: Component): JSONObject {
        val events = calendar.children.filter { it.name == "VEVENT" }.map { event ->
            val start = event.first("DTSTART")
            val zones = listOfNotNull(start, event.first("DTEND")).mapNotNull { it.parameters["TZID"] }
            val text = listOf("DESCRIPTION", "LOCATION", "URL").mapNotNull { event.first(it)?.value?.let(::unescape) }
            JSONObject()
                .put("title", unescape(event.first("SUMMARY")?.value.orEmpty()))
                .put("status", event.first("STATUS")?.value ?: JSONObject.NULL)
                .put("start", time(start) ?: JSONObject.NULL)
                .put("end", time(event.first("DTEND")) ?: JSONObject.NULL)
                .put("recurrence_id", time(event.first("RECURRENCE-ID")) ?: JSONObject.NULL)
                .put("duration_seconds", event.first("DURATION")?.value?.let { runCatching { java.time.Duration.parse(it).seconds }.getOrNull() } ?: JSONObject.NULL)
                .put("duration_days", JSONObject.NULL)
                .put("this_and_future", event.first("RECURRENCE-ID")?.parameters?.get("RANGE") == "THISANDFUTURE")
                .put("recurring", event.first("RRULE") != null)
                .put("organizer", JSONObject().put("address", JSONObject().put("value", address(event.first("ORGANIZER")))))
                .put("location", event.first("LOCATION")?.value?.let(::unescape) ?: JSONObject.NULL)
                .put("description", unescape(event.first("DESCRIPTION")?.value.orEmpty()))
                .put("attendees", JSONArray(event.all("ATTENDEE").map {
                    JSONObject().put("participant", JSONObject().put("address", JSONObject().put("value", address(it))))
                        .put("partstat", it.parameters["PARTSTAT"] ?: JSONObject.NULL)
                }))
                .put("meeting_links", JSONArray(text.flatMap { links.findAll(it).map { match -> match.value } }.distinct()))
                .put("timezone_review", zones.any { runCatching { ZoneId.of(it) }.isFailure })
                .put("alarms_present", event.children.any { it.name == "VALARM" })
        }
        return JSONObject().put("method", calendar.first("METHOD")?.value?.lowercase() ?: "publish").put("events", JSONArray(events))
    }

    /** How many saved messages of the account carry a calendar part. */
    private fun index(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        val found = store.state.messages.filter { it.account == account && it.raw != null }.count { message ->
            Mime.parse(message.raw!!).leaves().any { it.type == "text/calendar" }
        }
        return JSONObject().put("account", account).put("invitations", found).toString()
    }

    private fun prepare(store: CoreStore, command: JSONObject): String {
        val calendar = calendarPart(store, command)
        if (calendar.first("METHOD")?.value?.uppercase() != "REQUEST") refuse(INPUT)
        val index = command.getInt("event")
        val event = calendar.children.filter { it.name == "VEVENT" }.getOrNull(index) ?: refuse(INPUT)
        val key = command.getJSONObject("key")
        val me = store.account(key.text("account")).email.lowercase()
        if (event.all("ATTENDEE").none { address(it).lowercase() == me }) refuse(INPUT)
        val organizer = address(event.first("ORGANIZER")).ifEmpty { refuse(INPUT) }
        val review = HostCore.nextId()
        val title = unescape(event.first("SUMMARY")?.value.orEmpty())
        reviews[review] = Review(key, command.getJSONObject("part"), index, command.text("request"), title, organizer)
        return JSONObject().put("review", review).put("title", title).put("organizer", organizer).put("attendee", me).toString()
    }

    /** Queues the REPLY to the organizer in the outbox; the same review again gives the same row. */
    private fun approve(store: CoreStore, command: JSONObject): String {
        val review = reviews[command.getLong("review")] ?: refuse(CLOSED)
        val choice = command.text("choice")
        val word = mapOf("accepted" to "Accepted", "tentative" to "Tentative", "declined" to "Declined")[choice] ?: refuse(INPUT)
        val account = store.account(review.key.text("account"))
        val queued = store.state.outbox.firstOrNull { it.account == account.id && it.request == review.request } ?: run {
            val ics = reply(calendarPart(store, JSONObject().put("key", review.key).put("part", review.part)), review.event, account.email, choice)
            val file = ComposeFile(account.id, java.util.UUID.randomUUID().toString(), "reply.ics", "text/calendar; method=REPLY", ics.size.toLong(), java.util.Base64.getEncoder().encodeToString(ics))
            store.state.files += file
            val draft = JSONObject().put("to", JSONArray().put(review.organizer)).put("cc", JSONArray()).put("bcc", JSONArray())
                .put("subject", "$word: ${review.title}")
                .put("body", "${account.email} has ${if (choice == "tentative") "tentatively accepted" else choice} this invitation: ${review.title}")
                .put("html", JSONObject.NULL).put("reply_context", JSONObject.NULL).put("attachments", JSONArray().put(file.id))
            OutboxEntry(store.state.nextRow++, account.id, account.provider, review.request, CoreStore.revision(), draft.toString(), account.config, now())
                .also { store.state.outbox += it; store.save() }
        }
        return JSONObject().put("account", account.id).put("request", queued.request).put("choice", choice)
            .put("title", review.title).put("status", queued.state).put("row", queued.row).toString()
    }

    /** The iTIP REPLY (RFC 5546) of [attendee] to the request's event [index]: its UID, times and sequence, with the answer as PARTSTAT. */
    private fun reply(calendar: Component, index: Int, attendee: String, choice: String): ByteArray {
        val event = calendar.children.filter { it.name == "VEVENT" }[index]
        fun line(line: Line) = line.name + line.parameters.entries.joinToString("") { (name, value) -> ";$name=" + if (value.any { it in ":;," }) "\"$value\"" else value } + ":" + line.value
        val kept = event.lines.filter { it.name in setOf("UID", "RECURRENCE-ID", "SEQUENCE", "DTSTART", "DTEND", "DURATION", "SUMMARY", "ORGANIZER") }
        val stamp = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(java.time.ZonedDateTime.now(ZoneId.of("UTC")))
        return (listOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//host stand-in//core//EN", "METHOD:REPLY", "BEGIN:VEVENT", "DTSTAMP:$stamp") +
            kept.map(::line) + "ATTENDEE;PARTSTAT=${choice.uppercase()}:mailto:$attendee" + listOf("END:VEVENT", "END:VCALENDAR"))
            .joinToString("\r\n", postfix = "\r\n").toByteArray()
    }
}
