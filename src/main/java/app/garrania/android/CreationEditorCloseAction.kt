/*
 * Turns the editor's closeKeepingBuffer call into a no-argument callback that returns nothing.
 */
package app.garrania.android

private class CreationEditorCloseAction(
    private val editor: GoogleCreationEditor,
) : () -> Unit {
    override fun invoke() = editor.closeKeepingBuffer()
}
