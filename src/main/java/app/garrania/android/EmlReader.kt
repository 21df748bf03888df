/*
 * Displays one parsed email in a full-screen dialog and lets the user print it or open its
 * attachments. show() builds the views and renders the HTML body in a MailBodyView. If rendering
 * fails, it falls back in steps: first to an escaped copy of the text, then to a selectable
 * plain-text view. print() and openAttachment() check usable() before acting and again after each
 * wait. The body view is shared state: releaseBody() destroys it. Whether the dismiss listener or
 * the print adapter's onFinish does that depends on the printing flag.
 */
package app.garrania.android

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.text.TextUtils
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The dialogs come from dialogBuilder. The canUse callback lets the caller veto actions. closed
 * runs once the main dialog has been dismissed.
 */
class EmlReader(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val message: OpenEml,
    private val dialogBuilder: () -> AlertDialog.Builder,
    private val canUse: () -> Boolean,
    private val closed: () -> Unit
) {
    /**
     * Non-null only between show() and dismissal. usable() and the print adapter's onFinish read
     * it to tell whether the reader is still open.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set to null by releaseBody(), after which Print stays disabled and print() returns early.
     */
    private var body: MailBodyView? = null
    /**
     * True from a started print job until the adapter's onFinish, or until opening the print
     * dialog fails. It blocks a second job and keeps the dismiss listener from destroying the body
     * mid-print.
     */
    private var printing = false
    /**
     * At most one attachment is prepared at a time; showAttachments and openAttachment refuse
     * while this job is active.
     */
    private var opening: Job? = null
    private var filesDialog: AlertDialog? = null
    private var actionsDialog: AlertDialog? = null
    private val document: EmlDocument = message.document
    /**
     * Blank values are dropped, so an empty Cc never appears in the HTML fragment or in the plain
     * text.
     */
    private val headers = listOf(
        "From" to document.from,
        "To" to document.to,
        "Cc" to document.cc,
        "Date" to document.date
    ).filter { (_, value) -> value.isNotBlank() }
    /**
     * Used as the dialog title, the printed heading and the base of the print job name.
     */
    private val subject = document.subject.ifBlank { "(No subject)" }
    private val renderStatus = statusView()
    private val attachmentStatus = statusView()
    /**
     * Its enabled state and alpha are set only through updatePrintAction.
     */
    private val printAction = DesktopAppearance.button(
        activity,
        "Print",
        false,
        action = ::print
    )

    /**
     * Status views start hidden; the polite live region makes accessibility services announce each
     * new status text.
     */
    private fun statusView(): TextView = DesktopAppearance.text(activity, "", 14f).apply {
        this.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        visibility = View.GONE
    }

    /**
     * Print needs a body that has finished rendering and no job in progress; otherwise the button
     * is dimmed to 0.55 alpha.
     */
    private fun updatePrintAction() {
        val canPrint = body?.documentRendered == true && !printing
        printAction.isEnabled = canPrint
        printAction.alpha = if (canPrint) 1f else 0.55f
    }

    /**
     * Must run once before any other action, because it creates the body and sets dialog. The
     * render callbacks wired here drive the print button, the menu and the fallback chain.
     */
    fun show() {
        val body = MailBodyView(activity, sizeToBody = false)
        this.body = body
        val closeAction = DesktopAppearance.button(activity, "Close", true) { dismiss() }
        val filesAction = DesktopAppearance.button(activity, "Attachments (${document.attachments.size})", true) {
            showAttachments()
        }
        val bodyContainer = FrameLayout(activity).apply { addView(body, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        // The body's original accessibility and focus settings are captured so that
        // showText(false) restores them exactly.
        val bodyImportance = body.importantForAccessibility
        val bodyDescendantFocus = body.descendantFocusability
        val bodyFocusInTouch = body.isFocusableInTouchMode
        val bodyFocusable = body.isFocusable
        fun showText(enabled: Boolean, textView: Lazy<ScrollView>) {
            // While the text fallback is shown, the formatted body is hidden from accessibility and focus.
            body.importantForAccessibility = if (enabled) View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS else bodyImportance
            body.descendantFocusability = if (enabled) ViewGroup.FOCUS_BLOCK_DESCENDANTS else bodyDescendantFocus
            body.isFocusableInTouchMode = !enabled && bodyFocusInTouch
            body.isFocusable = !enabled && bodyFocusable
            textView.value.visibility = if (enabled) View.VISIBLE else View.GONE
        }
        // Checks isInitialized first, so asking for the current mode never creates the fallback
        // view.
        fun textIsVisible(textView: Lazy<ScrollView>): Boolean = textView.isInitialized() && textView.value.visibility == View.VISIBLE
        fun modeLabel(textView: Lazy<ScrollView>): String = if (textIsVisible(textView)) "Show formatting" else "Read as text"
        // Added after the body, so inside the FrameLayout it draws on top of the body rather than
        // replacing it.
        val fallbackView = lazy {
            val scroll = ScrollView(activity)
            // Selectable plain-text fallback, created at most once.
            scroll.setBackgroundColor(activity.getColor(R.color.flow_paper))
            val padding = DesktopAppearance.dp(activity, 16)
            val text = DesktopAppearance.text(activity, plainText(), 16f)
            text.setPadding(padding, padding, padding, padding)
            text.setTextIsSelectable(true)
            scroll.addView(text)
            bodyContainer.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            scroll
        }
        // Only HTML messages get a toggle; plain messages always show the text view.
        val modeAction = if (document.html != null) {
            DesktopAppearance.button(activity, modeLabel(fallbackView), true) {}.apply {
                setOnClickListener {
                    showText(!textIsVisible(fallbackView), fallbackView)
                    text = modeLabel(fallbackView)
                }
            }
        } else null
        // Below 400 dp the actions are folded into a single menu button.
        val stacked = activity.resources.configuration.screenHeightDp in 1..399
        val showMenu = document.html != null || document.attachments.isNotEmpty()
        // The entries are rebuilt on every tap: Print only while enabled, Attachments only when no
        // attachment is opening, and the mode toggle only while its button is visible.
        val openActions = {
        if (usable()) {
        val actions = buildList<Pair<String, () -> Unit>> {
            if (printAction.isEnabled) add("Print" to ::print)
            if (document.attachments.isNotEmpty() && opening?.isActive != true) add(filesAction.text.toString() to ::showAttachments)
            if (modeAction?.visibility == View.VISIBLE) add(modeLabel(fallbackView) to {
                // Checked again because a render failure can hide the toggle between the menu
                // opening and an item being picked.
                if (modeAction.visibility == View.VISIBLE) showText(!textIsVisible(fallbackView), fallbackView)
            })
        }
        actionsDialog = dialogBuilder().setTitle("Message actions").setItems(actions.map { it.first }.toTypedArray()) { _, which ->
            actions[which].second()
        }.setNegativeButton("Close", null).show()
        }
        }
        val menuAction = DesktopAppearance.button(activity, "Actions", showMenu, action = openActions)
        // In the stacked layout the menu takes Print's place in the row, so printing is reachable
        // only through the menu.
        val openingAction = if (stacked) menuAction else printAction
        val actionRow = LinearLayout(activity).apply {
            // When true, the buttons stack vertically at their natural size; otherwise each takes
            // half the row through a zero width and weight 1.
            val verticalButtons = !stacked && resources.configuration.fontScale >= 1.5f
            orientation = if (verticalButtons) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            if (verticalButtons) {
                addView(openingAction)
                addView(closeAction)
            } else {
                addView(openingAction, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = DesktopAppearance.dp(context, 8) })
                addView(closeAction, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // The content is kept at least one screen tall; for example, a 360 dp screen gives
            // dp(360) pixels.
            if (stacked) minimumHeight = DesktopAppearance.dp(context, resources.configuration.screenHeightDp)
            setPadding(DesktopAppearance.dp(activity, 16), 0, DesktopAppearance.dp(activity, 16), 0)
            addView(actionRow)
            if (document.attachments.isNotEmpty()) {
                if (!stacked) addView(filesAction)
                addView(attachmentStatus)
            }
            if (!stacked) modeAction?.let(::addView)
            addView(renderStatus)
            addView(bodyContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            // Text-only messages show the fallback text immediately.
            if (document.html == null) showText(true, fallbackView)
        }
        // Records whether the body already holds the escaped <pre> version, so a failure there
        // goes straight to plain text.
        var textOnly = document.html == null
        // A finished render clears the "Opening email…" status and enables Print and the menu.
        body.rendered = {
            updatePrintAction()
            menuAction.isEnabled = true
            showStatus(renderStatus, "")
        }
        // The first HTML failure with a live renderer retries with the escaped text. Any later
        // failure, or a gone renderer, switches to plain text and destroys the body, which also
        // disables Print.
        val fallback = {
            if (!textOnly && !body.rendererGone) {
                textOnly = true
                body.showBody(fragment(null), documentCss = PRINT_CSS)
            } else {
                modeAction?.visibility = View.GONE
                // After the switch, the menu holds only the attachments entry, so it stays enabled
                // only if there are attachments.
                menuAction.isEnabled = document.attachments.isNotEmpty()
                showText(true, fallbackView)
                releaseBody()
                showStatus(renderStatus, "Showing plain text. Printing is unavailable in this view.")
            }
        }
        body.renderFailed = fallback
        val eml = dialogBuilder()
            .setTitle(subject)
            .setView(content)
            .create()
        // Closes child dialogs and cancels any attachment job. Clearing dialog makes usable()
        // false for any work still in flight.
        eml.setOnDismissListener {
            actionsDialog?.dismiss()
            filesDialog?.dismiss()
            opening?.cancel()
            dialog = null
            // While printing, the print adapter's onFinish releases the body.
            if (!printing) releaseBody()
            closed()
        }
        eml.show()
        // Sized after show() so that the dialog fills the screen.
        eml.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog = eml
        showStatus(renderStatus, "Opening email…")
        body.showBody(fragment(document.html), document.html != null, PRINT_CSS)
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    private fun usable(): Boolean = dialog?.isShowing == true && canUse()

    private fun showStatus(view: TextView, text: String) {
        view.text = text
        view.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The subject and header values are HTML-escaped, while the header names are fixed literals. A
     * non-null html string is appended as given; otherwise the text body is escaped inside <pre>.
     * PRINT_CSS hides the h1 on screen and shows it when printing.
     */
    private fun fragment(html: String?): String = buildString {
        append("<h1 class=\"eml-print-subject\">")
        append(TextUtils.htmlEncode(subject))
        append("</h1><dl class=\"eml-addresses\">")
        for ((name, value) in headers) append("<dt>").append(name).append("</dt><dd>")
            .append(TextUtils.htmlEncode(value)).append("</dd>")
        append("</dl>")
        if (html != null) append(html) else append("<pre>").append(TextUtils.htmlEncode(document.body)).append("</pre>")
    }

    /**
     * For example: "From: a\nTo: b\n\n" followed by the body. The blank separator line is added
     * only when at least one header exists.
     */
    private fun plainText(): String = buildString {
        for ((name, value) in headers) append(name).append(": ").append(value).append('\n')
        if (headers.isNotEmpty()) append('\n')
        append(document.body)
    }

    /**
     * sortedBy is stable, so non-inline files come first and each group keeps its original order.
     * A label reads, for example, "Open report.pdf · 1.2 MB · Inline".
     */
    private fun showAttachments() {
        if (!usable() || opening?.isActive == true) return
        val attachments = document.attachments.sortedBy(EmlAttachment::inline)
        val labels = attachments.map { attachment ->
            "Open ${attachment.name} · ${Formatter.formatShortFileSize(activity, attachment.bytes)}${if (attachment.inline) " · Inline" else ""}"
        }
        filesDialog = dialogBuilder()
            .setTitle("Attachments")
            .setItems(labels.toTypedArray()) { _, which -> openAttachment(attachments[which]) }
            .setNegativeButton("Close", null)
            .show()
    }

    private fun openAttachment(attachment: EmlAttachment) {
        if (!usable() || opening?.isActive == true) return
        opening = scope.launch {
            // Discarded on exit unless it was handed to the chooser.
            var prepared: AttachmentOpening.Prepared? = null
            try {
                showStatus(attachmentStatus, "Opening attachment…")
                // The file is prepared on the IO dispatcher. The result goes through the captured
                // variable so that finally can discard it on every exit path.
                withContext(Dispatchers.IO) { prepared = EmlFiles.prepareAttachment(activity, message, attachment) }
                val ready = checkNotNull(prepared)
                // If the reader closed or was vetoed during preparation, this returns, and finally
                // discards the prepared file.
                if (!usable()) return@launch
                activity.startActivity(Intent.createChooser(ready.intent(), "Open attachment"))
                // The chooser now owns the prepared file, so clearing it keeps finally from
                // discarding it.
                prepared = null
                showStatus(attachmentStatus, "")
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: EmlFiles.SourceChanged) {
                // Errors are shown only while the reader is still usable, since the status view
                // may belong to a closed dialog.
                if (usable()) showStatus(attachmentStatus, "The email file changed. Reopen it before opening its attachments.")
            } catch (_: SecurityException) {
                if (usable()) showStatus(attachmentStatus, "Access to the file was denied. Select the email file again to renew access.")
            } catch (_: ActivityNotFoundException) {
                if (usable()) showStatus(attachmentStatus, "Install an app that can open this attachment type.")
            } catch (_: Exception) {
                if (usable()) showStatus(attachmentStatus, "Could not open this attachment. Try opening it again.")
            } finally {
                prepared?.let { AttachmentOpening.discard(activity, it) }
            }
        }
    }

    /**
     * Starts at most one job, and only for a rendered body while the reader is usable.
     */
    private fun print() {
        val rendered = body ?: return
        if (!usable() || printing || !rendered.documentRendered) return
        // Characters unsafe in file names and control characters become underscores, and the
        // result is cut to 120 characters; for example, "Q3: plan/budget" becomes "Q3_
        // plan_budget". A blank result falls back to "Email".
        val jobName = subject.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .take(120).ifBlank { "Email" }
        printing = true
        updatePrintAction()
        try {
            val adapter = rendered.createPrintDocumentAdapter(jobName)
            // Wraps the body's adapter and checks rendererGone before each call, so a dead
            // renderer makes layout or write fail with a message instead of reaching the body.
            val platformAdapter = object : PrintDocumentAdapter() {
                override fun onStart() { if (!rendered.rendererGone) adapter.onStart() }
                override fun onLayout(
                    old: PrintAttributes?,
                    attributes: PrintAttributes?,
                    signal: CancellationSignal,
                    callback: LayoutResultCallback,
                    extras: Bundle?
                ) {
                    if (rendered.rendererGone) callback.onLayoutFailed("The message preview closed.")
                    else adapter.onLayout(old, attributes, signal, callback, extras)
                }
                override fun onWrite(
                    pages: Array<out PageRange>,
                    destination: ParcelFileDescriptor,
                    signal: CancellationSignal,
                    callback: WriteResultCallback
                ) {
                    if (rendered.rendererGone) callback.onWriteFailed("The message preview closed.")
                    else adapter.onWrite(pages, destination, signal, callback)
                }
                override fun onFinish() {
                    // The printing state is reset even if the wrapped adapter fails.
                    try { if (!rendered.rendererGone) adapter.onFinish() } finally {
                        printing = false
                        // If the reader was dismissed during printing, the dismiss listener
                        // skipped the release, so it happens here.
                        if (dialog == null) releaseBody() else updatePrintAction()
                    }
                }
            }
            activity.getSystemService(PrintManager::class.java)!!.print(
                jobName,
                platformAdapter,
                PrintAttributes.Builder().build()
            )
        } catch (_: Exception) {
            printing = false
            updatePrintAction()
            showStatus(renderStatus, "Could not open the print dialog.")
        }
    }

    /**
     * Safe to call more than once, because body is cleared first. The view is detached from its
     * parent before destroy().
     */
    private fun releaseBody() {
        val current = body ?: return
        body = null
        updatePrintAction()
        (current.parent as? ViewGroup)?.removeView(current)
        current.destroy()
    }

    private companion object {
        /**
         * Shared by screen and print. It hides the subject heading on screen, forces light colours
         * when printing, and in print hides every image whose source is not an embedded PNG data
         * URI.
         */
        const val PRINT_CSS = ".eml-addresses{margin:0 0 16px;padding-bottom:12px;border-bottom:1px solid #888}.eml-addresses dt{font-weight:bold;float:left;clear:left;margin-right:8px}.eml-addresses dd{margin:0 0 4px;overflow-wrap:anywhere}@media screen{.eml-print-subject{display:none}}@page{margin:12mm}@media print{html{color-scheme:light}body{color:#111;background:#fff;padding:0}img{break-inside:avoid}img:not([src^=\"data:image/png;base64,\"]){display:none!important}.eml-print-subject{font-size:20pt;overflow-wrap:anywhere}}"
    }
}
