package app.garrania.android

import android.app.Activity
import android.widget.Toast

/** Shows a long toast from any thread; it is posted to the activity's main thread. */
object ToastMessage {
    fun show(activity: Activity, text: String) {
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }
    }
}
