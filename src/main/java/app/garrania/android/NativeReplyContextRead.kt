package app.garrania.android

import android.content.Context
import app.garrania.transfer.LocalAccount
import org.json.JSONObject

/**
 * Reads a Gmail reply's original message back into the store through one verification of the
 * open session, so that the saved reply can be prepared again.
 */
class NativeReplyContextRead(
    private val context: Context,
    session: NativeMailCore.Session,
) : NotificationReplyContextRead {
    private val verification = session.beginVerification()

    override fun read(entry: LocalAccount, key: JSONObject, access: CharArray, scopes: List<String>): JSONObject =
        verification.gmailReplyContext(context, entry, key, access, scopes)

    override fun cancel() = verification.cancel()

    override fun close() = verification.close()
}
