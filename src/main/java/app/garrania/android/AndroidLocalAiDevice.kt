/*
 * Gathers device state (memory, battery, charging, lock and screen state, power saving, thermal
 * status, peak RSS, foreground and workspace flags) into snapshots, and turns system callbacks
 * into LocalAiDeviceEvent notifications. sample builds one snapshot, and nativeObservation
 * serializes it to JSON together with the safety epoch and the count of live observations. observe
 * must run on the main thread. It registers lifecycle, broadcast, memory, thermal and timer
 * sources, and returns a single closer that removes them in reverse order. The foreground and
 * workspace flags and the safety epoch are atomics shared between sample, observe's callbacks and
 * setWorkspaceOpen. nativeRuntimeDigest separately hashes a native library stored in the APK.
 */
package app.garrania.android

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile
import org.json.JSONException
import org.json.JSONObject

/** Samples Android device state and publishes changes to native observers. */
class AndroidLocalAiDevice(
    private val activity: FragmentActivity,
    workspaceInitiallyOpen: Boolean,
) : LocalAiDevicePort {
    private val appContext = activity.applicationContext
    /**
     * Read into every snapshot and written only by setWorkspaceOpen.
     */
    private val workspaceOpen = AtomicBoolean(workspaceInitiallyOpen)
    /**
     * Seeded at construction, then refreshed by sample on the main thread and by the lifecycle
     * callbacks that observe registers.
     */
    private val foreground = AtomicBoolean(
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
    )
    /**
     * Incremented once per observe call and decremented by that call's closer, then reported as
     * "observers" in nativeObservation.
     */
    private val nativeObservers = AtomicInteger(0)
    /**
     * Never reset or decremented. It rises on every workspace close and on every non-CHANGED event
     * that an open observation publishes.
     */
    private val safetyEpoch = AtomicLong(0L)
    /**
     * Maps an ABI to its cached digest. The map is not thread-safe, so nativeRuntimeDigest
     * synchronizes on the map itself.
     */
    private val nativeRuntimeDigests = linkedMapOf<String, ByteArray>()
    /**
     * The binding is built only when nativeInstallationBinding is first called.
     */
    private val installationBinding by lazy { LocalAiInstallationBinding(appContext) }
    private val main = Handler(Looper.getMainLooper())
    /**
     * The !! makes construction throw if any of these four system services is unavailable.
     */
    private val manager = appContext.getSystemService(ActivityManager::class.java)!!
    private val power = appContext.getSystemService(PowerManager::class.java)!!
    private val battery = appContext.getSystemService(BatteryManager::class.java)!!
    private val keyguard = appContext.getSystemService(KeyguardManager::class.java)!!
    private val workspaceObservers = CopyOnWriteArrayList<(LocalAiDeviceEvent) -> Unit>()
    /**
     * The identity is the lowercase hex of SHA-256 (64 characters) over four newline-joined build
     * fields, so an OS update or a new security patch yields a different value.
     */
    private val identity = MessageDigest.getInstance("SHA-256").digest(
        listOf(
            Build.FINGERPRINT,
            Build.VERSION.SDK_INT.toString(),
            Build.VERSION.SECURITY_PATCH,
            Build.SUPPORTED_ABIS.joinToString(","),
        ).joinToString("\n").toByteArray(),
    ).joinToString("") { "%02x".format(it) }
    /**
     * The device counts as physical unless any one marker matches; for example, HARDWARE "ranchu"
     * alone makes this false.
     */
    private val physical = !(
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator", ignoreCase = true) ||
            Build.HARDWARE in setOf("goldfish", "ranchu") ||
            Build.MODEL.contains("emulator", ignoreCase = true) ||
            Build.PRODUCT.startsWith("sdk") ||
            Build.PRODUCT.contains("gphone", ignoreCase = true)
        )

    /**
     * Leaving the workspace advances the safety epoch and notifies every
     * workspace observer with [LocalAiDeviceEvent.LOCKED].
     */
    fun setWorkspaceOpen(value: Boolean) {
        // The flag is set before observers run, so a snapshot taken inside a LOCKED handler
        // already sees the workspace as closed.
        workspaceOpen.set(value)
        // Opening the workspace neither advances the epoch nor notifies anyone, and each close
        // advances it again, even when the workspace is already closed.
        if (!value) safetyEpoch.incrementAndGet()
        // Each entry is the publish function of an open observation, and publish bumps the epoch
        // again for LOCKED. With two open observations, one close raises the epoch by 1 + 2 = 3.
        if (!value) workspaceObservers.forEach { it(LocalAiDeviceEvent.LOCKED) }
    }

    /**
     * May be called from any thread. Off the main thread, foreground is the last value stored by
     * the lifecycle callbacks or by a previous main-thread sample.
     */
    override fun sample(): LocalAiDeviceSnapshot {
        // The lifecycle state is only refreshed when sampled on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            foreground.set(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        // getMemoryInfo fills the new MemoryInfo in place.
        val memory = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        // Registering a null receiver only returns the current sticky battery intent. If there is
        // no such intent, charging stays null.
        val charging = appContext.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        )?.let { intent ->
            // A missing or negative plugged extra leaves the charging state unknown.
            val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            // Zero means running on battery (false), and any positive plug type means charging
            // (true).
            if (plugged < 0) null else plugged != 0
        }
        // Any capacity outside 0..100, such as an error value, becomes null.
        val batteryPercent = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            .takeIf { it in 0..100 }
        // Zero or negative counter readings become null, so an empty counter looks the same as an
        // unsupported one.
        val nanoWattHours = battery.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)
            .takeIf { it > 0L }
        // deviceUnlocked is true only when neither the device nor the keyguard is locked and the
        // screen is interactive.
        return LocalAiDeviceSnapshot(
            identity = identity,
            physical = physical,
            elapsedMs = SystemClock.elapsedRealtime(),
            totalRamBytes = memory.totalMem,
            availableRamBytes = memory.availMem,
            lowMemory = memory.lowMemory,
            foreground = foreground.get(),
            workspaceOpen = workspaceOpen.get(),
            deviceUnlocked = !keyguard.isDeviceLocked &&
                !keyguard.isKeyguardLocked &&
                power.isInteractive,
            powerSave = power.isPowerSaveMode,
            charging = charging,
            batteryPercent = batteryPercent,
            thermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Below API 29 the thermal status is always null.
                Thermal29.status(power)
            } else {
                null
            },
            peakRssBytes = processPeakRss(),
            remainingEnergyNanoWh = nanoWattHours,
        )
    }

    /**
     * check throws IllegalStateException when called off the main thread. The returned closer may
     * be called from any thread and does nothing after its first call.
     */
    override fun observe(changed: (LocalAiDeviceEvent) -> Unit): AutoCloseable {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Local AI task admission must run on the activity thread."
        }
        val closed = AtomicBoolean(false)
        val closers = CopyOnWriteArrayList<AutoCloseable>()
        // compareAndSet lets only the first close run the closers. They run newest first, and
        // runCatching stops one failing unregister from skipping the rest.
        val all = AutoCloseable {
            if (closed.compareAndSet(false, true)) {
                closers.asReversed().forEach { runCatching { it.close() } }
                closers.clear()
            }
        }
        try {
            // Events that arrive after close, for example from a callback already in flight, are
            // dropped here.
            fun publish(event: LocalAiDeviceEvent) {
                if (!closed.get()) {
                    // Any event other than CHANGED advances the safety epoch.
                    if (event != LocalAiDeviceEvent.CHANGED) safetyEpoch.incrementAndGet()
                    changed(event)
                }
            }
            // The count is paired with its closer at once, so a failure later in registration
            // undoes it through all.close().
            nativeObservers.incrementAndGet()
            closers.add(AutoCloseable { nativeObservers.decrementAndGet() })
            // The same lambda instance is kept so that the closer can remove exactly this entry.
            val workspaceObserver: (LocalAiDeviceEvent) -> Unit = { publish(it) }
            workspaceObservers += workspaceObserver
            closers.add(AutoCloseable { workspaceObservers -= workspaceObserver })
            val lifecycle = object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    foreground.set(true)
                    publish(LocalAiDeviceEvent.CHANGED)
                }

                // Pause and stop both publish PAUSED, so an ordinary move to the background emits
                // PAUSED twice and advances the epoch by two.
                override fun onPause(owner: LifecycleOwner) {
                    foreground.set(false)
                    publish(LocalAiDeviceEvent.PAUSED)
                }

                override fun onStop(owner: LifecycleOwner) {
                    foreground.set(false)
                    publish(LocalAiDeviceEvent.PAUSED)
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    foreground.set(false)
                    publish(LocalAiDeviceEvent.DESTROYED)
                }
            }
            // The lifecycle replays events up to the current state to a new observer, so an
            // already-resumed activity triggers onResume and a CHANGED event right away.
            activity.lifecycle.addObserver(lifecycle)
            closers.add(
                AutoCloseable {
                    // Lifecycle observers must be removed on the main thread, so a close from
                    // another thread posts the removal to the main looper.
                    if (Looper.myLooper() === Looper.getMainLooper()) {
                        activity.lifecycle.removeObserver(lifecycle)
                    } else {
                        main.post { activity.lifecycle.removeObserver(lifecycle) }
                    }
                },
            )
            // Screen-off maps to LOCKED and power-connected to POWER_CONNECTED. Battery,
            // screen-on, user-present, power-disconnected and power-save broadcasts all map to
            // CHANGED.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    publish(
                        when (intent.action) {
                            Intent.ACTION_SCREEN_OFF -> LocalAiDeviceEvent.LOCKED
                            Intent.ACTION_POWER_CONNECTED -> LocalAiDeviceEvent.POWER_CONNECTED
                            else -> LocalAiDeviceEvent.CHANGED
                        },
                    )
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_BATTERY_CHANGED)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
                addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            }
            // Not exported, so only the system and this app can deliver these broadcasts to the
            // receiver.
            ContextCompat.registerReceiver(
                appContext,
                receiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            closers.add(AutoCloseable { appContext.unregisterReceiver(receiver) })
            val component = object : ComponentCallbacks2 {
                override fun onConfigurationChanged(config: Configuration) = Unit

                override fun onLowMemory() = publish(LocalAiDeviceEvent.MEMORY_PRESSURE)

                override fun onTrimMemory(level: Int) {
                    // Every level from RUNNING_MODERATE upward counts as pressure, including
                    // UI_HIDDEN, which arrives when the app's UI leaves the screen.
                    if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
                        publish(LocalAiDeviceEvent.MEMORY_PRESSURE)
                    }
                }
            }
            appContext.registerComponentCallbacks(component)
            closers.add(AutoCloseable { appContext.unregisterComponentCallbacks(component) })
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The thermal closer is added only on API 29 and later, alongside the other
                // closers.
                closers += Thermal29.observe(power) { status ->
                    // Only NONE and LIGHT count as ordinary changes; every other
                    // status is reported as thermal pressure.
                    publish(
                        if (status in PowerManager.THERMAL_STATUS_NONE..PowerManager.THERMAL_STATUS_LIGHT) {
                            LocalAiDeviceEvent.CHANGED
                        } else {
                            LocalAiDeviceEvent.THERMAL_PRESSURE
                        },
                    )
                }
            }
            // Periodic CHANGED events on a daemon thread for state without a callback.
            val executor = ScheduledThreadPoolExecutor(1) { runnable ->
                Thread(runnable, "local-ai-device").apply { isDaemon = true }
            }.apply { removeOnCancelPolicy = true }
            // The shutdown closer is added before scheduling, so a failure in
            // scheduleWithFixedDelay still stops the thread.
            closers.add(AutoCloseable { executor.shutdownNow() })
            // These events come from the worker thread, so changed must cope with calls from both
            // this thread and the main thread.
            executor.scheduleWithFixedDelay(
                { publish(LocalAiDeviceEvent.CHANGED) },
                250L,
                250L,
                TimeUnit.MILLISECONDS,
            )
            // The initial CHANGED event prompts the caller to take a snapshot at once.
            publish(LocalAiDeviceEvent.CHANGED)
            return all
        } catch (error: Exception) {
            // Sources that were already registered are removed in reverse order before the
            // original error is rethrown.
            all.close()
            throw error
        }
    }

    /** A fresh snapshot serialized as UTF-8 JSON for the native side. */
    @Throws(JSONException::class)
    fun nativeObservation(): ByteArray {
        val snapshot = sample()
        // Absent values become JSONObject.NULL, so every key is always present. toByteArray()
        // encodes the text as UTF-8.
        return JSONObject()
            .put("identity", snapshot.identity)
            .put("physical", snapshot.physical)
            .put("elapsed_ms", snapshot.elapsedMs)
            .put("total_ram_bytes", snapshot.totalRamBytes)
            .put("available_ram_bytes", snapshot.availableRamBytes)
            .put("low_memory", snapshot.lowMemory)
            .put("foreground", snapshot.foreground)
            .put("workspace_open", snapshot.workspaceOpen)
            .put("device_unlocked", snapshot.deviceUnlocked)
            .put("power_save", snapshot.powerSave)
            .put("charging", snapshot.charging ?: JSONObject.NULL)
            .put("battery_percent", snapshot.batteryPercent ?: JSONObject.NULL)
            .put("thermal_status", snapshot.thermalStatus ?: JSONObject.NULL)
            .put("peak_rss_bytes", snapshot.peakRssBytes ?: JSONObject.NULL)
            .put("remaining_energy_nano_wh", snapshot.remainingEnergyNanoWh ?: JSONObject.NULL)
            .put("safety_epoch", safetyEpoch.get())
            .put("observers", nativeObservers.get())
            .toString()
            .toByteArray()
    }

    /**
     * The incremental SHA-256 of the installed package's native runtime for
     * [abi], cached for the lifetime of the process.
     */
    fun nativeRuntimeDigest(abi: String): ByteArray = synchronized(nativeRuntimeDigests) {
        // Any other ABI throws IllegalArgumentException.
        require(abi == "arm64-v8a" || abi == "x86_64")
        // A cache hit returns a copy, so callers cannot change the cached bytes.
        nativeRuntimeDigests[abi]?.let { return it.copyOf() }
        val digest = MessageDigest.getInstance("SHA-256")
        ZipFile(appContext.applicationInfo.sourceDir).use { apk ->
            val entry = apk.getEntry("lib/$abi/libstrips_android_core.so")
                ?: error("LOCAL-AI-RUNTIME")
            // The declared size must be between 1 and 134,217,728 bytes (1 shl 27). An unknown
            // size (-1) fails here.
            val expectedBytes = entry.size.takeIf { it in 1..(1L shl 27) }
                ?: error("LOCAL-AI-RUNTIME")
            apk.getInputStream(entry).use { input ->
                val buffer = ByteArray(64 * 1024)
                var hashed = 0L
                while (true) {
                    // The entry is read in 64 KiB chunks, and the stream fails as soon as the
                    // running total exceeds the declared size.
                    val read = input.read(buffer)
                    if (read < 0) break
                    hashed += read
                    check(hashed <= expectedBytes)
                    digest.update(buffer, 0, read)
                }
                // A short stream also fails. For example, a declared size of 200,000 with 199,999
                // bytes read throws, and nothing is cached.
                check(hashed == expectedBytes)
            }
        }
        // The cache keeps a copy, and the caller receives the digest array itself.
        digest.digest().also { nativeRuntimeDigests[abi] = it.copyOf() }
    }

    /** Reads the installation binding. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    /**
     * The first call constructs the lazy binding, so the declared exceptions may come from
     * construction as well as from read.
     */
    fun nativeInstallationBinding(): ByteArray = installationBinding.read()

    // Reads VmHWM from /proc/self/status, stopping after about 32 KiB of text
    // or at the first VmHWM line.
    private fun processPeakRss(): Long? = runCatching {
        // runCatching turns any read or parse failure into null.
        File("/proc/self/status").bufferedReader().use { reader ->
            var budget = 32_768
            while (budget > 0) {
                val line = reader.readLine() ?: break
                // The budget counts characters, not bytes, and leaves out line terminators.
                budget -= line.length
                if (!line.startsWith("VmHWM:")) continue
                // A line such as "VmHWM:   12345 kB" splits into three fields and yields 12345 ×
                // 1024 = 12,641,280 bytes.
                val fields = line.trim().split(Regex("\\s+"))
                return@use fields.getOrNull(1)?.toLongOrNull()?.takeIf {
                    // Any other field layout or unit, and zero or values above the bound, give
                    // null.
                    fields.size == 3 && fields[2] == "kB" && it > 0L && it <= 9_007_199_254_740_991L
                }?.times(1_024L)
            }
            null
        }
    }.getOrNull()

    /**
     * The annotation only silences the API-level check. Callers must test SDK_INT themselves
     * before using this object.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private object Thermal29 {
        // Statuses outside NONE..SHUTDOWN (0..6) become null.
        fun status(power: PowerManager): Int? =
            power.currentThermalStatus.takeIf { it in PowerManager.THERMAL_STATUS_NONE..PowerManager.THERMAL_STATUS_SHUTDOWN }

        fun observe(
            power: PowerManager,
            changed: (Int) -> Unit,
        ): AutoCloseable {
            // The changed function becomes the listener, and the closer removes that same
            // instance.
            val listener = PowerManager.OnThermalStatusChangedListener(changed)
            power.addThermalStatusListener(listener)
            return AutoCloseable { power.removeThermalStatusListener(listener) }
        }
    }
}
