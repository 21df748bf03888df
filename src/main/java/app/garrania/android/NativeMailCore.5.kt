package app.garrania.android

import org.json.JSONException
import org.json.JSONObject

// The Session nested class's calendar, reminder, priority, invitation and inbox operations.
// Each operation builds a JSON command, sends it through the session and decodes the reply.
internal object NativeMailCore {

    /**
     * Each method sends one command through request and reads the reply string as JSON, a Long or
     * a Boolean. A reply of a different shape throws JSONException, NumberFormatException or
     * IllegalArgumentException rather than falling back to a default.
     */
    class Session internal constructor(private var handle: Long) : AutoCloseable, SearchIndexPort {
        @Throws(JSONException::class)
        fun cancelFlag(account: String, intent: JSONObject) {
            // getString and getLong throw JSONException if intent lacks request, revision or
            // token, or if revision is not numeric. In that case nothing is sent.
            request(JSONObject()
                .put("operation", "cancel_flag")
                .put("account", account)
                .put("request", intent.getString("request"))
                .put("revision", intent.getLong("revision"))
                .put("token", intent.getString("token")))
        }

        @Throws(JSONException::class)
        fun pendingArrivals(account: String) =
            JSONObject(request(JSONObject().put("operation", "pending_arrivals").put("account", account)))

        @Throws(JSONException::class)
        fun acknowledgeArrivals(
            account: String,
            keys: org.json.JSONArray,
            receipt: String? = null,
        ) {
            val command = JSONObject()
                .put("operation", "acknowledge_arrivals")
                .put("account", account)
                .put("keys", keys)
            // A null receipt leaves the key out entirely. Elsewhere in this class, optional fields
            // are sent as an explicit JSON null.
            receipt?.let { command.put("receipt", it) }
            request(command)
        }

        @Throws(JSONException::class)
        fun dismissArrivals(account: String) {
            request(JSONObject().put("operation", "dismiss_arrivals").put("account", account))
        }

