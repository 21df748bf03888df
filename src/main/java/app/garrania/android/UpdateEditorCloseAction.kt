/*
 * Closes the given update editor whenever this no-argument callback is invoked.
 */
package app.garrania.android

private class UpdateEditorCloseAction(
    private val editor: GoogleUpdateEditor,
) : () -> Unit {
    override fun invoke() = editor.close()
}
