/*
 * Pairs a saved local model with a boolean checks flag.
 */
package app.garrania.android

data class ReaderAiModel(val model: SavedLocalModel, val checks: Boolean)
