/*
 * Pairs a content id with image text, serialized under snake_case field names.
 */
package app.garrania.transfer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class InlineImage(
    @SerialName("content_id") val contentId: String,
    @SerialName("png_base64") val pngBase64: String,
)
