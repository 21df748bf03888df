// Stands for the native core's account upkeep operations (NATIVE.md §2.1): the folders an account
// files into (the Sent folder and the archive, trash and junk folders, chosen among the folders its
// last folder discovery found), the Gmail cache status, and removing an account with all it keeps
// in the store. Folder settings carry a revision; a change names the revision it was based on and
// is refused with ANDROID-CORE-CONFLICT when the settings moved on.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject

object AccountSetupOperations {
    val table: Map<String, Operation> = mapOf(
        "folder_settings" to ::folderSettings,
        "set_sent_folder" to ::setSentFolder,
        "set_action_folder" to ::setActionFolder,
        "gmail_cache_status" to ::gmailCacheStatus,
        "removal_check" to ::removalCheck,
        "remove_after_credentials" to ::removeAfterCredentials,
    )

    private val roles = listOf("sent", "archive", "trash", "junk")

    /** Keeps the folders a discovery found; until one is chosen, the Sent folder is the one named so. */
    fun discovered(store: CoreStore, id: String, names: List<String>) = synchronized(store) {
        val account = store.state.accounts.firstOrNull { it.id == id } ?: return@synchronized
        account.folders = names
        if ("sent" !in account.roles) names.firstOrNull { it.equals("sent", true) }?.let { account.roles["sent"] = it }
        store.save()
    }

    private fun revision(account: StoredAccount): String =
        sha256(account.folders.joinToString("\n") + "\n" + roles.joinToString("\n") { account.roles[it].orEmpty() }).take(32)

    private fun folderSettings(store: CoreStore, command: JSONObject): String = settings(store.account(command.text("account")))

    private fun settings(account: StoredAccount): String {
        val sent = account.roles["sent"]
        val status = when {
            sent == null -> "none"
            sent in account.folders -> "verified"
            else -> "missing"
        }
        val folders = account.folders.map { name ->
            JSONObject().put("name", name).put("selectable", true)
                .put("role", roles.firstOrNull { account.roles[it] == name } ?: JSONObject.NULL)
        }
        return JSONObject().put("account", account.id).put("revision", revision(account)).put("folders", JSONArray(folders))
            .put("status", status).put("verified", status == "verified").apply {
                roles.forEach { put(it, account.roles[it] ?: JSONObject.NULL) }
            }.toString()
    }

    private fun setSentFolder(store: CoreStore, command: JSONObject): String = setRole(store, command, "sent")

    private fun setActionFolder(store: CoreStore, command: JSONObject): String =
        setRole(store, command, command.text("role").takeIf { it != "sent" && it in roles } ?: refuse(INPUT))

    /** Sets one role's folder (null: none) when [command]'s expected revision is the current one. */
    private fun setRole(store: CoreStore, command: JSONObject, role: String): String {
        val account = store.account(command.text("account"))
        if (command.text("expected") != revision(account)) refuse(CONFLICT)
        val folder = command.textOrNull("folder")
        if (folder == null) {
            account.roles.remove(role)
        } else {
            if (folder !in account.folders) refuse(INPUT)
            account.roles[role] = folder
        }
        store.save()
        return settings(account)
    }

    /** Each Gmail account's cache: a first snapshot until its first sync, then the checkpoint of its last sync. */
    private fun gmailCacheStatus(store: CoreStore, command: JSONObject): String =
        JSONArray(store.state.accounts.filter { it.provider == "gmail" }.map { account ->
            val synced = account.state == "synced"
            JSONObject().put("account", account.id).put("email", account.email)
                .put("history_incomplete", false)
                .put("snapshot_phase", if (synced) JSONObject.NULL else "first snapshot")
                .put("applied_checkpoint", if (synced) account.checkedAt else JSONObject.NULL)
                .put("pending_metadata", 0)
                .put("journal_pages", 0)
        }).toString()

    /** Refuses an account the store does not know; anything queued for it goes with the removal. */
    private fun removalCheck(store: CoreStore, command: JSONObject): String {
        store.account(command.text("account"))
        return "true"
    }

    /** Forgets the account and everything the store keeps for it. */
    private fun removeAfterCredentials(store: CoreStore, command: JSONObject): String {
        val id = command.text("account")
        val state = store.state
        state.accounts.removeAll { it.id == id }
        state.messages.removeAll { it.account == id }
        state.arrivals.removeAll { it.account == id }
        state.drafts.removeAll { it.account == id }
        state.shelved.removeAll { it.account == id }
        state.outbox.removeAll { it.account == id }
        store.save()
        return "true"
    }
}
