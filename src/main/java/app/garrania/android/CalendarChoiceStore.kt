/*
 * Persists one chosen calendar as a 64-character lowercase hex SHA-256 key in an atomic file.
 * remember derives the key and replaces the file, returning false on any failure; selected returns
 * null unless the file holds exactly such a key.
 */
package app.garrania.android

import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

class CalendarChoiceStore(directory: File) {
  private val file = AtomicFile(File(directory, "calendar-selection"))
  fun selected(): String? = runCatching {
    val bytes = file.openRead().use { input ->
      val data = ByteArray(65)
      var used = 0
      while (used < data.size) {
        val read = input.read(data, used, data.size - used)
        if (read < 0) break
        used += read
      }
      if (used != 64) return@runCatching null
      String(data, 0, used, Charsets.US_ASCII)
    }
    bytes.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
  }.getOrNull()
  fun remember(provider: String, account: String, reference: String): Boolean = runCatching {
    val selected = key(provider, account, reference)
    val output = file.startWrite()
    try {
      output.write(selected.toByteArray(Charsets.US_ASCII))
      file.finishWrite(output)
    } catch (failure: Exception) {
      file.failWrite(output)
      throw failure
    }
    true
  }.getOrDefault(false)
  companion object {
    fun key(provider: String, account: String, reference: String): String {
      val parsed = JSONObject(reference)
      val pairs = JSONArray()
      // Top-level reference fields are sorted by name, so {"b":1,"a":2} and {"a":2,"b":1} give the
      // same key; a reference that is not a JSON object throws.
      parsed.keys().asSequence().sorted().forEach { pairs.put(JSONArray().put(it).put(parsed.get(it))) }
      return JSONArray()
        .put(provider)
        .put(account)
        .put(pairs).toString()
        .toByteArray(Charsets.UTF_8)
        .let { MessageDigest.getInstance("SHA-256").digest(it) }
        .joinToString("") { "%02x".format(it) }
    }
  }
}
