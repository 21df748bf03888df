// Stands for two parts of the phone that Robolectric leaves out. (1) WebView's renderer: a loaded URL
// is requested from the WebViewClient (shouldInterceptRequest) as the main frame, and a served
// document is committed, finished and measured as a real WebView does (onPageCommitVisible,
// onPageFinished, postVisualStateCallback, contentHeight from the document's text), a tap on one of
// its links goes to the client's shouldOverrideUrlLoading as a user's navigation (tapLink), and its print
// adapter lays that text out on A4 pages as a PDF. (2) Android's print system: PrintManager.print opens
// the print dialog (action PRINT_DIALOG), and printTo runs the job's adapter as the print spooler
// does (start, layout, write, finish) into a PDF file; cancel only finishes it.
package app.garrania.host

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.FileOutputStream

@Implements(WebView::class)
class ShadowRenderingWebView : ShadowWebView() {
    @RealObject private lateinit var view: WebView
    private var lines: List<String> = emptyList()
    private var anchors: List<Pair<String, String>> = emptyList()

    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>?) {
        super.loadUrl(url, headers)
        val main = Handler(Looper.getMainLooper())
        main.post {
            val client = webViewClient ?: return@post
            val request = request(url, headers.orEmpty(), gesture = false)
            val response = client.shouldInterceptRequest(view, request) ?: return@post
            if (response.statusCode >= 400) return@post client.onReceivedHttpError(view, request, response)
            val html = response.data.use { String(it.readBytes(), Charsets.UTF_8) }
            lines = text(html)
            anchors = Regex("(?is)<a\\s[^>]*?href\\s*=\\s*([\"'])(.*?)\\1[^>]*>(.*?)</a>").findAll(html)
                .map { it.groupValues[2].replace("&amp;", "&") to text(it.groupValues[3]).joinToString(" ") }.toList()
            client.onPageCommitVisible(view, url)
            client.onPageFinished(view, url)
        }
    }

    /**
     * A finger on the shown document's link whose text or address is [wanted]: the tap reaches the
     * WebViewClient as a user's main-frame navigation does. Gives the link's address, or null.
     */
    fun tapLink(wanted: String): String? {
        val href = anchors.firstOrNull { (href, text) -> text.equals(wanted, true) || href == wanted }?.first
            ?: anchors.firstOrNull { it.second.contains(wanted, true) }?.first ?: return null
        webViewClient?.shouldOverrideUrlLoading(view, request(href, emptyMap(), gesture = true))
        return href
    }

    /** A main-frame GET of [url], as the renderer hands it to the WebViewClient. */
    private fun request(url: String, headers: Map<String, String>, gesture: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = headers
    }

    /** The document's visible text, one entry a line, wrapped at 90 characters. */
    private fun text(html: String): List<String> = html
        .replace(Regex("(?is)<(style|script|head)[^>]*>.*?</\\1>"), "")
        .replace(Regex("(?i)<br\\s*/?>|</(p|div|h[1-6]|dt|dd|li|tr|pre)>"), "\n")
        .replace(Regex("<[^>]*>"), "")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
        .lines().map(String::trim).filter(String::isNotEmpty)
        .flatMap { line -> line.chunked(90) }

    /** CSS pixels: 16px padding above and below, 23px a line (16px text at 1.45). */
    @Implementation
    fun getContentHeight(): Int = if (lines.isEmpty()) 0 else 32 + 23 * lines.size

    @Implementation
    fun getScale(): Float = view.resources.displayMetrics.density

    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
    }

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter {
        val pages = lines.chunked(PAGE_LINES).ifEmpty { listOf(emptyList()) }
        return object : PrintDocumentAdapter() {
            override fun onLayout(
                old: PrintAttributes?, attributes: PrintAttributes?, signal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?,
            ) = callback.onLayoutFinished(
                PrintDocumentInfo.Builder("$documentName.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages.size).build(),
                true,
            )

            override fun onWrite(pageRanges: Array<out PageRange>, destination: ParcelFileDescriptor, signal: CancellationSignal?, callback: WriteResultCallback) {
                FileOutputStream(destination.fileDescriptor).use { it.write(pdf(pages)) }
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        }
    }

    private companion object {
        const val PAGE_LINES = 50

        /** A PDF of A4 pages of Helvetica text, one object a page and one its content stream. */
        fun pdf(pages: List<List<String>>): ByteArray {
            fun escape(line: String) = line.map { if (it.code in 32..126) it else '?' }.joinToString("")
                .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            val objects = mutableListOf(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            )
            pages.forEachIndexed { index, page ->
                val stream = "BT /F1 11 Tf 14 TL 48 794 Td " + page.joinToString(" T* ") { "(${escape(it)}) Tj" } + " ET"
                objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * index} 0 R >>"
                objects += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
            }
            val out = StringBuilder("%PDF-1.4\n")
            val offsets = objects.mapIndexed { index, body -> out.length.also { out.append("${index + 1} 0 obj\n$body\nendobj\n") } }
            val xref = out.length
            out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
            out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return out.toString().toByteArray(Charsets.US_ASCII)
        }
    }
}

@Implements(PrintManager::class)
class ShadowPrintSpooler {
    @RealObject private lateinit var manager: PrintManager

    /** A job given to PrintManager.print and not yet printed or cancelled. */
    class Job(val name: String, val adapter: PrintDocumentAdapter, val attributes: PrintAttributes?)

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
        jobs += Job(printJobName, documentAdapter, attributes)
        ReflectionHelpers.getField<Context>(manager, "mContext").applicationContext
            .startActivity(Intent(PRINT_DIALOG).putExtra(Intent.EXTRA_TITLE, printJobName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val info = PrintJobInfo().apply {
            setId(PrintJobId())
            setLabel(printJobName)
            setState(PrintJobInfo.STATE_CREATED)
            attributes?.let(::setAttributes)
        }
        return ReflectionHelpers.callConstructor(
            PrintJob::class.java, ClassParameter.from(PrintJobInfo::class.java, info), ClassParameter.from(PrintManager::class.java, manager),
        )
    }

    companion object {
        const val PRINT_DIALOG = "android.print.PRINT_DIALOG"
        val jobs = ArrayDeque<Job>()

        /** Runs the oldest job into [file] as "Save as PDF" does; gives its page count. */
        fun printTo(file: File): Int {
            val job = jobs.removeFirst()
            val attributes = job.attributes ?: PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
            var pages = 0
            var failure: CharSequence? = null
            job.adapter.onStart()
            try {
                job.adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
                    override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { pages = info.pageCount }
                    override fun onLayoutFailed(error: CharSequence?) { failure = error ?: "layout failed" }
                }, Bundle())
                if (failure == null) {
                    file.absoluteFile.parentFile?.mkdirs()
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY).use { output ->
                        job.adapter.onWrite(arrayOf(PageRange.ALL_PAGES), output, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                            override fun onWriteFailed(error: CharSequence?) { failure = error ?: "write failed" }
                        })
                    }
                }
            } finally {
                job.adapter.onFinish()
            }
            failure?.let { error(it.toString()) }
            return pages
        }

        /** The print dialog closed without printing: the spooler only finishes the job. */
        fun cancel() {
            jobs.removeFirstOrNull()?.adapter?.onFinish()
        }
    }
}
