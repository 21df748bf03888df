/*
 * Holds one Android release description and converts it to and from JSON. parse reads a format-1
 * object, checks every field and throws on any value outside the accepted shapes. json writes the
 * fields back under their JSON names.
 */
package app.garrania.android

import java.net.URI
import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

data class AndroidRelease(val code: Long, val name: String, val url: String, val bytes: Long, val sha256: String) {
    fun json() = JSONObject().put("versionCode", code).put("versionName", name).put("url", url)
        .put("bytes", bytes).put("sha256", sha256)

    companion object {
        @Throws(URISyntaxException::class, JSONException::class)
        fun parse(json: JSONObject): AndroidRelease {
            require(json.getInt("format") == 1)
            val code = json.getLong("versionCode")
            val name = json.getString("versionName")
            val url = json.getString("url")
            val uri = URI(url)
            // Names like 1.2.3 or 1.2.3-dev pass, while 1.2 or 1.2.3-beta fail, and the version
            // code must be positive.
            require(code > 0L && name.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-dev)?")))
            // Only https on the default port to garrania.app, with no user info, query or
            // fragment, and an android apk under /releases/.
            require(uri.scheme == "https" && uri.host == "garrania.app" && uri.port == -1 &&
                uri.userInfo == null && uri.fragment == null && uri.query == null &&
                uri.path.matches(Regex("/releases/strips-flow-[a-zA-Z0-9.-]+-android\\.apk")))
            val bytes = json.getLong("bytes")
            val digest = json.getString("sha256")
            // Sizes run from 1 byte to 120,000,000 bytes, and the digest must be 64 lowercase hex
            // characters, so uppercase hex is rejected.
            require(bytes in 1L..120_000_000L && digest.matches(Regex("[a-f0-9]{64}")))
            return AndroidRelease(code, name, url, bytes, digest)
        }
    }
}
