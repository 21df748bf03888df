/*
 * Keeps the reader's auto-read delay, 0 to 3 seconds, in private shared preferences.
 */
package app.garrania.android

import android.content.Context
import android.content.SharedPreferences

class ReaderAutoReadPrefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("reader-auto-read", Context.MODE_PRIVATE)

    /**
     * A stored value outside 0..3, such as 7, reads as the default 2.
     */
    val delay: Int
        get() = prefs.getInt("seconds", 2).let { if (it in 0..3) it else 2 }

    fun save(value: Int): Boolean {
        require(value in 0..3)
        // commit writes synchronously and reports whether it succeeded.
        return prefs.edit().putInt("seconds", value).commit()
    }

    companion object {
        val labels = arrayOf(
            "Never automatically",
            "After 1 second",
            "After 2 seconds",
            "After 3 seconds"
        )
    }
}
