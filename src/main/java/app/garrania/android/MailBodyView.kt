/*
 * Renders an HTML mail body inside a locked-down WebView without network, file or script access.
 * showBody wraps the HTML in a styled document with a Content-Security-Policy, keeps its bytes,
 * and loads them under a fresh generation URL below a random per-view origin.
 * shouldInterceptRequest serves those bytes only for that exact URL, blocks every other request
 * except approved data PNG images, and never lets the WebView follow a navigation itself. A render
 * counts as finished only after both onPageCommitVisible and onPageFinished report the current
 * URL; then finishRender sizes the view and calls rendered. Load errors, an unexpected URL, a lost
 * renderer or the 10-second deadline call renderFailed at most once per document, and callbacks
 * for earlier generations are ignored.
 */
package app.garrania.android

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.util.UUID
import kotlin.math.roundToInt

open class MailBodyView(
    context: Context,
    private val sizeToBody: Boolean = true
) : WebView(context) {
    // Unique per-view origin under which each rendered document is served from memory.
    private val documentOrigin = "https://message.invalid/${UUID.randomUUID()}/"
    /**
     * Incremented by each showBody and embedded in the document URL, so callbacks from older loads
     * can be recognized and ignored.
     */
    private var documentGeneration = 0L
    /**
     * Id passed to postVisualStateCallback; the completion handler does not check it.
     */
    private var visualRequest = 0L
    /**
     * Set by failRender and cleared by showBody; it blocks finishRender and repeated renderFailed
     * calls for the same document.
     */
    private var failed = false
    /**
     * finishedDocument and visibleDocument record which URL reached each page callback; both must
     * match before finishVisibleDocument schedules a finish.
     */
    private var finishedDocument: String? = null
    private var visibleDocument: String? = null
    /**
     * These fields are volatile because shouldInterceptRequest reads them on a WebView background
     * thread while the UI thread writes them.
     */
    @Volatile private var disposed = false
    @Volatile private var documentUrl: String? = null
    @Volatile private var approvedImages = false
    @Volatile private var documentBytes: ByteArray? = null
    /**
     * Posted by showBody with a 10-second delay; it fails the render if the document has not
     * finished by then.
     */
    private val deadline = Runnable { if (!disposed && !documentRendered) failRender() }

    var documentRendered = false
        private set
    var rendererGone = false
        private set

    var renderFailed: (() -> Unit)? = null
    var rendered: (() -> Unit)? = null
    var openLink: ((String) -> Unit)? = null
    init {
        setSaveEnabled(false)
        setBackgroundColor(context.getColor(R.color.flow_paper))
        settings.setJavaScriptEnabled(false)
        settings.setJavaScriptCanOpenWindowsAutomatically(false)
        settings.setSupportMultipleWindows(false)
        settings.setAllowFileAccess(false)
        settings.setAllowContentAccess(false)
        settings.setBlockNetworkLoads(true)
        settings.setBlockNetworkImage(true)
        settings.setDomStorageEnabled(false)
        settings.setDatabaseEnabled(false)
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        // Follows the system font scale, so a fontScale of 1.15 gives a text zoom of 115; the
        // value is never below 1.
        settings.textZoom = (context.resources.configuration.fontScale * 100)
            .roundToInt()
            .coerceAtLeast(1)
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                if (
                    !disposed && request.isForMainFrame &&
                    request.hasGesture() && !request.isRedirect &&
                    request.method == "GET"
                ) {
                    // A link is handed to openLink only for a user-gesture, main-frame,
                    // non-redirect GET that MessageLinks.target accepts; returning true stops the
                    // WebView from navigating in every case.
                    MessageLinks.target(request.url.toString())?.let { openLink?.invoke(it.url) }
                }
                return true
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val url = request.url.toString()
                val body = documentBytes
                // Only the current generation URL gets the stored document; a stale or guessed URL
                // falls through to the 403.
                if (
                    !disposed &&
                    request.isForMainFrame &&
                    request.method == "GET" && !request.isRedirect &&
                    url == documentUrl && body != null
                ) {
                    return WebResourceResponse(
                        "text/html",
                        "UTF-8",
                        200,
                        "OK",
                        mapOf(
                            "Cache-Control" to "no-store",
                            "X-Content-Type-Options" to "nosniff"
                        ),
                        ByteArrayInputStream(body)
                    )
                }
                // Returning null lets the WebView load an approved inline PNG itself; only data
                // URLs up to 2,800,000 characters qualify, and the CSP allows data: images only
                // when images are approved.
                if (!request.isForMainFrame && approvedImages &&
                    url.startsWith("data:image/png;base64,") && url.length <= 2_800_000
                ) return null
                // Every other request gets an empty 403, so nothing leaves the device.
                return WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    403,
                    "Blocked",
                    emptyMap(),
                    ByteArrayInputStream(ByteArray(0))
                )
            }

            // Errors fail the render only when they hit a main-frame request that is not an
            // earlier generation.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) = failRequest(request)

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) = failRequest(request)

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // Returning true tells the WebView the crash was handled, so the app process is
                // not killed with the renderer.
                if (disposed) return true
                rendererGone = true
                documentRendered = false
                // The finally block still detaches and destroys this view even if the renderFailed
                // listener throws.
                try { failRender() } finally {
                    if (!disposed) {
                        (parent as? ViewGroup)?.removeView(this@MailBodyView)
                        destroy()
                    }
                }
                return true
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
                // URLs of earlier generations are ignored silently; the current URL, when the view
                // is showing it, is recorded; any other URL fails the render.
                if (!earlierDocument(url)) if (
                    url == documentUrl && view.url == url
                ) {
                    visibleDocument = url
                    finishVisibleDocument(url)
                } else failRender()
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (!earlierDocument(url)) if (
                    url == documentUrl && view.url == url
                ) {
                    finishedDocument = url
                    finishVisibleDocument(url)
                    // The visual state callback finishes the render once the frame is ready;
                    // finishRender re-checks that this URL is still current.
                    postVisualStateCallback(
                        ++visualRequest,
                        object : WebView.VisualStateCallback() {
                            override fun onComplete(requestId: Long) = finishRender(url)
                        }
                    )
                } else failRender()
            }

            // Legacy navigation is always refused.
            @Deprecated("Legacy Android navigation callback")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean = true
        }
        // Downloads are ignored.
        setDownloadListener { _, _, _, _, _ -> }
    }

    // True for a URL of a document this view loaded before the current one.
    private fun earlierDocument(url: String): Boolean {
        // With current generation 3, "<origin>2/body" is earlier, "<origin>3/body" is not because
        // the range excludes 3, and "<origin>02/body" parses to 2 but fails the exact string
        // check.
        if (!url.startsWith(documentOrigin) || !url.endsWith("/body")) return false
        val generation = url.substring(
            documentOrigin.length,
            url.length - "/body".length
        ).toLongOrNull()
        return generation != null && generation in 1..<documentGeneration &&
            url == "$documentOrigin$generation/body"
    }

    private fun failRequest(request: WebResourceRequest) {
        if (request.isForMainFrame && !earlierDocument(request.url.toString())) failRender()
    }

    internal fun finishRender(expected: String) {
        if (disposed || failed || documentRendered || parent == null || documentUrl != expected || url != expected) return
        // Content height is in CSS pixels; multiplying by scale converts it to view pixels, for
        // example 500 × 2.0 = 1000.
        val bodyHeight = (contentHeight * scale).roundToInt()
        // When sizing to the body, a body taller than the 4096 dp limit fails instead of growing
        // the view.
        if (sizeToBody && bodyHeight > DesktopAppearance.dp(context, 4096)) return failRender()
        // An empty height returns without failing, so a later finish call or the deadline decides
        // the outcome.
        if (bodyHeight <= 0) return
        if (sizeToBody) {
            // The height is at least the 240 dp minimum: a 300 px body below that minimum gets the
            // minimum, while a 1000 px body above it keeps 1000.
            val targetHeight = DesktopAppearance.dp(context, 240).coerceAtLeast(bodyHeight)
            layoutParams?.let { if (it.height != targetHeight) { it.height = targetHeight; layoutParams = it } }
        }
        documentRendered = true
        removeCallbacks(deadline)
        rendered?.invoke()
    }

    private fun finishVisibleDocument(expected: String) {
        // Waits until both page callbacks have seen the same URL, then defers finishRender to the
        // next animation frame.
        if (finishedDocument == expected && visibleDocument == expected) postOnAnimation {
            finishRender(expected)
        }
    }

    private fun failRender() {
        // Reports failure at most once per document, and never after destroy.
        if (disposed || failed) return
        failed = true
        removeCallbacks(deadline)
        renderFailed?.invoke()
    }

    override fun destroy() {
        // Idempotent; the listeners are cleared so no callback reaches the owner after
        // destruction.
        if (disposed) return
        disposed = true
        approvedImages = false
        removeCallbacks(deadline)
        documentUrl = null
        documentBytes = null
        renderFailed = null
        rendered = null
        openLink = null
        super.destroy()
    }

    fun showBody(
        html: String,
        allowImages: Boolean = false,
        documentCss: String = ""
    ) {
        // Does nothing once the view is destroyed or its renderer has died.
        if (disposed || rendererGone) return
        approvedImages = allowImages
        val csp = "default-src 'none'; style-src 'unsafe-inline'; " +
            "img-src ${if (approvedImages) "data:" else "'none'"}; " +
            "font-src 'none'; connect-src 'none'; form-action 'none'; " +
            "base-uri 'none'; frame-src 'none'"
        // Matches the document's color scheme to the system night mode.
        val scheme = if (
            context.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        ) "dark" else "light"
        val document = "<!doctype html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<meta http-equiv=\"Content-Security-Policy\" content=\"$csp\">" +
            "<style>html{color-scheme:$scheme}body{font:16px/1.45 sans-serif;" +
            "overflow-wrap:anywhere;margin:0;padding:16px;color:${cssColor(this, R.color.flow_text)};" +
            "background:${cssColor(this, R.color.flow_paper)}}p{margin:0 0 .5em}" +
            "td p,th p{margin:0}img{max-width:100%;height:auto}" +
            "table{max-width:100%}pre{white-space:pre-wrap}" +
            "blockquote{margin:12px 0;padding-left:12px;border-left:3px solid " +
            "${cssColor(this, R.color.flow_line)}}" +
            "a{color:${cssColor(this, R.color.flow_focus)}}</style></head>" +
            "<body>$html</body></html>"
        // Extra CSS goes into the wrapper's own style block after its rules, so it overrides
        // wrapper rules of equal specificity.
        val styledDocument = if (documentCss.isEmpty()) document else
            document.replaceFirst("</style>", "$documentCss</style>")
        // The bytes and URL must be in place before loadUrl, because the interceptor reads them
        // when the request arrives.
        documentBytes = styledDocument.toByteArray(Charsets.UTF_8)
        // Incrementing the generation turns every URL from previous documents into an earlier one.
        documentUrl = "$documentOrigin${++documentGeneration}/body"
        failed = false
        documentRendered = false
        finishedDocument = null
        visibleDocument = null
        // Resets the deadline so each document gets a full 10 seconds.
        removeCallbacks(deadline)
        postDelayed(deadline, 10_000)
        loadUrl(checkNotNull(documentUrl))
    }

    private fun cssColor(view: View, resource: Int): String =
        "#" + (view.context.getColor(resource) and 0x00ffffff).toString(16).padStart(6, '0')

}
