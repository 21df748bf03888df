/*
 * A bound zero-argument function over a MainActivity: invoking it returns that activity's
 * canShowEml() answer.
 */
package app.garrania.android

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class CanShowEmlReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainActivity::class.java, "canShowEml", "canShowEml()Z", 0),
    Function0<Boolean> {
    override fun invoke(): Boolean = (receiver as MainActivity).canShowEml()
}
