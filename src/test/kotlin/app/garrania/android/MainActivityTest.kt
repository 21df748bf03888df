package app.garrania.android

import android.view.View
import android.widget.TextView
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.RuntimeEnvironment
import android.hardware.biometrics.BiometricManager as PlatformBiometricManager
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun device() = freshDevice()

    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun MainActivity.tagged(tag: String): View? = window.decorView.findViewWithTag(tag)

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun MainActivity.click(tag: String) {
        assertTrue(tag, tagged(tag)!!.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun launchShowsTheMailWorkspaceWithReaderBesideTheInbox() {
        val activity = start().get()
        assertTrue(texts(activity.window.decorView).contains("STRIPS/flow"))
        assertNotNull(activity.tagged("destination-mail"))
        assertNotNull(activity.tagged("destination-calendar"))
        assertNotNull(activity.tagged("accounts-settings"))
        assertNotNull(activity.tagged("mail-split"))
        assertNotNull(activity.tagged("mail-reader-pane"))
    }

    @Test
    fun settingsOpensEverySectionAndBackReturnsToTheOrigin() {
        val controller = start()
        var activity = controller.get()
        activity.click("destination-calendar")
        activity.click("accounts-settings")
        SettingsSection.entries.forEach { section ->
            activity.click("settings-${section.key}")
            assertTrue(texts(activity.window.decorView).contains(section.title))
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
        }
        controller.recreate()
        activity = controller.get()
        assertNotNull(activity.tagged("settings-screen"))
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.tagged("calendar-agenda"))
    }

    @Test
    fun lockedAppAsksToUnlockOnReturn() {
        Shadow.extract<ShadowBiometricManager>(
            RuntimeEnvironment.getApplication().getSystemService(PlatformBiometricManager::class.java),
        ).setCanAuthenticate(true)
        val controller = start()
        val activity = controller.get()
        activity.click("accounts-settings")
        activity.click("settings-privacy")
        assertTrue(texts(activity.window.decorView).contains("Turn on app lock"))
        clickText(activity, "Turn on app lock")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        clickText(activity, "Lock now")
        assertNotNull(activity.tagged("app-lock-cover"))
        controller.pause().stop()
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.tagged("app-lock-cover"))
    }

    private fun clickText(activity: MainActivity, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        assertTrue(text, find(activity.window.decorView)!!.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }
}

