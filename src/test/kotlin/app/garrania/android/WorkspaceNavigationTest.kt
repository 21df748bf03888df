/*
 * Checks that restoring WorkspaceNavigation from a bundle that holds only showMail set to false
 * opens on SETTINGS, and that leaving settings then goes to MAIL.
 */
package app.garrania.android

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceNavigationTest {
    @Test
    fun legacyKeysPickTheDestination() {
        val restored = WorkspaceNavigation().apply {
            restore(Bundle().apply { putBoolean("showMail", false) })
        }
        assertEquals(WorkspaceDestination.SETTINGS, restored.destination)
        restored.leaveSettings()
        assertEquals(WorkspaceDestination.MAIL, restored.destination)
    }
}
