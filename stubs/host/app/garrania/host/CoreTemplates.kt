// Stands for the native core's message templates (NATIVE.md §2.6, template_*): each account's
// templates kept in the local store under a 32-hex revision, the {{field}} placeholders of their
// subject and body, and their rendering with the values given.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object TemplateOperations {
    val table: Map<String, Operation> = mapOf(
        "template_list" to ::list,
        "template_get" to ::get,
        "template_fields" to ::fields,
        "template_save" to ::save,
        "template_remove" to ::remove,
        "template_render" to ::render,
    )

    private val placeholder = Regex("\\{\\{\\s*([A-Za-z0-9_ -]{1,64}?)\\s*\\}\\}")

    private fun template(store: CoreStore, command: JSONObject): StoredTemplate {
        val account = store.account(command.text("account")).id
        val id = command.text("id")
        val stored = store.state.templates.firstOrNull { it.account == account && it.id == id } ?: refuse(INPUT)
        if (stored.revision != command.text("revision")) refuse(CONFLICT)
        return stored
    }

    private fun row(stored: StoredTemplate) = JSONObject(stored.template).put("id", stored.id).put("revision", stored.revision)

    private fun list(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        return JSONArray(store.state.templates.filter { it.account == account }.sortedBy { JSONObject(it.template).optString("name").lowercase() }
            .map { stored -> JSONObject(stored.template).let { JSONObject().put("id", stored.id).put("name", it.optString("name")).put("scope", it.opt("scope") ?: JSONObject.NULL).put("revision", stored.revision) } })
            .toString()
    }

    private fun get(store: CoreStore, command: JSONObject): String = row(template(store, command)).toString()

    private fun names(template: JSONObject): List<String> =
        listOf("subject", "body", "html").flatMap { field -> placeholder.findAll(template.optString(field)).map { it.groupValues[1].trim() }.toList() }.distinct()

    private fun fields(store: CoreStore, command: JSONObject): String = JSONArray(names(JSONObject(template(store, command).template))).toString()

    /** Creates a template (no id) or replaces one at its expected revision: {id, revision}. */
    private fun save(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        val template = command.getJSONObject("template")
        val name = template.text("name").trim()
        if (name.isEmpty() || name.length > 200 || template.text("subject").length > 998 || template.text("body").length > 256 * 1024) refuse(INPUT)
        val id = if (template.isNull("id") || !template.has("id")) null else template.text("id")
        val existing = id?.let { store.state.templates.firstOrNull { it.account == account && it.id == id } ?: refuse(INPUT) }
        if (existing?.revision != command.textOrNull("expected")) refuse(CONFLICT)
        if (store.state.templates.any { it.account == account && it !== existing && JSONObject(it.template).optString("name").equals(name, true) }) refuse(CONFLICT)
        val saved = StoredTemplate(account, id ?: UUID.randomUUID().toString(), CoreStore.revision(), JSONObject()
            .put("name", name).put("subject", template.text("subject")).put("body", template.text("body"))
            .put("html", template.opt("html") ?: JSONObject.NULL).put("scope", template.opt("scope") ?: JSONObject.NULL).toString())
        store.state.templates.remove(existing)
        store.state.templates += saved
        store.save()
        return JSONObject().put("id", saved.id).put("revision", saved.revision).toString()
    }

    private fun remove(store: CoreStore, command: JSONObject): String {
        store.state.templates.remove(template(store, command))
        store.save()
        return "true"
    }

    /** The template with each {{field}} replaced by its value; a field without a value is refused. */
    private fun render(store: CoreStore, command: JSONObject): String {
        val template = JSONObject(template(store, command).template)
        val values = command.getJSONObject("values")
        fun filled(text: String, html: Boolean = false) = placeholder.replace(text) { match ->
            val value = values.optString(match.groupValues[1].trim(), null) ?: refuse(INPUT)
            if (html) value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") else value
        }
        return JSONObject().put("subject", filled(template.optString("subject"))).put("body", filled(template.optString("body")))
            .put("html", if (template.isNull("html")) JSONObject.NULL else filled(template.getString("html"), html = true))
            .put("images", JSONObject()).toString()
    }
}
