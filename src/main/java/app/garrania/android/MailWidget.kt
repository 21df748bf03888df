package app.garrania.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Links that open the app on one destination, as the widget and reminder notifications use them. */
object MailWidget {
    const val OPEN = "app.garrania.android.OPEN_DESTINATION"
    const val DESTINATION = "destination"

    /** destination is a WorkspaceDestination name in any case, e.g. "calendar". */
    fun pending(context: Context, requestCode: Int, destination: String): PendingIntent = PendingIntent.getActivity(
        context,
        requestCode,
        Intent(context, MainActivity::class.java)
            .setAction(OPEN)
            .putExtra(DESTINATION, destination)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
