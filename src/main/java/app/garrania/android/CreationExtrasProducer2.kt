/*
 * Same choice as the other extras producer: the given producer's non-null extras, else the
 * activity's default creation extras.
 */
package app.garrania.android

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class CreationExtrasProducer2(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity
) : Lambda<CreationExtras>(0), Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // Both a null producer and a null result fall through to
        // activity.defaultViewModelCreationExtras.
        val creationExtras = extrasProducer?.invoke()
        if (creationExtras != null) {
            return creationExtras
        }
        return activity.defaultViewModelCreationExtras
    }
}
