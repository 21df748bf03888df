// The device console: starts the app the way a phone does — Android (here Robolectric, the host)
// creates MainActivity — with the host's stand-ins in place (native core, key store, Google
// sign-in, documents and contacts providers), keeps the app's data in a folder named on the
// command line, and lets a person use the app by commands read from standard input, one a line.
// It does the phone's part only: it shows the screen as text or a PNG, taps, types, presses Back,
// answers the system screens and prompts the app opens, delivers intents and notifications, and
// runs scheduled jobs and alarms. Start it with tools/device; `help` lists the commands.
//
// Robolectric runs outside JUnit's usual runners: main() runs this class with JUnitCore, and the
// single test method is the console. Surefire does not pick it up (the name matches no test pattern).
package app.garrania.host

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.Settings
import android.text.InputType
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.android.apksig.ApkVerifier
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowService
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers
import java.io.BufferedReader
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.PrintStream
import java.nio.file.Files
import java.time.Duration
import java.util.Properties
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class, ShadowIdentity::class, ShadowRenderingWebView::class, ShadowPrintSpooler::class, ShadowPhoneJobScheduler::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceConsole {
    @Test
    fun device() {
        val folder = File(checkNotNull(System.getProperty(DATA)) { "system property $DATA names the data folder" })
        // Standard output belongs to the console; main() sent System.out to standard error.
        val out = PrintStream(FileOutputStream(FileDescriptor.out), true, Charsets.UTF_8)
        Device(folder.absoluteFile, out).run(BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8)))
    }

    companion object {
        /** System property: the data folder. */
        const val DATA = "garrania.device.data"

        /** System property: Robolectric qualifiers for the screen, e.g. w900dp-h600dp. */
        const val QUALIFIERS = "garrania.device.qualifiers"

        @JvmStatic
        fun main(args: Array<String>) {
            args.getOrNull(0)?.let { System.setProperty(DATA, File(it).absolutePath) }
            // Robolectric and the app log to System.out; the console writes to the real standard output.
            System.setOut(System.err)
            val result = JUnitCore().run(DeviceConsole::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * The phone's one JobScheduler: every context of the app (the activities' themed ones too) schedules
 * into the same list, where Robolectric gives each context a list of its own.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class ShadowPhoneJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    /**
     * Every job is accepted with RESULT_SUCCESS and kept by its id, replacing any job with that
     * id, with no check of the job at all; Android's JobScheduler validates a job and can answer
     * RESULT_FAILURE.
     */
    @Implementation
    override fun schedule(job: JobInfo): Int {
        jobs[job.id] = job
        return JobScheduler.RESULT_SUCCESS
    }

    @Implementation
    override fun cancel(jobId: Int) {
        jobs.remove(jobId)
    }

    @Implementation
    override fun cancelAll() = jobs.clear()

    @Implementation
    override fun getAllPendingJobs() = jobs.values.toList()

    @Implementation
    override fun getPendingJob(jobId: Int) = jobs[jobId]

    private companion object {
        val jobs: MutableMap<Int, JobInfo> = java.util.Collections.synchronizedMap(LinkedHashMap())
    }
}

private const val SCAN = "com.google.zxing.client.android.SCAN"
private const val APK = "application/vnd.android.package-archive"
private const val INSTALLS = "android.permission.REQUEST_INSTALL_PACKAGES"

/** A screen of Android itself (a picker, the camera, Google's consent screen) that the app opened. */
private class SystemScreen(val kind: Kind, val intent: Intent, val requestCode: Int, val owner: Activity?) {
    enum class Kind(val title: String, val answer: String) {
        OPEN("Android's file picker: open a document", "pick <file> | back"),
        CREATE("Android's file picker: save a document", "pick <file> | back"),
        CONTACT("Android's contact picker", "contact <address> | back"),
        SCAN("the QR camera", "scan <text> | back"),
        CONSENT("Google's consent screen", "consent yes [account] | consent no"),
        PERMISSION("Android's permission prompt", "permission yes|no"),
        PRINT("Android's print dialog", "print <file.pdf> (Save as PDF) | back"),
        UNKNOWN_APPS("Android's \"install unknown apps\" page for this app", "installs allow|deny"),
        INSTALLER("Android's package installer", "back"),
        OTHER("a screen outside the app", "back"),
    }
}

/** An activity of the app in the console's task, with the activity that started it for a result. */
private class Running(
    val controller: ActivityController<out Activity>,
    val starter: Activity?,
    val request: Intent?,
    val requestCode: Int,
) {
    enum class State { RESUMED, PAUSED, STOPPED }

    val activity: Activity get() = controller.get()
    var state = State.RESUMED
    val resumed get() = state == State.RESUMED
}

private class Device(private val folder: File, private val out: PrintStream) {
    private lateinit var app: Application
    private val stack = mutableListOf<Running>()
    private val screens = mutableListOf<SystemScreen>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val crashes = java.util.concurrent.ConcurrentLinkedQueue<Throwable>()
    private val announced = mutableSetOf<String>()
    private var toasts = 0
    private var prompt: BiometricPrompt? = null
    private var handledSender: Any? = null
    private var serviceStarts = 0
    private var realMark = System.nanoTime()
    private val links = mutableListOf<File>()
    private val deviceFile = File(folder, "device.properties")
    private val jobsFile = File(folder, "jobs.parcel")

    private val looper get() = shadowOf(Looper.getMainLooper())

    fun run(input: BufferedReader) {
        boot()
        val echo = System.console() == null
        while (true) {
            if (!echo) out.print("> ")
            val line = input.readLine() ?: break
            val command = line.trim()
            if (command.isEmpty() || command.startsWith("#")) continue
            if (echo) out.println("> $command")
            if (command == "quit" || command == "exit") break
            try {
                settle()
                execute(command)
                settle()
            } catch (failure: Throwable) {
                report(failure)
            }
            announce()
        }
        shutdown()
    }

    // Start and stop

    private fun boot() {
        folder.mkdirs()
        app = RuntimeEnvironment.getApplication()
        if (System.getProperty("garrania.host.servers") == null) {
            System.setProperty("garrania.host.servers", File(folder, "servers").path)
        }
        // The phone's line: a message takes two seconds to reach the mail server, so a send can be stopped.
        if (System.getProperty("garrania.host.send_ms") == null) System.setProperty("garrania.host.send_ms", "2000")
        if (System.getProperty("garrania.host.desktop") == null) {
            System.setProperty("garrania.host.desktop", File(folder, "desktop").path)
        }
        AndroidKeyStoreStandIn.install(folder)
        GoogleSignInStandIn.install(folder)
        UpdateHost.start(File(folder, "update-host"))
        linkDataFolders()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        System.getProperty(DeviceConsole.QUALIFIERS)?.takeIf(String::isNotBlank)?.let(RuntimeEnvironment::setQualifiers)
        // The phone has a screen lock and biometrics, and grants the app's install-time permissions.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        Shadow.extract<ShadowKeyguardManager>(app.getSystemService(KeyguardManager::class.java)).apply {
            setIsDeviceSecure(true)
            setIsKeyguardSecure(true)
        }
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        // Each requested permission outside RUNTIME is granted at install, dangerous ones
        // included. Android grants only normal permissions at install and asks for each dangerous
        // one at run time.
        shadowOf(app).grantPermissions(*requested.filter { it !in RUNTIME }.toTypedArray())
        runtimeGrants().forEach { (permission, granted) ->
            if (granted) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
        }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(runtimeGrants()[INSTALLS] == true)
        Robolectric.buildContentProvider(HostDocumentsProvider::class.java).create(HostDocumentsProvider.AUTHORITY)
        Robolectric.buildContentProvider(HostContactsProvider::class.java).create(ContactsContract.AUTHORITY)
        LocalAiPhone.install(File(folder, "phone"))
        toasts = shadowOf(app).shownToasts.size
        restoreJobs()
        out.println("device: ${app.packageName} on Android ${RuntimeEnvironment.getApiLevel()}, data in $folder")
        launch()
        settle()
        announce()
    }

    /** Robolectric gives the app fresh temporary data folders; each becomes a link into the data folder. */
    private fun linkDataFolders() {
        val info = app.applicationInfo
        val targets = linkedMapOf(info.dataDir to "app", info.credentialProtectedDataDir to "app", info.deviceProtectedDataDir to "device-protected")
        targets.forEach { (path, name) ->
            if (path == null) return@forEach
            val link = File(path)
            val target = File(folder, name).apply { mkdirs() }
            link.deleteRecursively()
            Files.createSymbolicLink(link.toPath(), target.toPath())
            links += link
        }
    }

    private fun shutdown() {
        try {
            while (stack.isNotEmpty()) finish(stack.last(), deliver = false)
            services.values.toList().forEach { it.destroy() }
            services.clear()
            settle()
            keepJobs()
        } catch (failure: Throwable) {
            report(failure)
        }
        // Robolectric deletes its temporary folders afterwards: the links go first, the data stays.
        links.forEach { link ->
            Files.deleteIfExists(link.toPath())
            link.mkdirs()
        }
        out.println("device: stopped; data kept in $folder")
    }

    // Running the main thread

    /** Runs the main looper with the device clock kept to real time until the app is quiet for a moment. */
    private fun settle(quietMillis: Long = 150, maxMillis: Long = 8_000, atLeastMillis: Long = 0) {
        val start = System.nanoTime()
        var quietSince = -1L
        while (true) {
            val now = System.nanoTime()
            val elapsed = (now - realMark) / 1_000_000
            if (elapsed > 0) {
                realMark += elapsed * 1_000_000
                looper.idleFor(Duration.ofMillis(elapsed))
            } else {
                looper.idle()
            }
            dispatch()
            crashes.poll()?.let { throw it }
            val spent = (System.nanoTime() - start) / 1_000_000
            if (looper.isIdle && !workersBusy()) {
                if (quietSince < 0) quietSince = spent
                if (spent - quietSince >= quietMillis && spent >= atLeastMillis) return
            } else {
                quietSince = -1
            }
            if (spent >= maxOf(maxMillis, atLeastMillis)) return
            Thread.sleep(10)
        }
    }

    /** Whether a thread of the app (not the JVM's own) is running Java code; threads waiting in native code (the render thread) are not. */
    private fun workersBusy(): Boolean = Thread.getAllStackTraces().any { (thread, stack) ->
        thread !== Thread.currentThread() && thread.state == Thread.State.RUNNABLE &&
            stack.firstOrNull()?.isNativeMethod == false &&
            generateSequence(thread.threadGroup) { it.parent }.any { it.name == "main" }
    }

    // What Android does between commands: start what the app asked for, end what finished

    private fun dispatch() {
        val system = shadowOf(app)
        while (true) {
            val intent = system.nextStartedActivity ?: break
            val code = system.nextStartedActivityForResult?.requestCode ?: -1
            started(intent, code)
        }
        while (true) {
            val intent = system.nextStartedService ?: break
            startService(intent)
        }
        while (true) {
            val intent = system.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.entries.removeAll { (_, controller) ->
            Shadow.extract<ShadowService>(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        stack.filter { it.activity.isFinishing }.forEach { finish(it, deliver = true) }
        focus()
    }

    /** As on a phone, the window on top has focus; Android's own screens and prompts take it from the app. */
    private fun focus() {
        val top = windows().lastOrNull()?.first?.takeIf { screens.isEmpty() && ShadowBiometricPrompt.getCurrentPrompt() == null }
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList().forEach { view ->
            if (view.hasWindowFocus() != (view === top)) view.viewRootImpl?.let { Shadow.extract<ShadowViewRootImpl>(it).callWindowFocusChanged(view === top) }
        }
    }

    private fun started(intent: Intent, requestCode: Int) {
        val owner = stack.lastOrNull()?.activity
        val kind = when (intent.action) {
            GoogleSignInStandIn.CONSENT -> SystemScreen.Kind.CONSENT
            SCAN -> SystemScreen.Kind.SCAN
            Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT -> SystemScreen.Kind.OPEN
            Intent.ACTION_CREATE_DOCUMENT -> SystemScreen.Kind.CREATE
            Intent.ACTION_PICK -> SystemScreen.Kind.CONTACT
            PackageManager.ACTION_REQUEST_PERMISSIONS -> SystemScreen.Kind.PERMISSION
            ShadowPrintSpooler.PRINT_DIALOG -> SystemScreen.Kind.PRINT
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> SystemScreen.Kind.UNKNOWN_APPS
            Intent.ACTION_VIEW -> SystemScreen.Kind.INSTALLER.takeIf { intent.type == APK }
            else -> null
        }
        val own = if (kind == null) ownActivity(intent) else null
        if (own != null) {
            launch(intent, own, owner, requestCode)
            return
        }
        var code = requestCode
        if (kind == SystemScreen.Kind.CONSENT && owner != null) {
            // The app launched the consent PendingIntent with startIntentSenderForResult.
            val sender = shadowOf(owner).lastIntentSenderRequest
            if (sender != null && sender !== handledSender) {
                handledSender = sender
                code = sender.requestCode
            }
        }
        // An intent that no app handles still opens a screen of kind OTHER here. On Android,
        // startActivity throws ActivityNotFoundException for it.
        screens += SystemScreen(kind ?: SystemScreen.Kind.OTHER, intent, code, owner)
        stack.lastOrNull()?.let { background(it, stop = kind != SystemScreen.Kind.PERMISSION) }
    }

    /** The app's own activity class an intent starts, or null. */
    private fun ownActivity(intent: Intent): ActivityInfo? {
        val component = intent.component
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
            ?: return null
        if (component.packageName != app.packageName) return null
        return try {
            app.packageManager.getActivityInfo(component, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent, info: ActivityInfo, starter: Activity?, requestCode: Int) {
        val name = info.targetActivity ?: info.name
        val type = Class.forName(name, true, app.classLoader) as Class<Activity>
        val top = stack.lastOrNull()
        // Every launch mode but standard counts as singleTop here. An existing instance below the
        // top is brought forward only under FLAG_ACTIVITY_CLEAR_TOP, whereas Android's singleTask
        // clears the activities above an existing instance without that flag.
        val singleTop = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE || intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        val existing = stack.lastOrNull { it.activity.javaClass == type }
        if (existing != null && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            while (stack.last() !== existing) finish(stack.last(), deliver = false)
        }
        // With FLAG_ACTIVITY_CLEAR_TOP and the standard launch mode, the instance that was kept
        // stays, and a new one starts above it. Android finishes that instance and starts the new
        // one in its place unless FLAG_ACTIVITY_SINGLE_TOP is set.
        val current = stack.lastOrNull()
        if (current != null && current.activity.javaClass == type && singleTop) {
            foreground(current) { current.controller.newIntent(intent) }
            return
        }
        top?.let { background(it, stop = false) }
        val controller = Robolectric.buildActivity(type, intent).setup()
        top?.let { background(it) }
        stack += Running(controller, starter, intent, requestCode)
    }

    /** The launcher icon: starts MainActivity, or brings the app back to the front. */
    private fun launch() {
        val top = stack.lastOrNull()
        if (top != null) {
            if (screens.isEmpty()) foreground(top)
            return
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val info = ownActivity(intent) ?: error("the app has no launcher activity")
        intent.component = ComponentName(app.packageName, info.name)
        launch(intent, info, null, -1)
    }

    /** Another screen covers [running]: it pauses, and stops unless the cover is translucent (a permission prompt). */
    private fun background(running: Running, stop: Boolean = true) {
        if (running.state == Running.State.RESUMED) {
            running.controller.pause()
            running.state = Running.State.PAUSED
        }
        if (stop && running.state == Running.State.PAUSED) {
            running.controller.stop()
            running.state = Running.State.STOPPED
        }
    }

    /** Brings [running] back: restart, then [before] (a result or new intent), then resume. */
    private fun foreground(running: Running, before: () -> Unit = {}) {
        when (running.state) {
            Running.State.RESUMED -> running.controller.pause()
            Running.State.PAUSED -> Unit
            Running.State.STOPPED -> running.controller.restart()
        }
        before()
        running.controller.resume().topActivityResumed(true)
        running.state = Running.State.RESUMED
    }

    private fun finish(running: Running, deliver: Boolean) {
        stack.remove(running)
        background(running)
        running.controller.destroy()
        val below = stack.lastOrNull() ?: return
        if (!deliver || screens.any { it.owner === below.activity }) return
        val shadow = shadowOf(running.activity)
        foreground(below) {
            // A result reaches its starter only when the starter is the activity left on top once
            // this one is gone, and is dropped otherwise. Android keeps the result and hands it
            // over whenever the starter next resumes.
            if (running.requestCode >= 0 && running.starter === below.activity) {
                shadowOf(below.activity).receiveResult(running.request, shadow.resultCode, shadow.resultIntent)
            }
        }
    }

    /** Closes the top system screen with [resultCode] and [data], and brings the app back. */
    private fun answer(screen: SystemScreen, resultCode: Int, data: Intent?) {
        screens.remove(screen)
        val running = stack.firstOrNull { it.activity === screen.owner }
        val deliver = {
            val owner = screen.owner
            if (owner != null && screen.requestCode >= 0) {
                if (screen.kind == SystemScreen.Kind.CONSENT) {
                    shadowOf(owner).internalCallDispatchActivityResult(null, screen.requestCode, resultCode, data)
                } else {
                    shadowOf(owner).receiveResult(screen.intent, resultCode, data)
                }
            }
        }
        if (running == null || running !== stack.lastOrNull() || screens.isNotEmpty()) deliver() else foreground(running, deliver)
    }

    private fun startService(intent: Intent) {
        val component = intent.component ?: return
        if (component.packageName != app.packageName) return
        val controller = services.getOrPut(component.className) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(component.className, true, app.classLoader) as Class<Service>, intent).create()
        }
        controller.get().onStartCommand(intent, 0, ++serviceStarts)
    }

    // Commands

    private fun execute(command: String) {
        val verb = command.substringBefore(' ')
        val rest = command.substringAfter(' ', "").trim()
        when (verb) {
            "help" -> out.println(HELP)
            "screen" -> screen()
            "tap" -> tap(rest)
            "hold" -> tap(rest, hold = true)
            "type" -> type(rest)
            "submit" -> submit(rest)
            "scroll" -> scroll(rest)
            "swipe" -> swipe(rest)
            "link" -> link(rest)
            "back" -> back()
            "home" -> stack.lastOrNull()?.let { background(it); out.println("the app is in the background") }
            "launch" -> { launch(); out.println("launched") }
            "pick" -> pick(rest)
            "contact" -> answerTop(SystemScreen.Kind.CONTACT) { screen ->
                answer(screen, Activity.RESULT_OK, Intent().setData(HostContactsProvider.uri(rest)))
            }
            "scan" -> answerTop(SystemScreen.Kind.SCAN) { screen ->
                answer(screen, Activity.RESULT_OK, Intent(SCAN).putExtra("SCAN_RESULT", rest).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
            }
            "consent" -> consent(rest)
            "auth" -> auth(rest)
            "permission" -> permission(rest)
            "installs" -> installs(rest)
            "view" -> view(rest)
            "print" -> answerTop(SystemScreen.Kind.PRINT) { screen ->
                val pages = ShadowPrintSpooler.printTo(File(rest))
                out.println("printed ${screen.intent.getStringExtra(Intent.EXTRA_TITLE)}: $pages page(s) to ${File(rest).absolutePath}")
                answer(screen, Activity.RESULT_OK, null)
            }
            "broadcast" -> {
                app.sendBroadcast(Intent(rest).setPackage(app.packageName))
                out.println("sent $rest")
            }
            "notifications" -> notifications()
            "open-notification" -> openNotification(rest)
            "jobs" -> jobs()
            "release" -> release(rest)
            "alarms" -> alarms(rest == "all")
            "wait" -> {
                settle(atLeastMillis = (rest.toDouble() * 1000).toLong(), maxMillis = 0)
                out.println("waited $rest s")
            }
            "png" -> png(File(rest))
            "desktop-qr" -> desktopQr(rest)
            "phone" -> out.println(LocalAiPhone.command(rest))
            "network" -> network(rest)
            else -> out.println("! unknown command: $verb (help lists the commands)")
        }
    }

    private fun topScreen(): SystemScreen? = screens.lastOrNull()

    private fun answerTop(kind: SystemScreen.Kind, block: (SystemScreen) -> Unit) {
        val screen = topScreen()
        if (screen == null || screen.kind != kind) {
            out.println("! no ${kind.title} is open" + (screen?.let { "; open: ${it.kind.title} (${it.kind.answer})" } ?: ""))
            return
        }
        block(screen)
        out.println("answered ${kind.title}")
    }

    /** The desktop's Settings → Transfer accounts: a pairing QR to send its workspace, or to receive one. */
    private fun desktopQr(rest: String) {
        if (rest != "send" && rest != "receive") return out.println("! desktop-qr send|receive")
        val (text, offer) = DesktopHost.offer(rest == "send")
        out.println("desktop QR (${if (offer.desktopSends) "the desktop sends its workspace" else "the desktop receives"}): $text")
        out.println("desktop comparison code: ${offer.code}")
    }

    private fun pick(rest: String) {
        val screen = topScreen()
        if (screen == null || (screen.kind != SystemScreen.Kind.OPEN && screen.kind != SystemScreen.Kind.CREATE)) {
            out.println("! no file picker is open")
            return
        }
        val file = File(rest).absoluteFile
        val several = rest.split(' ').filter(String::isNotEmpty).map { File(it).absoluteFile }
        // Several files go back as ClipData whether or not the request set
        // Intent.EXTRA_ALLOW_MULTIPLE. Android's picker offers several files only when that extra
        // is true.
        if (screen.kind == SystemScreen.Kind.OPEN && !file.isFile && several.size > 1 && several.all(File::isFile)) {
            val clip = android.content.ClipData.newRawUri("", HostDocumentsProvider.uri(several[0]))
            several.drop(1).forEach { clip.addItem(android.content.ClipData.Item(HostDocumentsProvider.uri(it))) }
            answer(screen, Activity.RESULT_OK, Intent().apply { clipData = clip }.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            return out.println("picked ${several.joinToString(" ")}")
        }
        if (screen.kind == SystemScreen.Kind.OPEN && !file.isFile) {
            out.println("! no such file: $file")
            return
        }
        if (screen.kind == SystemScreen.Kind.CREATE) {
            file.parentFile?.mkdirs()
            file.writeBytes(ByteArray(0))
        }
        val data = Intent().setData(HostDocumentsProvider.uri(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        answer(screen, Activity.RESULT_OK, data)
        out.println("picked $file")
    }

    private fun consent(rest: String) {
        val words = rest.split(' ').filter(String::isNotEmpty)
        val allow = when (words.firstOrNull()) {
            "yes" -> true
            "no" -> false
            else -> {
                out.println("! consent yes [account] | consent no")
                return
            }
        }
        val open = topScreen()?.takeIf { it.kind == SystemScreen.Kind.CONSENT }
        if (allow && open != null && open.intent.getStringExtra(GoogleSignInStandIn.EXTRA_ACCOUNT) == null && words.size < 2) {
            out.println("! the request names no account: consent yes <account>")
            return
        }
        answerTop(SystemScreen.Kind.CONSENT) { screen ->
            val data = GoogleSignInStandIn.answerConsent(screen.intent, allow, words.getOrNull(1))
            answer(screen, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        }
    }

    private fun auth(rest: String) {
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) {
            out.println("! no authentication prompt is open")
            return
        }
        when (rest) {
            "yes" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            "no" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            "fail" -> ShadowBiometricPrompt.failCurrentSessionOnce()
            else -> {
                out.println("! auth yes|no|fail")
                return
            }
        }
        out.println("authentication: $rest")
    }

    /** `permission yes|no` answers the app's permission prompt; `permission NAME yes|no` sets it as Android settings do. */
    private fun permission(rest: String) {
        val words = rest.split(' ').filter(String::isNotEmpty)
        val allow = when (words.lastOrNull()) {
            "yes" -> true
            "no" -> false
            else -> {
                out.println("! permission yes|no, or permission NAME yes|no")
                return
            }
        }
        val screen = topScreen()?.takeIf { it.kind == SystemScreen.Kind.PERMISSION }
        val names = when {
            words.size > 1 -> listOf(words[0].let { if ('.' in it) it else "android.permission.$it" })
            screen != null -> screen.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty().toList()
            else -> {
                out.println("! no permission prompt is open")
                return
            }
        }
        val grants = runtimeGrants()
        names.forEach { name ->
            if (allow) shadowOf(app).grantPermissions(name) else shadowOf(app).denyPermissions(name)
            grants[name] = allow
        }
        saveRuntimeGrants(grants)
        if (words.size == 1 && screen != null) {
            val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            answer(screen, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names.toTypedArray())
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        }
        out.println("permission ${names.joinToString()}: ${if (allow) "granted" else "denied"}")
    }

    /** `installs allow|deny` answers Android's "install unknown apps" page for this app; Android keeps the choice. */
    private fun installs(rest: String) {
        if (rest != "allow" && rest != "deny") return out.println("! installs allow|deny")
        answerTop(SystemScreen.Kind.UNKNOWN_APPS) { screen ->
            val grants = runtimeGrants()
            grants[INSTALLS] = rest == "allow"
            saveRuntimeGrants(grants)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(rest == "allow")
            answer(screen, Activity.RESULT_CANCELED, null)
            out.println("installs from this app: ${if (rest == "allow") "allowed" else "denied"}")
        }
    }

    /** What the installer reads through the URI the app handed it: the package, its size, SHA-256 and signature. */
    private fun handedPackage(intent: Intent): List<String> {
        val bytes = app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
        val copy = File.createTempFile("installer", ".apk").apply { writeBytes(bytes); deleteOnExit() }
        val archive = app.packageManager.getPackageArchiveInfo(copy.path, 0)
        val signature = ApkVerifier.Builder(copy).build().verify()
        return listOf(
            "package: ${archive?.packageName ?: "unreadable"} ${archive?.versionName.orEmpty()} (${archive?.longVersionCode ?: "-"})",
            "APK: ${bytes.size} bytes, SHA-256 ${CoreStore.hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes))}",
            "signature: ${if (signature.isVerified) "verified, " + signature.signerCertificates.joinToString { it.subjectX500Principal.name } else "not verified"}",
        )
    }

    private fun runtimeGrants(): MutableMap<String, Boolean> {
        val properties = Properties()
        if (deviceFile.exists()) deviceFile.inputStream().use(properties::load)
        return properties.stringPropertyNames().filter { it.startsWith("permission.") }
            .associate { it.removePrefix("permission.") to (properties.getProperty(it) == "granted") }.toMutableMap()
    }

    private fun saveRuntimeGrants(grants: Map<String, Boolean>) {
        val properties = Properties()
        grants.forEach { (name, granted) -> properties["permission.$name"] = if (granted) "granted" else "denied" }
        deviceFile.outputStream().use { properties.store(it, "runtime permissions the person answered") }
    }

    /** `network wifi|mobile|none`: the phone's active network as ConnectivityManager reports it; the default-network callbacks are told. */
    private fun network(kind: String) {
        if (kind !in setOf("wifi", "mobile", "none")) return out.println("! network wifi|mobile|none")
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val shadow = shadowOf(manager)
        if (kind == "none") {
            shadow.setDefaultNetworkActive(false)
        } else {
            val wifi = kind == "wifi"
            val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
            shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            shadow.setDefaultNetworkActive(true)
            shadow.setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
        }
        out.println("network: $kind")
    }

    /** Another app asks Android to open a file with this app (ACTION_VIEW of a content URI). */
    private fun view(rest: String) {
        val file = File(rest.substringBefore(' ')).absoluteFile
        if (!file.isFile) {
            out.println("! no such file: $file")
            return
        }
        val type = rest.substringAfter(' ', "").trim().ifEmpty { HostDocumentsProvider.mimeType(file) }
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(HostDocumentsProvider.uri(file), type)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val info = ownActivity(intent)
        if (info == null) {
            out.println("! the app does not open $type")
            return
        }
        intent.component = ComponentName(app.packageName, info.name)
        launch(intent, info, null, -1)
        out.println("opened $file ($type) with ${info.name.substringAfterLast('.')}")
    }

    private fun notificationManager() = app.getSystemService(NotificationManager::class.java)!!

    private fun activeNotifications() =
        Shadow.extract<ShadowNotificationManager>(notificationManager()).activeNotifications.toList()

    private fun notifications() {
        val posted = activeNotifications()
        if (posted.isEmpty()) out.println("no notifications")
        posted.forEachIndexed { index, status ->
            val note = status.notification
            out.println("${index + 1}. ${noteText(note)}")
            note.actions.orEmpty().forEachIndexed { k, action ->
                val input = if (action.remoteInputs.isNullOrEmpty()) "" else " (takes text: = <text>)"
                out.println("   action $k: ${action.title}$input")
            }
        }
    }

    private fun noteText(note: Notification): String {
        val extras = note.extras
        return listOfNotNull(
            extras.getCharSequence(Notification.EXTRA_TITLE),
            extras.getCharSequence(Notification.EXTRA_TEXT),
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.takeIf { it != extras.getCharSequence(Notification.EXTRA_TEXT) },
        ).joinToString(" — ").ifEmpty { "(no text) channel ${note.channelId}" }
    }

    /** `open-notification N [action K] [= text]`: taps notification N, or its action K (with reply text). */
    private fun openNotification(rest: String) {
        val text = rest.substringAfter('=', "").trim().takeIf { '=' in rest }
        val words = rest.substringBefore('=').split(' ').filter(String::isNotEmpty)
        val posted = activeNotifications()
        val status = words.firstOrNull()?.toIntOrNull()?.let { posted.getOrNull(it - 1) }
        if (status == null) {
            out.println("! no such notification (notifications lists them)")
            return
        }
        val note = status.notification
        if (words.getOrNull(1) == "action") {
            val action = words.getOrNull(2)?.toIntOrNull()?.let { note.actions?.getOrNull(it) }
            if (action == null) {
                out.println("! no such action")
                return
            }
            val fill = Intent()
            if (!action.remoteInputs.isNullOrEmpty()) {
                val results = Bundle().apply { putCharSequence(action.remoteInputs[0].resultKey, text.orEmpty()) }
                RemoteInput.addResultsToIntent(action.remoteInputs, fill, results)
            }
            action.actionIntent.send(app, 0, fill)
            out.println("tapped action ${action.title}")
        } else {
            val intent = note.contentIntent ?: run {
                out.println("! the notification opens nothing")
                return
            }
            intent.send()
            if (note.flags and Notification.FLAG_AUTO_CANCEL != 0) notificationManager().cancel(status.tag, status.id)
            out.println("opened notification ${words[0]}")
        }
    }

    /** JobScheduler outlives the app's process: the jobs pending when the device stops wait in the data folder. */
    private fun keepJobs() {
        val parcel = Parcel.obtain()
        try {
            parcel.writeTypedList(app.getSystemService(JobScheduler::class.java)!!.allPendingJobs)
            jobsFile.writeBytes(parcel.marshall())
        } finally {
            parcel.recycle()
        }
    }

    /** Schedules again the jobs that were pending when the device last stopped. */
    private fun restoreJobs() {
        if (!jobsFile.exists()) return
        val parcel = Parcel.obtain()
        try {
            val bytes = jobsFile.readBytes()
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            parcel.createTypedArrayList(JobInfo.CREATOR)!!.forEach(app.getSystemService(JobScheduler::class.java)!!::schedule)
        } finally {
            parcel.recycle()
        }
    }

    /** Runs every job the app scheduled, each once, as JobScheduler would when its constraints are met. */
    private fun jobs() {
        // Each pending job starts at once, whatever its constraints (network, charging, idle, a
        // minimum delay). Android waits until they are met. A job still running after 60 s gets
        // onStopJob.
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        val pending = scheduler.allPendingJobs
        if (pending.isEmpty()) out.println("no jobs pending")
        pending.forEach { info ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.service.className, true, app.classLoader) as Class<JobService>
            val controller = Robolectric.buildService(type).create()
            val service = controller.get()
            // The job's network is null here even for a job that requires one, whereas Android
            // hands such a job the network that satisfied its constraint through getNetwork().
            val parameters = JobParameters(
                null, null, info.id, info.extras, info.transientExtras, info.clipData, info.clipGrantFlags,
                false, info.isExpedited, info.isUserInitiated, null, null, null,
            )
            val shadow = Shadow.extract<ShadowJobService>(service)
            val more = service.onStartJob(parameters)
            val start = System.nanoTime()
            while (more && !shadow.isJobFinished && System.nanoTime() - start < 60_000_000_000L) settle(quietMillis = 50, maxMillis = 500)
            val outcome = when {
                !more || shadow.isJobFinished -> if (shadow.isRescheduleNeeded) "finished, asks to run again" else "finished"
                else -> "still running after 60 s: stopped".also { service.onStopJob(parameters) }
            }
            if (!info.isPeriodic && (!more || shadow.isJobFinished) && !shadow.isRescheduleNeeded) scheduler.cancel(info.id)
            controller.destroy()
            out.println("job ${info.id} (${type.simpleName}): $outcome")
        }
    }

    /** `release <versionCode> <versionName> [other-key|wrong-hash] [slow]`: the release host offers a new build of the app. */
    private fun release(rest: String) {
        val words = rest.split(' ').filter(String::isNotEmpty)
        val code = words.getOrNull(0)?.toLongOrNull()
        if (code == null || words.size < 2) {
            out.println("! release <versionCode> <versionName> [other-key|wrong-hash] [slow]")
            return
        }
        val apk = UpdateHost.publish(code, words[1], otherKey = "other-key" in words, wrongHash = "wrong-hash" in words, slowly = "slow" in words)
        out.println("released ${apk.name} (${apk.length()} bytes) on ${UpdateHost.RELEASE_HOST}, offered by ${UpdateHost.FEED_HOST}")
    }

    /** Fires the alarms that are due (all of them with `alarms all`), as AlarmManager would. */
    @Suppress("DEPRECATION")
    private fun alarms(all: Boolean) {
        val manager = Shadow.extract<ShadowAlarmManager>(app.getSystemService(AlarmManager::class.java))
        val scheduled = manager.scheduledAlarms.toList()
        if (scheduled.isEmpty()) out.println("no alarms set")
        // Alarms fire only when this command runs, and `alarms all` also fires those not yet due.
        // Android fires each alarm by itself at its trigger time.
        scheduled.forEach { alarm ->
            val now = when (alarm.type) {
                AlarmManager.RTC, AlarmManager.RTC_WAKEUP -> System.currentTimeMillis()
                else -> SystemClock.elapsedRealtime()
            }
            val due = alarm.triggerAtTime <= now
            if (due || all) {
                manager.fireAlarm(alarm)
                out.println("fired alarm ${alarm.operation?.let { shadowOf(it).savedIntent?.component?.shortClassName } ?: alarm.tag}")
            } else {
                out.println("alarm due in ${(alarm.triggerAtTime - now) / 1000} s: not fired (alarms all fires it now)")
            }
        }
    }

    // The screen

    /** The visible windows, bottom to top: the top activity's and the app windows above it (dialogs, popups). */
    @Suppress("DEPRECATION")
    private fun windows(): List<Pair<View, WindowManager.LayoutParams>> {
        val global = WindowManagerGlobal.getInstance()
        val views = ReflectionHelpers.getField<List<View>>(global, "mViews").toList()
        val params = ReflectionHelpers.getField<List<WindowManager.LayoutParams>>(global, "mParams").toList()
        val top = stack.lastOrNull()?.takeIf { it.state != Running.State.STOPPED }?.activity?.window?.decorView
        return views.zip(params).filter { (view, param) ->
            val activityWindow = stack.any { it.activity.window?.decorView === view }
            view.visibility == View.VISIBLE && param.type != WindowManager.LayoutParams.TYPE_TOAST &&
                (if (activityWindow) view === top else top != null)
        }
    }

    private fun screen() {
        screens.lastOrNull()?.let { screen ->
            out.println("== Android: ${screen.kind.title} ==")
            describe(screen.intent).forEach { out.println(it) }
            out.println("answer: ${screen.kind.answer}")
            return
        }
        val top = stack.lastOrNull()
        if (top == null || top.state == Running.State.STOPPED) {
            out.println("== home screen: the app is ${if (top == null) "closed" else "in the background"} (launch opens it) ==")
            return
        }
        windows().forEach { (root, _) ->
            val activity = stack.firstOrNull { it.activity.window?.decorView === root }?.activity
            out.println(if (activity != null) "== ${activity.javaClass.simpleName} ==" else "== dialog ==")
            lines(root).forEach(out::println)
        }
        ShadowBiometricPrompt.getCurrentPrompt()?.let { prompt ->
            out.println("== Android: authentication prompt ==")
            listOfNotNull(prompt.title, prompt.subtitle, prompt.description).forEach { out.println(it) }
            out.println("answer: auth yes | auth no | auth fail")
        }
    }

    private fun describe(intent: Intent): List<String> = listOfNotNull(
        intent.action?.let { "action: $it" },
        intent.type?.let { "type: $it" },
        intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.let { "types: ${it.joinToString()}" },
        intent.getStringExtra(Intent.EXTRA_TITLE)?.let { "suggested name: $it" },
        intent.data?.let { "data: $it" },
        intent.getStringExtra(GoogleSignInStandIn.EXTRA_ACCOUNT)?.let { "account: $it" },
        intent.getStringArrayListExtra(GoogleSignInStandIn.EXTRA_SCOPES)?.let { "scopes: ${it.joinToString(" ")}" },
        intent.getStringExtra("PROMPT_MESSAGE")?.let { "prompt: $it" },
        intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.let { "permissions: ${it.joinToString()}" },
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "chooser for: ${it.action} ${it.type ?: ""} ${it.data ?: ""}".trim() },
    ) + if (intent.type == APK) handedPackage(intent) else emptyList()

    private fun label(view: View): String = when (view) {
        is TextView -> view.text?.toString().orEmpty().ifBlank { view.contentDescription?.toString().orEmpty() }
        else -> view.contentDescription?.toString().orEmpty()
    }.trim()

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(label(view)).filter(String::isNotEmpty)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf(label(view)).filter(String::isNotEmpty)
    }

    private fun state(view: View): String = buildString {
        if (!view.isEnabled) append(" (disabled)")
        if (view.isSelected) append(" (selected)")
    }

    private fun lines(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val state = state(view)
        return when {
            view is EditText -> {
                val masked = view.inputType and InputType.TYPE_MASK_VARIATION in PASSWORDS
                val value = view.text.toString().let { if (masked) "•".repeat(it.length) else it }
                listOf("[field: ${view.hint ?: view.contentDescription ?: ""}] = $value$state")
            }
            view is CompoundButton -> listOf("[${if (view.isChecked) "x" else " "}] ${label(view)}$state")
            view is TextView -> label(view).takeIf(String::isNotEmpty)
                ?.let { listOf(if (tappable(view)) "[$it]$state" else it + state.takeIf { view.isSelected }.orEmpty()) }
                .orEmpty()
            view is ViewGroup && tappable(view) && view !is AdapterView<*> ->
                listOf("[${texts(view).ifEmpty { listOf(label(view)) }.joinToString(" · ")}]$state")
            view is ViewGroup -> (0 until view.childCount).flatMap { lines(view.getChildAt(it)) }.let { children ->
                if (view.parent is AdapterView<*> && children.isNotEmpty()) listOf("[${texts(view).joinToString(" · ")}]$state") else children
            }
            label(view).isNotEmpty() -> listOf(if (tappable(view)) "[${label(view)}]$state" else "(${label(view)})")
            else -> emptyList()
        }
    }

    private fun tappable(view: View) = view.isClickable || view.parent is AdapterView<*>

    // Touch and keys

    /** The shown views under [root], [root] first. */
    private fun shown(root: View): List<View> = if (!root.isShown) emptyList() else
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { shown(root.getChildAt(it)) } else emptyList()

    /** Views of the top window whose visible text or content description is [text]. */
    private fun find(root: View, text: String): List<View> {
        val all = shown(root)
        val wanted = text.trim()
        val byText = all.filter { it is TextView && it.text.toString().trim() == wanted }
        val byDescription = all.filter { it.contentDescription?.toString()?.trim() == wanted }
        return (byText + byDescription).ifEmpty {
            all.filter { label(it).equals(wanted, ignoreCase = true) }
        }.ifEmpty {
            all.filter { it is TextView && it.text.toString().contains(wanted, ignoreCase = true) }
        }.distinct()
    }

    private fun topWindow(): View? = windows().lastOrNull()?.first

    /** Whether Android's own screen or prompt covers the app, so that touches do not reach it; says which. */
    private fun covered(): Boolean {
        val screen = topScreen()
        val text = when {
            screen != null -> "${screen.kind.title} is open: ${screen.kind.answer}"
            ShadowBiometricPrompt.getCurrentPrompt() != null -> "the authentication prompt is open: auth yes|no|fail, or back"
            else -> return false
        }
        out.println("! $text")
        return true
    }

    private fun tap(rest: String, hold: Boolean = false) {
        if (covered()) return
        val index = Regex(" #(\\d+)$").find(rest)?.groupValues?.get(1)?.toInt() ?: 1
        val text = rest.replace(Regex(" #\\d+$"), "")
        val root = topWindow() ?: run {
            out.println("! the app is not on screen")
            return
        }
        val found = find(root, text)
        val view = found.getOrNull(index - 1) ?: run {
            out.println(if (found.isEmpty()) "! nothing on the screen reads \"$text\"" else "! only ${found.size} match \"$text\"")
            return
        }
        // The click goes straight to the view with no touch at a point on the screen. A view
        // scrolled out of sight, or covered by another view in the same window, can still be
        // tapped, unlike with a finger on a phone.
        var target: View? = view
        while (target != null && !target.isClickable && target.parent !is AdapterView<*>) target = target.parent as? View
        if (target == null) {
            out.println("! \"$text\" is not a control")
            return
        }
        if (!target.isEnabled) {
            out.println("! \"$text\" is disabled")
            return
        }
        val list = target.parent as? AdapterView<*>
        if (list != null && !target.isClickable) {
            val position = list.getPositionForView(target)
            list.performItemClick(target, position, list.getItemIdAtPosition(position))
        } else if (hold) {
            target.performLongClick()
        } else {
            target.performClick()
        }
        out.println((if (hold) "held" else "tapped") + " \"$text\"" + if (found.size > 1) " (1 of ${found.size}: add #N for another)" else "")
    }

    private fun field(label: String): EditText? {
        val root = topWindow() ?: return null
        val all = mutableListOf<View>()
        fun walk(view: View) {
            if (!view.isShown) return
            all += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
        val fields = all.filterIsInstance<EditText>()
        val wanted = label.trim()
        fields.firstOrNull { it.hint?.toString()?.trim().equals(wanted, ignoreCase = true) }?.let { return it }
        fields.firstOrNull { it.contentDescription?.toString()?.trim().equals(wanted, ignoreCase = true) }?.let { return it }
        all.forEachIndexed { index, view ->
            if (view is TextView && view !is EditText && view.text.toString().trim().equals(wanted, ignoreCase = true)) {
                if (view.labelFor != View.NO_ID) root.findViewById<View>(view.labelFor)?.let { if (it is EditText) return it }
                all.drop(index + 1).firstOrNull { it is EditText }?.let { return it as EditText }
            }
        }
        return fields.filter { it.hint?.toString()?.contains(wanted, ignoreCase = true) == true }.singleOrNull()
    }

    private fun type(rest: String) {
        if ('=' !in rest) {
            out.println("! type <hint or label> = <text>")
            return
        }
        if (covered()) return
        val label = rest.substringBefore('=').trim()
        val text = rest.substringAfter('=').removePrefix(" ")
        val field = field(label) ?: run {
            out.println("! no field with hint or label \"$label\"")
            return
        }
        if (!field.isEnabled) {
            out.println("! \"$label\" is disabled")
            return
        }
        // The field's whole text is replaced in one setText with no key events. A key listener on
        // the field sees nothing of it, whereas a keyboard would deliver the text through its
        // input connection.
        field.requestFocus()
        field.setText(text)
        field.setSelection(field.text.length)
        out.println("typed into \"$label\"")
    }

    /** The keyboard's action key (Done, Search, Send) on a field. */
    private fun submit(label: String) {
        if (covered()) return
        val field = field(label) ?: run {
            out.println("! no field with hint or label \"$label\"")
            return
        }
        val action = (field.imeOptions and EditorInfo.IME_MASK_ACTION).takeIf { it != EditorInfo.IME_ACTION_UNSPECIFIED }
            ?: EditorInfo.IME_ACTION_DONE
        field.onEditorAction(action)
        out.println("submitted \"$label\"")
    }

    private fun scroll(direction: String) {
        if (covered()) return
        val root = topWindow() ?: return
        val down = direction != "up"
        fun first(view: View): View? = when {
            !view.isShown -> null
            view is ScrollView || view is AbsListView -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { first(view.getChildAt(it)) }
            else -> null
        }
        when (val scroller = first(root)) {
            // The console draws no frames between commands: the page moves at once, not over a smooth scroll's frames.
            is ScrollView -> scroller.apply { isSmoothScrollingEnabled = false }.pageScroll(if (down) View.FOCUS_DOWN else View.FOCUS_UP)
            is AbsListView -> scroller.scrollListBy(if (down) scroller.height * 4 / 5 else -scroller.height * 4 / 5)
            else -> {
                out.println("! nothing scrolls here")
                return
            }
        }
        out.println("scrolled ${if (down) "down" else "up"}")
    }

    /** A finger drawn across the view showing <text>, from near one of its edges to near the other. */
    private fun swipe(rest: String) {
        if (covered()) return
        val direction = rest.substringBefore(' ')
        val text = rest.substringAfter(' ', "").trim()
        val root = topWindow()
        val view = root?.let { find(it, text).firstOrNull() }
        if (direction !in setOf("left", "right") || view == null) {
            out.println(if (view == null && root != null && text.isNotEmpty()) "! nothing on the screen reads \"$text\"" else "! swipe left|right <text>")
            return
        }
        view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height), true)
        val at = IntArray(2).also(view::getLocationInWindow)
        val y = at[1] + view.height / 2f
        val (from, to) = (at[0] + view.width * 0.9f to at[0] + view.width * 0.1f).let { if (direction == "left") it else it.second to it.first }
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, step: Int) {
            val event = MotionEvent.obtain(start, start + step * 16L, action, x, y, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, from, 0)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, from + (to - from) * it / 10, it) }
        touch(MotionEvent.ACTION_UP, to, 11)
        out.println("swiped $direction on \"$text\"")
    }

    /** A finger on the link reading <text> or going to <address>: in a shown message body, or a text's link span. */
    private fun link(wanted: String) {
        if (covered()) return
        val shown = shown(topWindow() ?: return out.println("! the app is not on screen"))
        shown.filterIsInstance<WebView>().firstNotNullOfOrNull { Shadow.extract<ShadowRenderingWebView>(it).tapLink(wanted) }
            ?.let { return out.println("tapped the link to $it") }
        shown.filterIsInstance<TextView>().forEach { view ->
            val text = view.text as? Spanned ?: return@forEach
            val span = text.getSpans(0, text.length, ClickableSpan::class.java).firstOrNull {
                text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString().trim().equals(wanted, true) || (it as? URLSpan)?.url == wanted
            } ?: return@forEach
            span.onClick(view)
            return out.println("tapped the link \"${text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))}\"")
        }
        out.println("! no link on the screen reads or goes to \"$wanted\"")
    }

    @Suppress("DEPRECATION")
    private fun back() {
        topScreen()?.let { screen ->
            if (screen.kind == SystemScreen.Kind.PRINT) ShadowPrintSpooler.cancel()
            answer(screen, Activity.RESULT_CANCELED, null)
            out.println("back: closed ${screen.kind.title}")
            return
        }
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            out.println("back: cancelled the authentication prompt")
            return
        }
        val window = topWindow()
        if (window != null && stack.none { it.activity.window?.decorView === window }) {
            // As on a phone, Back is a key sent to the window on top, so a dialog's key listener gets it first.
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { window.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            out.println("back: dialog")
            return
        }
        val top = stack.lastOrNull()?.takeIf { it.resumed } ?: run {
            out.println("! the app is not on screen")
            return
        }
        val activity = top.activity
        activity.onBackPressed()
        // Android 12 and later move a root launcher activity's task back instead of finishing it.
        if (!activity.isFinishing && shadowOf(activity).isTaskMovedToBack) {
            ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false)
            background(top)
        }
        out.println("back")
    }

    // Pictures

    private fun png(file: File) {
        val top = stack.lastOrNull()?.takeIf { it.resumed && screens.isEmpty() } ?: run {
            out.println("! the app is not on screen")
            return
        }
        val base = top.activity.window.decorView
        val width = base.width.coerceAtLeast(1)
        val height = base.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        var secure = 0
        windows().forEach { (root, params) ->
            if (root !== base && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val x = if (root === base) 0 else place(params.gravity and Gravity.HORIZONTAL_GRAVITY_MASK, width, root.width, Gravity.LEFT, Gravity.RIGHT)
            val y = if (root === base) 0 else place(params.gravity and Gravity.VERTICAL_GRAVITY_MASK, height, root.height, Gravity.TOP, Gravity.BOTTOM)
            canvas.save()
            canvas.translate(x.toFloat(), y.toFloat())
            if (params.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) {
                // Android keeps secure windows out of screenshots; so does the host.
                canvas.clipRect(0, 0, root.width, root.height)
                canvas.drawColor(Color.BLACK)
                secure++
            } else {
                root.draw(canvas)
            }
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("saved ${file.absolutePath} (${width}x$height)" + if (secure > 0) "; $secure secure window(s) black, as in an Android screenshot" else "")
    }

    private fun place(gravity: Int, total: Int, size: Int, start: Int, end: Int) = when (gravity and (start or end)) {
        start -> 0
        end -> total - size
        else -> (total - size) / 2
    }.coerceAtLeast(0)

    // Reports

    /** Tells what changed outside the screen: system screens, prompts, notifications, toasts, the app closing. */
    private fun announce() {
        screens.forEach { screen ->
            val key = "screen@" + System.identityHashCode(screen)
            if (announced.add(key)) out.println("[android] the app opened ${screen.kind.title}: answer with ${screen.kind.answer}")
        }
        val current = ShadowBiometricPrompt.getCurrentPrompt()
        if (current != null && current !== prompt) out.println("[android] authentication prompt \"${current.title}\": answer with auth yes|no|fail")
        prompt = current
        activeNotifications().forEachIndexed { index, status ->
            if (announced.add("note:${status.key}:${status.postTime}")) out.println("[android] notification ${index + 1}: ${noteText(status.notification)}")
        }
        val shown = shadowOf(app).shownToasts
        shown.drop(toasts).forEach { toast ->
            out.println("[toast] " + ReflectionHelpers.getField<String?>(Shadow.extract(toast), "text"))
        }
        toasts = shown.size
        if (stack.isEmpty() && announced.add("closed:${System.identityHashCode(stack)}")) {
            out.println("[android] the app closed (launch opens it again)")
        } else if (stack.isNotEmpty()) {
            announced.remove("closed:${System.identityHashCode(stack)}")
        }
    }

    private fun report(failure: Throwable) {
        val cause = generateSequence(failure) { it.cause }.last()
        out.println("! the app failed: $cause")
        System.err.println("device: the app failed")
        failure.printStackTrace()
    }

    companion object {
        /** Permissions the person grants at run time; the others are granted at install. */
        val RUNTIME = setOf(
            "android.permission.POST_NOTIFICATIONS",
            "android.permission.CAMERA",
            "android.permission.READ_CONTACTS",
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR",
        )

        val PASSWORDS = setOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_NUMBER_VARIATION_PASSWORD,
        )

        val HELP = """
            screen                         the screen's visible text: [controls], [field: hint] = text, [x] checked, (disabled)
            tap <text> [#N]                tap the control showing <text> or with that content description (N-th match)
            hold <text> [#N]               press and hold the control (a long press)
            type <hint or label> = <text>  put <text> in a field
            submit <hint or label>         the keyboard's action key on a field
            scroll down|up                 scroll the first scrolling view
            swipe left|right <text>        draw a finger across the view showing <text>
            link <text or address>         tap a link in a shown message body or a text with links
            back | home | launch           the Back key, the Home key, the app's launcher icon
            pick <file> [<file>…]          answer the file picker (open: existing file(s); save: where to write)
            contact <address>              answer the contact picker with an email address
            scan <text>                    answer the QR camera with the code's text
            desktop-qr send|receive        the desktop's pairing QR text (it sends its workspace, or receives one)
            consent yes [account] | no     answer Google's consent screen
            auth yes|no|fail               answer the fingerprint / screen lock prompt
            permission yes|no              answer the app's permission request
            permission <NAME> yes|no       set a permission as in Android settings (e.g. POST_NOTIFICATIONS)
            installs allow|deny            answer Android's "install unknown apps" page for this app
            view <file> [mime]             another app opens <file> with this app (e.g. an .eml file)
            print <file.pdf>               answer the print dialog with Save as PDF
            broadcast <action>             send a broadcast to the app (e.g. android.intent.action.BOOT_COMPLETED)
            notifications                  list posted notifications
            open-notification N [action K] [= text]   tap notification N, or its action K (with reply text)
            jobs                           run the app's pending JobScheduler jobs once
            alarms [all]                   fire the app's alarms that are due (or all of them)
            release <code> <name> [other-key|wrong-hash] [slow]  the release host offers that build of the app (feed and signed APK)
            wait <seconds>                 let the device run for that long
            network wifi|mobile|none       change the phone's active network (Wi-Fi, mobile data, or none)
            phone [battery N | charging on|off | power-save on|off | heat 0-6 | ram <free GB> [<total GB>]]  show or change the phone's readings
            png <file>                     save a picture of the screen
            quit                           stop the device (also at end of input)
        """.trimIndent()
    }
}
