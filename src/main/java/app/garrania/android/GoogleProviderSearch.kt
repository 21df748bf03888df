/*
 * Carries a provider search query together with its previous and anchor results.
 */
package app.garrania.android

class GoogleProviderSearch(
    val query: String,
    val read: String,
    val previous: ProviderResults?,
    val anchor: ProviderResults?
)
