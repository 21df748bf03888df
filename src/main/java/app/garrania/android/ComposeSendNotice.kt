/*
 * Holds an account and a request, plus a mutable undone flag and optional problem.
 */
package app.garrania.android

class ComposeSendNotice(
    val account: String,
    val request: String,
    var undone: Boolean = false,
    var problem: String? = null,
)
