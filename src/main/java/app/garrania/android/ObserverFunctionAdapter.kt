/*
 * Lets a one-argument lambda act as a lifecycle Observer, with equality and hash taken from the
 * wrapped lambda.
 */
package app.garrania.android

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

class ObserverFunctionAdapter(private val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    /**
     * Any Observer that is also a FunctionAdapter with an equal delegate counts as equal.
     */
    override fun equals(other: Any?): Boolean {
        val observer = other as? Observer<*>
        val adapter = observer as? FunctionAdapter
        return adapter != null && getFunctionDelegate() == adapter.getFunctionDelegate()
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
