/*
 * Shows each string in a plain one-line row, with the flow text colour and a 12dp gap before an
 * optional leading coloured dot.
 */
package app.garrania.android

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class MailboxColourAdapter(
    private val activity: MainActivity,
    items: List<String>,
) : ArrayAdapter<String>(
    activity,
    android.R.layout.simple_list_item_1,
    items,
) {
    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View {
        // Recycled rows come back through super, so the colour and start drawable are set again on
        // every call.
        val view = super.getView(position, convertView, parent)
        (view as? TextView)?.apply {
            setTextColor(activity.getColor(R.color.flow_text))
            setCompoundDrawablesRelative(
                position.takeIf { it < MailboxColours.palette.size }
                    ?.let { MailboxColours.dot(activity, MailboxColours.palette[it]) },
                null,
                null,
                null,
            )
            compoundDrawablePadding = activity.dp(12)
        }
        return view
    }
}
