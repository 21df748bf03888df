/*
 * Runs calendar connection setup, reconnection, removal and cleanup by sending JSON action
 * messages through a setup session opened from a parent session, while a credential vault holds
 * the passwords. Credential keys travel as JSON objects through encode and decode, and most
 * replies are strict "true"/"false" strings checked with check. Steps that need a password run
 * inside vault.withPassword. Cleanup follows a fixed order: the session must allow it, then the
 * vault entry is removed, then the session is told to finish. The companion's recover opens an
 * instance, clears pending and retired work and counts the results.
 */
package app.garrania.android

import org.json.JSONArray
import org.json.JSONObject

class CalendarSetup(
    parent: NativeMailCore.Session,
    private val vault: CalendarCredentialVault,
) : AutoCloseable {
    /**
     * The setup session is opened once per instance and released only by close, so callers must
     * close the instance, as recover does with use.
     */
    private val session = parent.calendarSetupSession()

    /**
     * Adds the encoded key only when one is given and returns the raw reply, which callers read
     * either as JSON or as a strict boolean.
     */
    private fun request(action: String, connection: CalendarCredentialKey? = null): String {
        val payload = JSONObject().put("action", action)
        connection?.let { payload.put("connection", encode(it)) }
        return session.calendarSetup(payload)
    }

    fun begin(
        account: String,
        endpoint: String,
        username: String,
        label: String,
    ): CalendarCredentialKey {
        val payload = JSONObject()
            .put("action", "begin")
            .put("account", account)
            .put("endpoint", endpoint)
            .put("username", username)
            .put("label", label)
        // The reply must hold account_id, generation, endpoint and username, or decode throws
        // JSONException.
        return decode(JSONObject(session.calendarSetup(payload)))
    }

    fun activate(connection: CalendarCredentialKey, password: ByteArray) {
        // The password is saved before activation runs, so it stays in the vault even when
        // activation fails. toBooleanStrict throws for anything but exactly "true" or "false", and
        // a "false" reply makes check throw IllegalStateException.
        vault.save(connection, password)
        vault.withPassword(connection) {
            request("activate", connection).toBooleanStrict().also { activated -> check(activated) }
        }
    }

    fun activateDiscovered(connection: CalendarCredentialKey, selected: Set<String>) {
        vault.withPassword(connection) {
            check(
                session.calendarSetup(
                    JSONObject()
                        .put("action", "activate_discovered")
                        .put("connection", encode(connection))
                        .put("selected", JSONArray(selected.sorted())),
                ).toBooleanStrict(),
            )
        }
    }

    fun beginDiscovery(): NativeMailCore.Verification = session.beginVerification()

    fun reviewLocalCreate(
        receipt: Long,
        calendar: JSONObject,
        id: String,
        revision: String,
    ): JSONObject = JSONObject(session.requestLocalCaldavReview(receipt, calendar, id, revision))

    fun approveLocalCreate(
        receipt: Long,
        review: Long,
        calendar: JSONObject,
        id: String,
        revision: String,
    ): JSONObject = JSONObject(session.request(JSONObject()
        .put("operation", "approve_local_caldav_create")
        .put("receipt", receipt)
        .put("review", review)
        .put("calendar", calendar)
        .put("id", id)
        .put("revision", revision)))

    fun stageApprovedLocalCreate(
        receipt: Long,
        calendar: JSONObject,
        id: String,
        revision: String,
    ): JSONObject = JSONObject(session.request(JSONObject()
        .put("operation", "continue_held_caldav_create")
        .put("receipt", receipt)
        .put("calendar", calendar)
        .put("id", id)
        .put("revision", revision)))

    fun heldLocalCreate(calendar: JSONObject, id: String): JSONObject =
        JSONObject(session.request(JSONObject()
            .put("operation", "held_local_caldav_create")
            .put("calendar", calendar)
            .put("id", id)))

    /**
     * Only stores the password and sends nothing to the session; activate saves and then
     * activates.
     */
    fun savePendingCredential(connection: CalendarCredentialKey, password: ByteArray) {
        vault.save(connection, password)
    }

    /**
     * Decodes each pending record into a key; an empty array gives an empty list.
     */
    fun pending(): List<CalendarCredentialKey> =
        JSONArray(request("pending")).let { records ->
            List(records.length()) { decode(records.getJSONObject(it)) }
        }

    fun beginReconnect(connection: CalendarCredentialKey): CalendarCredentialKey =
        decode(JSONObject(request("begin_reconnect", connection)))

    fun activateReconnect(expected: CalendarCredentialKey, prepared: CalendarCredentialKey) {
        // Runs under the prepared key's password, while the expected key is only sent in the
        // payload.
        vault.withPassword(prepared) {
            check(
                session.calendarSetup(
                    JSONObject()
                        .put("action", "activate_reconnect")
                        .put("expected", encode(expected))
                        .put("prepared", encode(prepared)),
                ).toBooleanStrict(),
            )
        }
    }

    /**
     * Unlike removeConnection, a "false" reply is returned here rather than thrown.
     */
    fun removalReady(connection: CalendarCredentialKey): Boolean =
        request("removal_ready", connection).toBooleanStrict()

    fun removeConnection(connection: CalendarCredentialKey) {
        check(request("remove", connection).toBooleanStrict())
    }

    /**
     * Each retired job is allowed, removed from the vault by account id and generation, then
     * finished. An exception at any of these steps counts the job as remaining and moves on, even
     * when its vault entry is already gone. A failure while listing the jobs is not caught here.
     */
    fun cleanupRetired(): CalendarSetupRecovery {
        val jobs = JSONArray(request("retired"))
        var removed = 0
        var remaining = 0
        // Example: with three jobs, where the second job's finish reply is "false", the result is
        // removed = 2, remaining = 1.
        for (index in 0 until jobs.length()) {
            val job = jobs.getJSONObject(index)
            try {
                check(
                    session.calendarSetup(
                        JSONObject().put("action", "retired_allowed").put("job", job),
                    ).toBooleanStrict(),
                )
                vault.removeRetired(
                    job.getString("account_id"),
                    job.getLong("generation"),
                )
                check(
                    session.calendarSetup(
                        JSONObject().put("action", "finish_retired").put("job", job),
                    ).toBooleanStrict(),
                )
                removed += 1
            } catch (_: Exception) {
                remaining += 1
            }
        }
        return CalendarSetupRecovery(removed, remaining)
    }

    fun connections(): JSONArray = JSONArray(request("connections"))

    fun cleanup(connection: CalendarCredentialKey) {
        // The vault entry is deleted only after the session allows it, and the finish step is
        // reported only after the deletion. A "false" at either check throws and skips the steps
        // after it.
        check(request("cleanup_allowed", connection).toBooleanStrict())
        vault.remove(connection)
        check(request("finish_cleanup", connection).toBooleanStrict())
    }

    override fun close() {
        session.close()
    }

    companion object {
        /**
         * Failures on single connections only add to remaining. An error opening the session or
         * listing the work returns unavailable = true and discards the counts.
         */
        fun recover(
            parent: NativeMailCore.Session,
            vault: CalendarCredentialVault,
        ): CalendarSetupRecovery {
            return try {
                // use closes the setup session even when listing or cleanup throws.
                CalendarSetup(parent, vault).use { setup ->
                    var removed = 0
                    var remaining = 0
                    // Example: two pending cleanups succeed and one throws, and retired cleanup
                    // gives (1, 1), so the result is removed = 3, remaining = 2.
                    setup.pending().forEach { connection ->
                        try {
                            setup.cleanup(connection)
                            removed += 1
                        } catch (_: Exception) {
                            remaining += 1
                        }
                    }
                    val retired = setup.cleanupRetired()
                    CalendarSetupRecovery(
                        removed + retired.removed,
                        remaining + retired.remaining,
                    )
                }
            } catch (_: Exception) {
                CalendarSetupRecovery(unavailable = true)
            }
        }

        /**
         * The key's account goes out under "account_id", and decode reads the same four names
         * back, so the two must change together.
         */
        private fun encode(key: CalendarCredentialKey) = JSONObject()
            .put("account_id", key.account)
            .put("generation", key.generation)
            .put("endpoint", key.endpoint)
            .put("username", key.username)

        private fun decode(value: JSONObject) = CalendarCredentialKey(
            account = value.getString("account_id"),
            generation = value.getLong("generation"),
            endpoint = value.getString("endpoint"),
            username = value.getString("username"),
        )
    }
}
