/*
 * Decodes a JSON-serialized export of one account's signatures and template group from raw bytes,
 * rejecting oversize input.
 */
package app.garrania.transfer

import java.nio.ByteBuffer
import kotlin.text.Charsets
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class TemplateExportSource(val account: String, val signatures: List<Signature>, val group: PortableTemplateGroup) {
  companion object {
    private val json = Json { ignoreUnknownKeys = false }
    fun decode(bytes: ByteArray): TemplateExportSource {
      // 8 MiB limit
      check(bytes.size <= 8388608)
      // A fresh decoder reports malformed UTF-8 by throwing instead of substituting replacement
      // characters.
      val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
      return json.decodeFromString(text)
    }
  }
}
