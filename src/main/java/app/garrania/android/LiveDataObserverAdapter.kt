/*
 * Adapts a one-argument function into a LiveData Observer, forwarding each changed value to it.
 */
package app.garrania.android

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

private class LiveDataObserverAdapter(
    private val function: Function1<Any?, Unit>
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality looks through to the wrapped function: any observer that is also a FunctionAdapter
     * with an equal delegate matches, so two wrappers of one function count as the same observer,
     * and hashCode follows the delegate to match.
     */
    override fun equals(other: Any?): Boolean {
        val observer = other as? Observer<*>
        val adapter = other as? FunctionAdapter
        return observer != null && adapter != null &&
            getFunctionDelegate() == adapter.getFunctionDelegate()
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