        @Throws(JSONException::class)
        fun cachedInvitationPreview(key: JSONObject, part: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "cached_invitation_preview")
                        .put("key", key)
                        .put("part", part),
                ),
            )

        @Throws(JSONException::class)
        fun indexCachedInvitations(account: String): JSONObject =
            JSONObject(request(JSONObject().put("operation", "index_cached_invitations").put("account", account)))

        @Throws(JSONException::class)
        fun prepareInvitationResponse(
            key: JSONObject,
            part: JSONObject,
            event: Int,
            requestId: String,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "prepare_invitation_response")
                    .put("key", key)
                    .put("part", part)
                    .put("event", event)
                    .put("request", requestId),
            ),
        )

        @Throws(JSONException::class)
        fun approveInvitationResponse(review: Long, choice: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "approve_invitation_response")
                        .put("review", review)
                        .put("choice", choice),
                ),
            )

        @Throws(JSONException::class)
        fun closeInvitationResponse(review: Long) {
            request(JSONObject().put("operation", "close_invitation_response").put("review", review))
        }

        fun nextCalendarReminder(): Long? {
            val result = request(JSONObject().put("operation", "next_calendar_reminder"))
            // The literal reply "null" means nothing is scheduled. Any other text must parse as a
            // Long, or toLong throws NumberFormatException even though no @Throws is declared.
            return if (result == "null") null else result.toLong()
        }

        /**
         * toBooleanStrict accepts only "true" or "false" in that exact case. Any other reply
         * throws IllegalArgumentException instead of reading as false, and the other Boolean
         * operations here behave the same way.
         */
        fun calendarReminderAlertCurrent(id: String): Boolean =
            request(
                JSONObject()
                    .put("operation", "calendar_reminder_alert_current")
                    .put("request", id),
            ).toBooleanStrict()

        fun calendarReminders(): org.json.JSONArray =
            org.json.JSONArray(request(JSONObject().put("operation", "calendar_reminders")))

        fun calendarReminderPreview(
            target: JSONObject,
            window: JSONObject,
            timezone: String,
        ): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "calendar_reminder_preview")
                        .put("target", target)
                        .put("window", window)
                        .put("timezone", timezone),
                ),
            )

        /**
         * lead is sent as lead_minutes, so it counts minutes, for example 15 for a quarter hour.
         * Both settings are nested under options.
         */
        fun scheduleCalendarReminder(
            id: String,
            target: JSONObject,
            window: JSONObject,
            timezone: String,
            lead: Int,
            showTitle: Boolean,
        ): org.json.JSONArray =
            org.json.JSONArray(
                request(
                    JSONObject()
                        .put("operation", "schedule_calendar_reminder")
                        .put("request", id)
                        .put("target", target)
                        .put("window", window)
                        .put("timezone", timezone)
                        .put(
                            "options",
                            JSONObject()
                                .put("lead_minutes", lead)
                                .put("show_title", showTitle),
                        ),
                ),
            )

        fun dismissCalendarReminder(id: String): org.json.JSONArray =
            org.json.JSONArray(
                request(JSONObject().put("operation", "dismiss_calendar_reminder").put("request", id)),
            )

        @Throws(JSONException::class)
        fun dueCalendarReminder(): JSONObject? {
            val result = request(JSONObject().put("operation", "due_calendar_reminder"))
            // A reply of exactly "null" means no reminder is due. Anything else must be a JSON
            // object. The string check comes first because JSONObject("null") would throw.
            return if (result == "null") null else JSONObject(result)
        }

        @Throws(JSONException::class)
        fun calendarReminderReady(receipt: Long): Boolean =
            request(JSONObject().put("operation", "calendar_reminder_ready").put("receipt", receipt))
                .toBooleanStrict()

        @Throws(JSONException::class)
        fun finishCalendarReminder(receipt: Long, success: Boolean): Boolean =
            request(
                JSONObject()
                    .put("operation", "finish_calendar_reminder")
                    .put("receipt", receipt)
                    .put("success", success),
            ).toBooleanStrict()

        /**
         * Returns the raw reply string without parsing it, unlike most operations here.
         */
        @Throws(JSONException::class)
        internal fun requestLocalCaldavReview(
            receipt: Long,
            calendar: JSONObject,
            id: String,
            revision: String,
        ): String = request(
            JSONObject()
                .put("operation", "review_local_caldav_form")
                .put("receipt", receipt)
                .put("calendar", calendar)
                .put("id", id)
                .put("revision", revision),
        )

        /**
         * The credential key is flattened into account_id, endpoint, username and generation. A
         * null expected is sent as JSON null rather than dropped.
         */
        @Throws(JSONException::class)
        internal fun saveLocalCaldavForm(
            connection: CalendarCredentialKey,
            calendar: JSONObject,
            collection: String,
            id: String,
            expected: String?,
            fields: JSONObject,
            zone: String,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "save_local_caldav_form")
                    .put(
                        "connection",
                        JSONObject()
                            .put("account_id", connection.account)
                            .put("endpoint", connection.endpoint)
                            .put("username", connection.username)
                            .put("generation", connection.generation),
                    )
                    .put("calendar", calendar)
                    .put("collection", collection)
                    .put("id", id)
                    .put(
                        "expected",
                        expected ?: JSONObject.NULL,
                    )
                    .put("fields", fields)
                    .put("device_zone", zone),
            ),
        )

        /**
         * The reply is the numeric handle of a separate Session. That Session is AutoCloseable, so
         * the caller must close it.
         */
        fun calendarSetupSession(): Session =
            Session(request(JSONObject().put("operation", "caldav_setup_session")).toLong())

        /**
         * Returns the raw reply string, so the caller decides how to decode it.
         */
        @Throws(JSONException::class)
        fun calendarSetup(command: JSONObject) =
            request(JSONObject().put("operation", "caldav_setup").put("command", command))

        /**
         * The method name differs from the operation string calendar_bounds_backfill that it
         * sends.
         */
        @Throws(JSONException::class)
        fun advanceCalendarBounds(calendar: JSONObject): JSONObject =
            JSONObject(
                request(JSONObject().put("operation", "calendar_bounds_backfill").put("calendar", calendar)),
            )

        /**
         * Null floating and after are sent as JSONObject.NULL so the keys stay present. Passing a
         * plain null to org.json's put would remove the key instead.
         */
        fun calendarSourceView(
            calendar: JSONObject,
            window: JSONObject,
            floating: String?,
            after: Long? = null,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "calendar_source_view")
                    .put("calendar", calendar)
                    .put("window", window)
                    .put("floating", floating ?: JSONObject.NULL)
                    .put("after", after ?: JSONObject.NULL),
            ),
        )

        @Throws(JSONException::class)
        fun googleCalendarOwnedWriteStatus(selector: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "google_calendar_owned_write_status")
                        .put("selector", selector),
                ),
            )

        @Throws(JSONException::class)
        fun beginGoogleCalendarOwnedWrite(selector: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "begin_google_calendar_owned_write")
                        .put("selector", selector),
                ),
            )

        @Throws(JSONException::class)
        fun beginGoogleCalendar(account: String, email: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "begin_google_calendar")
                        .put("account", account)
                        .put("email", email),
                ),
            )

        @Throws(JSONException::class)
        fun googleCalendarCatalog(selector: JSONObject): JSONObject =
            JSONObject(
                request(JSONObject().put("operation", "google_calendar_catalog").put("selector", selector)),
            )

        @Throws(JSONException::class)
        fun googleCalendarAccounts(): JSONObject =
            JSONObject(request(JSONObject().put("operation", "google_calendar_accounts")))

        @Throws(JSONException::class)
        fun googleCalendarView(
            selector: JSONObject,
            calendar: JSONObject,
            window: JSONObject,
            after: JSONObject? = null,
        ): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "google_calendar_view")
                        .put("selector", selector)
                        .put("calendar", calendar)
                        .put("window", window)
                        .put("after", after ?: JSONObject.NULL),
                ),
            )

        fun removeGoogleCalendar(selector: JSONObject): Boolean =
            request(JSONObject().put("operation", "remove_google_calendar").put("selector", selector))
                .toBooleanStrict()

        fun discardGoogleCalendarSetup(selector: JSONObject): Boolean =
            request(
                JSONObject()
                    .put("operation", "discard_google_calendar_setup")
                    .put("selector", selector),
            ).toBooleanStrict()

        @Throws(JSONException::class)
        fun calendarCatalog(provider: String, account: String): org.json.JSONArray =
            org.json.JSONArray(
                request(
                    JSONObject().put("operation", "calendar_catalog").put("provider", provider).put("account", account),
                ),
            )

        /**
         * Always asks for 50 items per call, and callers cannot change this.
         */
        @Throws(JSONException::class)
        fun calendarWindow(calendar: JSONObject, window: JSONObject, after: JSONObject? = null): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "calendar_window")
                        .put("calendar", calendar)
                        .put("window", window)
                        .put("after", after ?: JSONObject.NULL)
                        .put("limit", 50),
                ),
            )

        @Throws(JSONException::class)
        fun prioritySenderRules(account: String, after: String? = null): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "priority_sender_rules")
                        .put("account", account)
                        .put("after", after ?: JSONObject.NULL),
                ),
            )

        @Throws(JSONException::class)
        fun removePrioritySenderRule(rule: JSONObject): Boolean =
            request(JSONObject().put("operation", "remove_priority_sender_rule").put("rule", rule))
                .toBooleanStrict()

        @Throws(JSONException::class)
        fun priorityContext(key: JSONObject): JSONObject =
            JSONObject(request(JSONObject().put("operation", "priority_context").put("key", key)))

        /**
         * revision is sent as source_revision. All four fields are nested inside a single choice
         * object.
         */
        @Throws(JSONException::class)
        fun setPriorityChoice(key: JSONObject, revision: String, scope: String, category: String?): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "set_priority_choice")
                        .put(
                            "choice",
                            JSONObject()
                                .put("key", key)
                                .put("source_revision", revision)
                                .put("scope", scope)
                                .put("category", category ?: JSONObject.NULL),
                        ),
                ),
            )

        /**
         * Always asks for 50 items per call. read and category default to "all", while cursor and
         * account default to JSON null.
         */
        fun inbox(
            cursor: JSONObject? = null,
            read: String = "all",
            category: String = "all",
            account: String? = null,
        ): JSONObject = JSONObject(request(
            JSONObject()
                .put("operation", "inbox")
                .put("cursor", cursor ?: JSONObject.NULL)
                .put("limit", 50)
                .put("read", read)
                .put("category", category)
                .put("account", account ?: JSONObject.NULL),
        ))

        @Throws(JSONException::class)
        fun refreshCachedSelection(
            keys: org.json.JSONArray,
            query: String,
            read: String,
            category: String,
            account: String?,
        ): JSONObject = JSONObject(request(
            JSONObject()
                .put("operation", "cached_selection")
                .put("keys", keys)
                .put("query", query)
                .put("read", read)
                .put("category", category)
                .put("account", account ?: JSONObject.NULL),
        ))

        /**
         * Unlike inbox, no limit is sent with a search.
         */
        fun search(
            query: String,
            read: String = "all",
            category: String = "all",
            account: String? = null,
            cursor: JSONObject? = null,
        ): JSONObject = JSONObject(request(
            JSONObject()
                .put("operation", "search")
                .put("query", query)
                .put("cursor", cursor ?: JSONObject.NULL)
                .put("read", read)
                .put("category", category)
                .put("account", account ?: JSONObject.NULL),
        ))

        @Throws(JSONException::class)
        fun inboxSyncStatus(): org.json.JSONArray =
            org.json.JSONArray(request(JSONObject().put("operation", "inbox_sync_status")))

    }
}
