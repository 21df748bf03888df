package app.garrania.android

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View

/** The colour identity of each mailbox: a stripe on its message rows, chosen from a small palette. */
object MailboxColours {
    val palette = listOf(
        0xFF2E7D32.toInt(), 0xFF1565C0.toInt(), 0xFFC62828.toInt(), 0xFF6A1B9A.toInt(),
        0xFFEF6C00.toInt(), 0xFF00838F.toInt(), 0xFF5D4037.toInt(), 0xFF455A64.toInt(),
    )

    /** An account without a chosen colour gets one from its id, so it stays the same across starts. */
    fun colour(context: Context, account: String): Int =
        context.getSharedPreferences("mailbox-colours-v1", Context.MODE_PRIVATE)
            .getInt(account, palette[Math.floorMod(account.hashCode(), palette.size)])

    fun choose(context: Context, account: String, colour: Int) {
        context.getSharedPreferences("mailbox-colours-v1", Context.MODE_PRIVATE)
            .edit().putInt(account, colour).apply()
    }

    fun stripe(context: Context, account: String): View = View(context).apply {
        setTag(R.id.mailbox_colour_identity, account)
        background = GradientDrawable().apply {
            setColor(colour(context, account))
            cornerRadius = DesktopAppearance.dp(context, 2).toFloat()
        }
    }

    fun dot(context: Context, colour: Int): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(colour)
        val size = DesktopAppearance.dp(context, 16)
        setSize(size, size)
        setBounds(0, 0, size, size)
    }
}
