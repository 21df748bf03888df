/*
 * A bound zero-argument function over a MainActivity that returns a new tracked,
 * screenshot-protected dialog builder from privateDialogBuilder() on every call.
 */
package app.garrania.android

import android.app.AlertDialog
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class PrivateDialogBuilderReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        MainActivity::class.java,
        "privateDialogBuilder",
        "privateDialogBuilder()Landroid/app/AlertDialog\$Builder;",
        0
    ),
    Function0<AlertDialog.Builder> {
    override fun invoke(): AlertDialog.Builder = (receiver as MainActivity).privateDialogBuilder()
}
