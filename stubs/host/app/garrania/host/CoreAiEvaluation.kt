// Stands for what the device checks of an on-device model run on:
// - the native core's evaluation series and device approvals (NATIVE.md §1.7): a series runs each of the
//   four tasks three times on the core's fictional messages through the model runtime, an engine whose text
//   is computed from the message and the saved model file; its measurements come from the phone through
//   AndroidLocalAiDevice's up-calls (nativeObservation before and after the run, nativeRuntimeDigest,
//   nativeInstallationBinding). Approvals are kept in local-models/approvals.json beside the store.
// - the phone's readings that the app samples (LocalAiPhone): RAM, battery with its energy counter, heat,
//   power saving and the build, set through Robolectric's shadows of ActivityManager, BatteryManager,
//   PowerManager and Build, and the installed APK, which carries the runtime library.
package app.garrania.host

import android.app.ActivityManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import app.garrania.android.AndroidLocalAiDevice
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowBatteryManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object AiEvaluationOperations {
    private const val CHANGED = "ANDROID-AI-EVAL-CHANGED"
    private const val ENDED = "ANDROID-AI-EVAL-CLOSED"
    private const val STATE = "ANDROID-AI-EVAL-STATE"
    private val ids = AtomicLong(0)
    private class Series(val handle: Long, val model: JSONObject) {
        val runs = IntArray(4)
        var pending: Pair<Long, Int>? = null
    }
    private val series = HashMap<Long, Series>()
    private val reviews = HashMap<Long, Pair<Long, String>>()

    // The core's fictional messages: each task runs once on each of them (the Polish one for English).
    private val messages = listOf(
        "From: Marta Nowak\nSubject: Garden club meeting moved\n\nThe garden club meets on Thursday 14 May at 18:00 instead of Wednesday. " +
            "Please bring seeds to share. The meeting is in the library hall.",
        "From: Tom Baker\nSubject: Invoice 2207 is due\n\nInvoice 2207 for the new shelves is due on 3 June. " +
            "The amount is 240 euros. Tell me if you need a copy.",
        "From: Ola Kowalska\nSubject: Trip to the lake\n\nWe leave for the lake on Saturday 20 June at 9:00. " +
            "The bus waits at the station. Bring water and a hat.",
    )
    private val polish = listOf(
        "Od: Marta Nowak\nTemat: Spotkanie klubu\n\nSpotkanie klubu jest w czwartek 14 maja o 18:00. Prosimy przynieść nasiona.",
        "Od: Tomasz Baker\nTemat: Faktura 2207\n\nFaktura 2207 jest do zapłaty 3 czerwca. Kwota to 240 euro.",
        "Od: Ola Kowalska\nTemat: Wycieczka nad jezioro\n\nWyjeżdżamy nad jezioro w sobotę 20 czerwca o 9:00. Prosimy przynieść wodę.",
    )
    private val dictionary = listOf(
        "the" to "", "garden" to "ogród", "club" to "klub", "meeting" to "spotkanie", "meets" to "spotyka się", "on" to "w",
        "at" to "o", "instead of" to "zamiast", "please" to "prosimy", "bring" to "przynieść", "seeds" to "nasiona",
        "to share" to "do podzielenia", "is in" to "jest w", "library hall" to "sali biblioteki", "invoice" to "faktura",
        "for" to "za", "new shelves" to "nowe półki", "is due" to "jest do zapłaty", "amount" to "kwota", "is" to "jest",
        "euros" to "euro", "tell me if you need a copy" to "daj znać, jeśli potrzebujesz kopii", "we leave for" to "wyjeżdżamy nad",
        "lake" to "jezioro", "trip" to "wycieczka", "bus" to "autobus", "waits" to "czeka", "station" to "dworcu", "and" to "i",
        "water" to "wodę", "hat" to "kapelusz", "a" to "", "moved" to "przeniesione", "from" to "od", "subject" to "temat",
        "thursday" to "czwartek", "wednesday" to "środę", "saturday" to "sobotę", "may" to "maja", "june" to "czerwca",
        "of" to "", "to" to "do",
    )

    private fun reply(value: Any) = value.toString().toByteArray(Charsets.UTF_8)
    private fun hex(bytes: ByteArray) = CoreStore.hex(bytes)
    private fun sha(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
    private fun folder(handle: Long) = File(HostCore.store(handle).directory, "local-models").apply { mkdirs() }
    private fun approvalsFile(handle: Long) = File(folder(handle), "approvals.json")
    private fun approvals(handle: Long) = approvalsFile(handle).takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()

    private fun model(handle: Long, id: String): JSONObject? {
        val models = JSONObject(String(LocalAiOperations.saved(handle), Charsets.UTF_8)).getJSONArray("models")
        return (0 until models.length()).map { models.getJSONObject(it) }.firstOrNull { it.getString("id") == id }
    }

    private fun live(handle: Long, id: Long): Series = series[id]?.takeIf { it.handle == handle } ?: refuse(ENDED)

    private fun status(id: Long, s: Series) = reply(
        JSONObject().put("private_message_authority", false).put("runs", JSONArray(s.runs.toList()))
            .put("pending_review", s.pending != null).put("measurements_complete", s.pending == null && s.runs.all { it == 3 })
            .put("evaluation", id).put("model_id", s.model.getString("id")).put("model_sha256", s.model.getString("sha256"))
            .put("model_bytes", s.model.getLong("bytes")),
    )

    fun begin(handle: Long, id: ByteArray): ByteArray {
        val model = model(handle, String(id, Charsets.UTF_8))?.takeIf { it.getString("file_state") == "present" } ?: refuse(CHANGED)
        synchronized(this) {
            val created = ids.incrementAndGet()
            series[created] = Series(handle, model)
            return status(created, series.getValue(created))
        }
    }

    @Synchronized
    fun status(handle: Long, id: Long): ByteArray = status(id, live(handle, id))

    /** One test: the engine runs the task on a fictional message while the phone measures time, memory and energy. */
    fun run(handle: Long, id: Long, task: Int, job: Long, device: AndroidLocalAiDevice): ByteArray {
        val (s, message) = synchronized(this) {
            val s = live(handle, id)
            if (task !in 1..4) refuse(INPUT)
            if (s.pending != null || s.runs[task - 1] >= 3) refuse(STATE)
            LocalAiOperations.liveJob(job)
            s to (if (task == 3) polish else messages)[s.runs[task - 1]]
        }
        val weights = File(folder(handle), s.model.getString("sha256") + ".model").takeIf { it.isFile }?.readBytes()
        if (weights == null || sha(weights) != s.model.getString("sha256")) refuse(CHANGED)
        val before = JSONObject(String(device.nativeObservation(), Charsets.UTF_8))
        val text = Engine.run(task, message, weights)
        val after = JSONObject(String(device.nativeObservation(), Charsets.UTF_8))
        val runtime = hex(device.nativeRuntimeDigest(LocalAiPhone.abi()))
        val energy = before.optLong("remaining_energy_nano_wh") - after.optLong("remaining_energy_nano_wh")
        synchronized(this) {
            LocalAiOperations.liveJob(job)
            if (series[id] !== s) refuse(ENDED)
            val review = ids.incrementAndGet()
            s.pending = review to task
            return reply(
                JSONObject().put("private_message_authority", false).put("task", task).put("evaluation", id).put("review", review)
                    .put("text", text).put("source_text", message)
                    .put("elapsed_ms", after.getLong("elapsed_ms") - before.getLong("elapsed_ms"))
                    .put("peak_rss_bytes", maxOf(after.optLong("peak_rss_bytes"), weights.size.toLong()))
                    .put("energy_used_micro_wh", (energy + 999) / 1000)
                    .put("remaining_energy_micro_wh", before.optLong("remaining_energy_nano_wh") / 1000)
                    .put("model_sha256", s.model.getString("sha256")).put("runtime_sha256", runtime),
            )
        }
    }

    /** An accurate review counts the run; an inaccurate one ends the series. */
    @Synchronized
    fun review(handle: Long, id: Long, sample: Long, quality: Boolean): ByteArray {
        val s = live(handle, id)
        val (review, task) = s.pending?.takeIf { it.first == sample } ?: refuse(STATE)
        if (!quality) {
            series.remove(id)
            refuse("ANDROID-AI-EVAL-FAILED")
        }
        s.runs[task - 1]++
        s.pending = null
        return status(id, s)
    }

    @Synchronized
    fun cancel(handle: Long, id: Long): Boolean = series[id]?.takeIf { it.handle == handle }?.let { series.remove(id) } != null

    /** Saves the approval of a complete series, bound to this installation, runtime and device. */
    fun save(handle: Long, id: Long, job: Long, device: AndroidLocalAiDevice): Boolean {
        val s = synchronized(this) {
            live(handle, id).also { if (it.pending != null || it.runs.any { runs -> runs != 3 }) refuse(STATE) }
        }
        val observation = JSONObject(String(device.nativeObservation(), Charsets.UTF_8))
        if (!observation.getBoolean("physical")) refuse(STATE)
        val installation = hex(device.nativeInstallationBinding())
        val runtime = hex(device.nativeRuntimeDigest(LocalAiPhone.abi()))
        synchronized(this) {
            LocalAiOperations.liveJob(job)
            if (series.remove(id) !== s) refuse(ENDED)
            val approval = JSONObject().put("revision", s.model.getString("revision")).put("runtime", s.model.getString("runtime"))
                .put("sha256", s.model.getString("sha256")).put("bytes", s.model.getLong("bytes")).put("installation", installation)
                .put("runtime_sha256", runtime).put("device", observation.getString("identity"))
            approvalsFile(handle).writeText(approvals(handle).put(s.model.getString("id"), approval).toString())
        }
        return true
    }

    /** Stored checks match the saved model; they are current when the runtime that made them is the one running. */
    @Synchronized
    private fun presence(handle: Long, model: JSONObject): Pair<Boolean, Boolean> {
        val approval = approvals(handle).optJSONObject(model.getString("id"))
        val stored = approval != null && listOf("revision", "runtime", "sha256").all { approval.getString(it) == model.getString(it) } &&
            approval.getLong("bytes") == model.getLong("bytes")
        return stored to (stored && approval!!.getString("runtime_sha256") == sha(LocalAiPhone.runtimeImage()))
    }

    fun reviewApproval(handle: Long, id: ByteArray): ByteArray {
        val model = model(handle, String(id, Charsets.UTF_8)) ?: refuse(CHANGED)
        val (stored, current) = presence(handle, model)
        val token = ids.incrementAndGet()
        synchronized(this) { reviews[token] = handle to model.getString("id") }
        return reply(
            JSONObject().put("private_message_authority", false).put("review", token).put("model_id", model.getString("id"))
                .put("model_revision", model.getString("revision")).put("runtime", model.getString("runtime"))
                .put("model_sha256", model.getString("sha256")).put("model_bytes", model.getLong("bytes"))
                .put("stored_checks", stored).put("current_installation", current),
        )
    }

    @Synchronized
    fun cancelApprovalReview(handle: Long, token: Long): Boolean = reviews[token]?.takeIf { it.first == handle }?.let { reviews.remove(token) } != null

    @Synchronized
    fun forget(handle: Long, token: Long, job: Long): Boolean {
        val (_, model) = reviews[token]?.takeIf { it.first == handle } ?: refuse(STATE)
        LocalAiOperations.liveJob(job)
        reviews.remove(token)
        forgetModel(handle, model)
        return true
    }

    /** Removing a saved model removes its approval too. */
    @Synchronized
    fun forgetModel(handle: Long, id: String) {
        val all = approvals(handle)
        if (all.remove(id) != null) approvalsFile(handle).writeText(all.toString())
    }

    fun presence(handle: Long, id: ByteArray): ByteArray {
        val (stored, current) = model(handle, String(id, Charsets.UTF_8))?.let { presence(handle, it) } ?: (false to false)
        return reply(JSONObject().put("private_message_authority", false).put("stored_checks", stored).put("current_installation", current))
    }

    /** The model runtime: text computed from the message and the model file; the phone works while it runs. */
    private object Engine {
        fun run(task: Int, message: String, weights: ByteArray): String {
            // No model is run here. The text is built from the message's lines and sentences, and
            // the model file matters only through the first byte of its SHA-256, which picks one
            // or two summary sentences and the greeting. A model runtime would compute the text
            // from the weights.
            val seed = MessageDigest.getInstance("SHA-256").digest(weights)[0].toInt() and 0xff
            val sender = message.lines().first().substringAfter(": ")
            val subject = message.lines()[1].substringAfter(": ")
            val sentences = message.substringAfter("\n\n").split(Regex("(?<=\\.) ")).map(String::trim)
            // The run takes 300 ms plus 2 ms per message character, whatever the model's size. A
            // 200-character message costs 700 ms and, at 1 250 nWh per millisecond, 875 000 nWh.
            LocalAiPhone.busy(300L + message.length * 2L)
            return when (task) {
                1 -> "$subject: " + sentences.take(1 + seed % 2).joinToString(" ")
                2 -> "${listOf("Hi", "Hello", "Dear")[seed % 3]} ${sender.substringBefore(' ')},\n\nThank you for the message about " +
                    "${subject.lowercase()}. ${sentences.first()} I have noted it.\n\nBest regards"
                3 -> translate(message, dictionary.map { (english, polish) -> polish to english }.filter { it.first.isNotEmpty() } +
                    listOf("od" to "from", "temat" to "subject", "jest" to "is", "o" to "at", "w" to "on", "nad" to "to the", "to" to "is",
                        "do zapłaty" to "due", "wyjeżdżamy" to "we leave", "wycieczka" to "trip", "sobotę" to "Saturday"))
                else -> translate(message, dictionary)
            }
        }

        /** Word by word from the model's small vocabulary, longest phrases first; unknown words stay. */
        private fun translate(message: String, words: List<Pair<String, String>>): String = message.lines().joinToString("\n") { line ->
            words.sortedByDescending { it.first.length }.fold(line) { text, (from, to) ->
                text.replace(Regex("(?i)(?<![\\p{L}])${Regex.escape(from)}(?![\\p{L}])"), to)
            }.replace(Regex(" {2,}"), " ").trim().replaceFirstChar(Char::uppercaseChar)
        }
    }
}

/** The phone's readings that the app samples, as Android gives them through its services and Build. */
object LocalAiPhone {
    // A 5 000 mAh battery at 3.87 V holds 19.35 Wh; the counter is in nanowatt-hours.
    private const val FULL_NANO_WH = 19_350_000_000L
    // Running a model keeps the phone at about 4.5 W: 1 250 nWh each millisecond.
    private const val LOAD_NANO_WH_PER_MS = 1_250L
    private var original: String? = null
    @Volatile private var energy = 0L
    private var charging = false
    private var powerSave = false
    private var thermal = 0
    private var totalRam = 0L
    private var availableRam = 0L

    fun abi(): String = Build.SUPPORTED_ABIS.first { it == "arm64-v8a" || it == "x86_64" }

    /** The runtime library in the installed APK: the bytes of this core stand-in. */
    fun runtimeImage(): ByteArray = checkNotNull(ShadowNativeMailCore::class.java.getResourceAsStream("ShadowNativeMailCore.class")).use { it.readBytes() }

    /** A physical 8 GB arm64 phone, unplugged at 80 %, cool, power saving off, with the app installed in [folder]. */
    fun install(folder: File) {
        ShadowBuild.setFingerprint("garrania/phone/phone:15/AP3A.240905.015/12345678:user/release-keys")
        ShadowBuild.setHardware("qcom")
        ShadowBuild.setProduct("phone")
        ShadowBuild.setModel("Phone 8")
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a", "armeabi"))
        energy = FULL_NANO_WH * 80 / 100
        charging = false
        powerSave = false
        thermal = 0
        totalRam = 7_700_000_000L
        availableRam = 4_200_000_000L
        val app = RuntimeEnvironment.getApplication()
        val source = File(app.applicationInfo.sourceDir)
        val apk = File(folder.apply { mkdirs() }, "base.apk")
        if (source != apk) original = source.path
        ZipFile(checkNotNull(original)).use { base ->
            ZipOutputStream(apk.outputStream()).use { out ->
                base.entries().asSequence().filter { !it.name.startsWith("lib/") }.forEach { entry ->
                    out.putNextEntry(ZipEntry(entry.name))
                    base.getInputStream(entry).use { it.copyTo(out) }
                }
                out.putNextEntry(ZipEntry("lib/${abi()}/libstrips_android_core.so"))
                out.write(runtimeImage())
            }
        }
        app.applicationInfo.sourceDir = apk.path
        app.applicationInfo.publicSourceDir = apk.path
        // The app's process starts afresh: its peak memory is what it uses now.
        runCatching { File("/proc/self/clear_refs").writeText("5") }
        apply()
    }

    /** The processor works for [millis]: the clock moves on and the battery pays for it. */
    fun busy(millis: Long) {
        // Energy falls only here and when the battery command sets it. Unlike on a phone, the
        // counter does not drain while idle and does not rise while charging.
        SystemClock.sleep(millis)
        energy -= millis * LOAD_NANO_WH_PER_MS
        battery().setLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER, energy)
        battery().setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent())
    }

    /** `phone [battery N | charging on|off | power-save on|off | heat 0-6 | ram <free GB> [<total GB>]]`: shows or changes a reading. */
    fun command(rest: String): String {
        val words = rest.split(' ').filter(String::isNotBlank)
        val value = words.getOrNull(1)
        when (words.firstOrNull()) {
            null -> Unit
            "battery" -> energy = FULL_NANO_WH * checkNotNull(value?.toIntOrNull()?.takeIf { it in 0..100 }) { "battery 0-100" } / 100
            "charging" -> {
                charging = value == "on"
                // On Android only the system may send these power broadcasts; here the app's own
                // context sends them.
                broadcast(if (charging) Intent.ACTION_POWER_CONNECTED else Intent.ACTION_POWER_DISCONNECTED)
            }
            "power-save" -> {
                powerSave = value == "on"
                broadcast(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            }
            "heat" -> thermal = checkNotNull(value?.toIntOrNull()?.takeIf { it in 0..6 }) { "heat 0-6" }
            "ram" -> {
                availableRam = (checkNotNull(value?.toDoubleOrNull()) { "ram <free GB> [<total GB>]" } * 1e9).toLong()
                words.getOrNull(2)?.toDoubleOrNull()?.let { totalRam = (it * 1e9).toLong() }
            }
            else -> return "! phone battery N | charging on|off | power-save on|off | heat 0-6 | ram <free GB> [<total GB>]"
        }
        apply()
        return "phone: battery ${percent()} % (${energy / 1_000_000} mWh), ${if (charging) "charging" else "unplugged"}, " +
            "power saving ${if (powerSave) "on" else "off"}, heat $thermal, RAM ${availableRam / 1_000_000} MB free of ${totalRam / 1_000_000} MB, " +
            "${Build.MODEL} (${Build.SUPPORTED_ABIS.first()})"
    }

    private fun percent() = ((energy * 100 + FULL_NANO_WH / 2) / FULL_NANO_WH).toInt()

    private fun battery() = Shadow.extract<ShadowBatteryManager>(RuntimeEnvironment.getApplication().getSystemService(BatteryManager::class.java))

    private fun broadcast(action: String) = RuntimeEnvironment.getApplication().sendBroadcast(Intent(action))

    private fun apply() {
        val app = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowActivityManager>(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().also {
                it.totalMem = totalRam
                it.availMem = availableRam
                // The threshold is fixed at 400 MB here, while Android reports a value that
                // depends on the device. With ram 0.3, availMem is 300 MB, which is below the
                // threshold, so lowMemory is true.
                it.threshold = 400_000_000L
                it.lowMemory = availableRam < it.threshold
            },
        )
        battery().setIsCharging(charging)
        battery().setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent())
        battery().setLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER, energy)
        Shadow.extract<ShadowPowerManager>(app.getSystemService(PowerManager::class.java)).apply {
            setIsPowerSaveMode(powerSave)
            setCurrentThermalStatus(thermal)
        }
        // The app sends the sticky battery broadcast itself here; on Android only the system may
        // send ACTION_BATTERY_CHANGED.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent()).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, if (charging) BatteryManager.BATTERY_PLUGGED_USB else 0)
                .putExtra(
                    BatteryManager.EXTRA_STATUS,
                    if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING,
                ),
        )
    }
}
