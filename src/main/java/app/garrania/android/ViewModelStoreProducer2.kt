/*
 * Returns the activity's ViewModelStore on each invoke, the store that view models scoped to that
 * activity live in.
 */
package app.garrania.android

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class ViewModelStoreProducer2(private val activity: ComponentActivity) :
    Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
