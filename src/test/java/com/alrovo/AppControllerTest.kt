/*
 * Robolectric tests for the launcher activity and AppController. They cover the controls and their
 * listeners, the settings file round trip, string lookup by name, the write-settings and overlay
 * permission flows, and the controller's answers about grants, the foreground app and the home
 * app. Every test runs against the one process-wide settings object, so setUp snapshots it with
 * toMap and tearDown restores it with loadMap, and both zero the listeners' shared change
 * counters. The launcher tests seed each seek bar's setting with a distinct value, so a control
 * wired to the wrong setting shows up as a mismatch.
 */
package com.alrovo

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.SeekBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/** The launcher's controls, the settings file, strings by name, the controller's system questions. */
@RunWith(RobolectricTestRunner::class)
class AppControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = alrovo.settings
    private lateinit var saved: Map<String, String>

    /** Seek bar tag -> its setting (toMap key) and the counter its listener bumps (null: none). */
    private val seekBars: List<Triple<String, String, (() -> Int)?>> = listOf(
        Triple("Q", "sliderQ") { alrovo.changeCountQ }, Triple("Q0", "sliderQ0") { alrovo.changeCountQ0 },
        Triple("R", "sliderR") { alrovo.changeCountR }, Triple("R0", "sliderR0") { alrovo.changeCountP },
        Triple("S", "sliderS") { alrovo.changeCountS }, Triple("S0", "sliderS0") { alrovo.changeCountS0 },
        Triple("T", "sliderT") { alrovo.changeCountT }, Triple("T0", "sliderT0", null),
        Triple("U", "sliderU") { alrovo.changeCountU }, Triple("U0", "sliderU0", null),
        Triple("V", "sliderV") { alrovo.changeCountV }, Triple("W", "sliderW") { alrovo.changeCountW },
        Triple("Z", "sliderX") { alrovo.changeCountValue })

    @Before
    fun setUp() {
        // toMap gives a string value per setting; this copy is what tearDown and the restart test
        // fall back to.
        saved = settings.toMap()
        resetCounters()
    }

    @After
    fun tearDown() {
        settings.loadMap(saved)
        resetCounters()
    }

    private fun resetCounters() {
        alrovo.changeCountQ = 0; alrovo.changeCountQ0 = 0; alrovo.changeCountR = 0; alrovo.changeCountP = 0
        alrovo.changeCountS = 0; alrovo.changeCountS0 = 0; alrovo.changeCountT = 0; alrovo.changeCountU = 0
        alrovo.changeCountV = 0; alrovo.changeCountW = 0; alrovo.changeCountValue = 0
    }

    /**
     * Reads a setting by its toMap key, so a seek bar can be checked by key without a field per
     * tag; getValue throws on an unknown key.
     */
    private fun stored(key: String) = settings.toMap().getValue(key).toInt()

    /**
     * A depth-first walk of the view tree with children in index order, so the result follows the
     * order in which the column added its controls.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this))
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).all(type) }
        else -> emptyList()
    }

    /**
     * Calls the registered listener directly with fromUser true, as a finger drag would; setting
     * progress instead reports fromUser false.
     */
    private fun drag(root: View, tag: String, value: Int) = root.findViewWithTag<SeekBar>(tag).let {
        shadowOf(it).onSeekBarChangeListener.onProgressChanged(it, value, true)
    }

    private fun pick(root: View, tag: String, value: Int) = root.findViewWithTag<NumberPicker>(tag).let {
        // The picker's current value is passed as the old one, so picking the value already shown
        // is a call with no change.
        shadowOf(it).onValueChangeListener.onValueChange(it, it.value, value)
    }

    private fun launcher(): View {
        // Seek bar i's setting gets 10 + i, so Q gets 10, R0 gets 13 and Z gets 22 in sliderX,
        // which the pickers also read. The activity is built after this so that onCreate reads
        // these values.
        settings.loadMap(seekBars.mapIndexed { i, (_, key) -> key to "${10 + i}" }.toMap())
        return Robolectric.buildActivity(alrovo::class.java).setup().get().window.decorView
    }

    @Test
    fun launcherShowsEveryControlAtItsSettingAndUserChangesAreStored() {
        val root = launcher()
        assertEquals(seekBars.map { it.first }, root.all(SeekBar::class.java).map { it.tag })
        assertEquals(listOf("X", "Y"), root.all(NumberPicker::class.java).map { it.tag })
        for ((tag, key) in seekBars) assertEquals(tag, stored(key), root.findViewWithTag<SeekBar>(tag).progress)
        for (tag in listOf("X", "Y")) assertEquals(tag, settings.sliderX, root.findViewWithTag<NumberPicker>(tag).value)
        assertEquals(0, seekBars.sumOf { it.third?.invoke() ?: 0 })   // start values are not counted

        // T0 and U0 have null counters, so only their stored value is checked; R0's listener bumps
        // changeCountP.
        seekBars.forEachIndexed { i, (tag, key, counter) ->
            val before = counter?.invoke()
            // 50 + i stays apart from the seeded 10 + i, so the listener sees a real change and
            // must count it.
            drag(root, tag, 50 + i)
            assertEquals(tag, 50 + i, stored(key))
            if (counter != null) assertEquals(tag, before!! + 1, counter())
        }
        for ((i, tag) in listOf("X", "Y").withIndex()) {
            val before = alrovo.changeCountValue
            pick(root, tag, 80 + i)
            assertEquals(tag, 80 + i, settings.sliderX)
            assertEquals(tag, before + 1, alrovo.changeCountValue)
        }
    }

    @Test
    fun repeatedUserValuesAreNotCountedAndProgrammaticChangesCountButAreNotStored() {
        val root = launcher()
        for (tag in listOf("R0", "S0", "V")) {
            val (_, key, counter) = seekBars.first { it.first == tag }
            // Dragging to the value already stored counts as no change, so the counter stays at
            // zero.
            drag(root, tag, stored(key))
            assertEquals(tag, 0, counter!!())
        }
        for (tag in listOf("X", "Y")) {
            pick(root, tag, settings.sliderX)
            assertEquals(tag, 0, alrovo.changeCountValue)
        }
        for ((tag, key, counter) in seekBars) {
            val before = stored(key)
            val count = counter?.invoke()
            root.findViewWithTag<SeekBar>(tag).progress = 99   // fires the listener with fromUser=false
            // With fromUser false the setting keeps its seed while the counter still rises by one.
            assertEquals(tag, before, stored(key))
            if (counter != null) assertEquals(tag, count!! + 1, counter())
        }
    }

    /** Every setting gets a value unlike its current one: flipped, shifted, or a list where there was none. */
    private fun changed(value: String): String = when {
        value == "true" || value == "false" -> (!value.toBoolean()).toString()
        // Lists shift element by element, so 1,-1 becomes 2,0; every element must parse as an Int.
        value.contains(',') -> value.split(',').joinToString(",") { "${it.toInt() + 1}" }
        // Plain integers move by 7, so 25 becomes 32; any other text, including empty, gets a,b
        // appended.
        value.toIntOrNull() != null -> "${value.toInt() + 7}"
        else -> "${value}a,b"
    }

    @Test
    fun settingsSurviveARestart() {
        val changed = saved.mapValues { changed(it.value) }
        settings.loadMap(changed)
        // Saving from the running controller writes the changed values to settings.xml in
        // filesDir.
        alrovo.instance.saveSettings(app.filesDir.toString(), "settings.xml", false)

        settings.loadMap(saved)                          // what the next process starts from
        // A fresh controller reads the file over the restored values, so equality with changed
        // proves that every key was written and parsed back.
        AppController().initialize(app)                  // the controller the next process holds
        assertEquals(changed, settings.toMap())
    }

    @Test
    fun shutdownBroadcastWritesTheSettingsFile() {
        settings.sliderW = 77
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))   // as the system sends it before power-off
        ShadowLooper.idleMainLooper()
        // Overwritten in memory after the broadcast, so reading 77 back can only come from the
        // file that the shutdown wrote.
        settings.sliderW = 1
        AppController().initialize(app)
        assertEquals(77, settings.sliderW)
    }

    @Test
    fun missingOrUnreadableFileLeavesTheDefaultsAndTheFileIsReadOncePerProcess() {
        val file = File(app.filesDir, "settings.xml")
        val controller = AppController()
        // With no file present, initialize marks the controller ready and changes no setting.
        controller.initialize(app)
        assertTrue(controller.isInitialized)
        assertEquals(saved, settings.toMap())
        // Malformed JSON, a JSON array and an empty file each leave every setting as it was.
        for (text in listOf("not json {", "[1, 2]", "")) {
            file.writeText(text)
            AppController().initialize(app)
            assertEquals(text, saved, settings.toMap())
        }
        file.writeText("""{"sliderQ": "abc", "sliderW": "42"}""")   // one entry unreadable, one good
        AppController().initialize(app)
        // The bad entry is skipped on its own: sliderQ keeps its value while sliderW from the same
        // file is taken.
        assertEquals(saved["sliderQ"]!!.toInt(), settings.sliderQ)
        assertEquals(42, settings.sliderW)

        file.writeText("""{"sliderW": "43"}""")
        controller.initialize(app)                       // already read in this process
        // This controller read the file once already, so 43 is never loaded.
        assertEquals(42, settings.sliderW)
    }

    @Test
    fun stringsAreFoundByName() {
        for ((name, id) in listOf("Pleaseallowwriteaccess" to R.string.Pleaseallowwriteaccess,
                "autoenabled" to R.string.autoenabled, "autodisabled" to R.string.autodisabled)) {
            assertEquals(app.getString(id), alrovo.instance.getLocalizedString(app, name))
        }
        // An unknown name gives an empty string, not an exception.
        assertEquals("", alrovo.instance.getLocalizedString(app, "nosuchstring"))
        assertEquals("", alrovo.instance.getLocalizedString(app, "hellowidget_layout1"))   // a layout, not a string
    }

    /** Robolectric lets every app op through; a fresh install has write-settings access refused. */
    private fun writeSettingsMode(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, mode)

    @Test
    fun writeSettingsRequestFromDummyActivityOpensTheSystemScreen() {
        // Overlays are granted so that onCreate opens no overlay screen, which leaves the
        // write-settings screen as the next started activity.
        ShadowSettings.setCanDrawOverlays(true)
        writeSettingsMode(AppOpsManager.MODE_ERRORED)
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        val dummy = Robolectric.buildActivity(CDummyActivity::class.java).setup().get()
        // The intent the dummy started is replayed as the launcher's start intent, so it must
        // carry the write-settings extra for the checks below to pass.
        val request = shadowOf(dummy).nextStartedActivity
        assertEquals(app.getString(R.string.Pleaseallowwriteaccess), ShadowToast.getTextOfLatestToast())

        val launcher = Robolectric.buildActivity(alrovo::class.java, request).setup().get()
        val opened = shadowOf(launcher).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.action)
        // The data URI names this app's package, so the system screen opens on its entry.
        assertEquals("package:com.alrovo", opened.dataString)
    }

    @Test
    fun writeSettingsScreenOpensOnlyWhenAskedAndNotYetGranted() {
        ShadowSettings.setCanDrawOverlays(true)
        writeSettingsMode(AppOpsManager.MODE_ERRORED)
        val controller = Robolectric.buildActivity(alrovo::class.java).setup()
        val shadow = shadowOf(controller.get())
        // Started without the extra, the launcher opens nothing.
        assertNull(shadow.nextStartedActivity)
        val request = Intent(app, alrovo::class.java).putExtra("writesettinspermission", true)
        controller.newIntent(request)                    // single-top: the running launcher gets it
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadow.nextStartedActivity.action)

        // With the grant in place the same request must open nothing, because canWrite now answers
        // true.
        writeSettingsMode(AppOpsManager.MODE_ALLOWED)
        controller.newIntent(request)
        assertNull(shadow.nextStartedActivity)
    }

    @Test
    fun mainScreenAsksForOverlaysAndTheServiceBringsItBackOnceAllowed() {
        // Overlays are refused by default here, so onCreate opens the overlay screen and starts
        // the service.
        val opened = shadowOf(Robolectric.buildActivity(alrovo::class.java).setup().get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        assertEquals("package:com.alrovo", opened.dataString)
        val service = Robolectric.buildService(OnLock_Service::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

        ShadowSettings.setCanDrawOverlays(true)   // the user allows overlays
        // One 200 ms ticker period after the grant is enough for the service to start the launcher
        // again.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        val back = shadowOf(app).nextStartedActivity
        assertEquals(alrovo::class.java.name, back.component!!.className)
        service.destroy()
        // Reopened with overlays granted, the launcher starts nothing further.
        assertNull(shadowOf(Robolectric.buildActivity(alrovo::class.java, back).setup().get()).nextStartedActivity)
    }

    @Test
    fun overlayAndPolicyAnswersFollowTheGrants() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each answer is checked in both states, so an answer that ignores the grant fails one of
        // them.
        for (granted in listOf(false, true)) {
            ShadowSettings.setCanDrawOverlays(granted)
            notifications.setNotificationPolicyAccessGranted(granted)
            assertEquals(granted, alrovo.hasOverlayPermission(app))
            assertEquals(granted, alrovo.hasPolicyAccess(app))
        }
    }

    @Test
    fun foregroundPackageIsTheOneLastResumedLately() {
        // With no usage events yet, the answer is null.
        assertNull(alrovo.getForegroundPackage(app))
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        usage.addEvent("com.example.old", now - 60_000, UsageEvents.Event.ACTIVITY_RESUMED)
        assertNull(alrovo.getForegroundPackage(app))     // outside the window
        usage.addEvent("com.example.a", now - 3_000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.example.b", now - 2_000, UsageEvents.Event.ACTIVITY_RESUMED)
        // A's later STOPPED event does not count; the latest RESUMED event inside the window, B's,
        // decides the answer.
        usage.addEvent("com.example.a", now - 1_000, UsageEvents.Event.ACTIVITY_STOPPED)
        assertEquals("com.example.b", alrovo.getForegroundPackage(app))
    }

    @Test
    fun defaultPackageIsTheHomeApp() {
        // Nothing resolves the home intent yet, so the answer is null.
        assertNull(alrovo.getDefaultPackage(app))
        val home = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.home"; name = "com.example.home.Home" }
        }
        // Registered for MAIN with the HOME category, the intent that a home app answers.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
        assertEquals("com.example.home", alrovo.getDefaultPackage(app))
    }
}
