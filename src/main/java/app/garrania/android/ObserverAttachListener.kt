/*
 * Registers the pre-draw listener only while the view is attached. It adds the listener on attach
 * and removes it from the stored observer on detach.
 */
package app.garrania.android

import android.view.View
import android.view.ViewTreeObserver

private class ObserverAttachListener(
    private val listener: ViewTreeObserver.OnPreDrawListener,
) : View.OnAttachStateChangeListener {
    private var observer: ViewTreeObserver? = null

    override fun onViewAttachedToWindow(view: View) {
        observer = view.viewTreeObserver.also {
            it.addOnPreDrawListener(listener)
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        // A ViewTreeObserver that is no longer alive throws when used, so removal from it is
        // skipped.
        observer?.takeIf(ViewTreeObserver::isAlive)?.removeOnPreDrawListener(listener)
        observer = null
    }
}
