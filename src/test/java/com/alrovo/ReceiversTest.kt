/*
 * Drives OnLock_Service under Robolectric from the outside and judges it only by shadow state: the
 * orientation asked for by a zero-width overlay window, the alarms in the shadow AlarmManager, the
 * services and activities queued as started, and the settings file. A test loads settings, usually
 * starts the service with startService, then sends intents through send, which idles the main
 * looper so the receivers have run before the assertions. setUp snapshots the settings and adds an
 * accelerometer. tearDown must undo everything, including the fields held on the OnLock_Service
 * class itself, since those outlive this test instance.
 */
package com.alrovo

import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE as LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT as PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE as REVERSE_LANDSCAPE
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Process
import android.provider.Settings
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * What reaches the service from outside: system events through its receivers, boot, the
 * restart alarm, and CDummyActivity, which turns auto-rotation on for a rotation request.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val alarms = app.getSystemService(AlarmManager::class.java)
    /**
     * Snapshot restored in tearDown, so the settings one test loads never reach the next.
     */
    private lateinit var savedSettings: Map<String, String>
    /**
     * Stays null in tests that never build the service; tearDown destroys it only while
     * isServiceRunning reports true, because the boot test has already destroyed it.
     */
    private var service: ServiceController<OnLock_Service>? = null

    @Before
    fun setUp() {
        savedSettings = alrovo.settings.toMap()
        // The shadow SensorManager starts with no sensors, so each test adds the accelerometer
        // before any service is created.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    @After
    fun tearDown() {
        if (OnLock_Service.isServiceRunning()) service?.destroy()
        OnLock_Service.removeOverlays(app, true, true)
        alrovo.settings.loadMap(savedSettings)
        ClockWidgetProvider.setNeedsRedraw(true)
        // Clears the state held on the OnLock_Service class, putting each rotation field back to
        // -1 and each flag to false, so every test starts from the same point.
        OnLock_Service.apply {
            appContext = null; handler = null; forcedRotation = -1; lastMinute = -1
            isHeadsetPlugged = false; rotationBeforeHeadset = -1; isCharging = false; rotationBeforeCharging = -1
            startedOnBoot = false; lockActive = false
        }
    }

    /**
     * startLockService only queues a start intent on the shadow application, because Robolectric
     * runs no services by itself; the service is then built from that very intent and taken
     * through onCreate and onStartCommand with flags 0 and start id 1.
     */
    private fun startService() {
        ClockWidgetProvider.startLockService(app, true)
        service = Robolectric.buildService(OnLock_Service::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    /**
     * Values are turned into strings, so true becomes "true" and 3 becomes "3", the form the
     * shutdown test later finds in the settings file.
     */
    private fun settings(vararg values: Pair<String, Any>) =
        alrovo.settings.loadMap(values.associate { it.first to it.second.toString() })

    private fun autoRotation(on: Boolean) =
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, if (on) 1 else 0)

    /**
     * Robolectric delivers broadcasts through the main looper; without the idle the receivers
     * would not yet have run when the next assertion reads state.
     */
    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Takes the one overlay window of type TYPE_APPLICATION_OVERLAY with width 0 and returns its
     * screenOrientation; gives null when there is no such window, and also when there are two,
     * because singleOrNull refuses several matches.
     */
    private fun requestedOrientation(): Int? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .map { it.layoutParams as WindowManager.LayoutParams }
            .singleOrNull { it.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && it.width == 0 }
            ?.screenOrientation

    /**
     * Actions of the saved intents behind every scheduled alarm's PendingIntent, used to tell the
     * repeating alarm from the restart alarm.
     */
    private fun alarmActions() = shadowOf(alarms).scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }

    /**
     * In the assertions below, rotation 1 from the settings shows up as LANDSCAPE, 3 as
     * REVERSE_LANDSCAPE and 0 as PORTRAIT.
     */
    @Test
    fun headsetAndChargingApplyTheirRotationAndGiveTheEarlierOneBack() {
        ShadowSettings.setCanDrawOverlays(true)
        autoRotation(true)
        settings("headsetRotateEnabled" to true, "headsetRotation" to 1, "chargingRotateEnabled" to true, "chargingRotation" to 3)
        startService()
        // Sets rotation 0 before any event, so portrait is what the headset and the charger each
        // give back when they end.
        OnLock_Service.onRotationChanged(app, 0, false)

        // For ACTION_HEADSET_PLUG, "state" 1 means plugged and 0 unplugged.
        send(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        assertEquals(LANDSCAPE, requestedOrientation())
        send(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        // The headset is out again before charging starts, so charging also gives back portrait
        // rather than the headset's landscape.
        assertEquals(PORTRAIT, requestedOrientation())

        // Battery status 2 is BatteryManager.BATTERY_STATUS_CHARGING, 5 is FULL and 3 is
        // DISCHARGING.
        send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", 2))
        assertEquals(REVERSE_LANDSCAPE, requestedOrientation())
        send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", 5)) // full, still on the charger
        assertEquals(REVERSE_LANDSCAPE, requestedOrientation())
        // Only discharging counts as leaving the charger, and the earlier rotation comes back.
        send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", 3))
        assertEquals(PORTRAIT, requestedOrientation())
    }

    @Test
    fun screenOffDropsSensorAndAlarmAndItsAlarmRestartsTheService() {
        ShadowSettings.setCanDrawOverlays(true)
        settings("enabled" to true)
        OnLock_Service.lastMinute = -1
        startService()
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS) // the ticker arms the repeating alarm
        // While the screen is on, the repeating alarm with action com.alrovo.revibeservice must be
        // scheduled.
        assertTrue(alarmActions().contains("com.alrovo.revibeservice"))

        send(Intent(Intent.ACTION_SCREEN_OFF))
        // Screen off must remove the sensor listener and the repeating alarm; single then requires
        // exactly one restart alarm with action com.alrovo.revibeservice2 to remain, failing on
        // none or several.
        assertFalse(shadowOf(sensors).hasListener(OnLock_Service.sensorListener))
        assertFalse(alarmActions().contains("com.alrovo.revibeservice"))
        val restart = shadowOf(alarms).scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "com.alrovo.revibeservice2" }

        send(Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(shadowOf(sensors).hasListener(OnLock_Service.sensorListener))

        // Firing the kept alarm sends its PendingIntent; after the idle, the start intent must
        // carry isend false, and since the default passed is true, the extra has to be present.
        shadowOf(alarms).fireAlarm(restart)
        ShadowLooper.idleMainLooper()
        val start = shadowOf(app).nextStartedService
        assertEquals(OnLock_Service::class.java.name, start.component!!.className)
        assertFalse(start.getBooleanExtra("isend", true))
        assertTrue(OnLock_Service.lockActive)
    }

    /**
     * The settings file is written on ACTION_SHUTDOWN alone, with no service running.
     */
    @Test
    fun shutdownWritesTheSettingsFile() {
        settings("headsetRotation" to 3)
        send(Intent(Intent.ACTION_SHUTDOWN))
        val file = File(app.filesDir, "settings.xml")
        assertTrue(file.isFile)
        assertTrue(file.readText().contains("\"headsetRotation\":\"3\""))
    }

    /**
     * Robolectric does not start the service on its own, so after the first boot the test builds
     * it from the queued intent; that makes the service count as running for the second boot,
     * which, with the lock off, must ask for a stop with isend true.
     */
    @Test
    fun bootStartsTheServiceWhenTheLockIsOnAndStopsItWhenOff() {
        settings("lockEnabled" to true)
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        val start = shadowOf(app).nextStartedService
        assertFalse(start.getBooleanExtra("isend", true))
        assertTrue(OnLock_Service.startedOnBoot)
        service = Robolectric.buildService(OnLock_Service::class.java, start).create().startCommand(0, 1)

        settings("lockEnabled" to false)
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("isend", false))
        service!!.destroy()
        send(Intent(Intent.ACTION_BOOT_COMPLETED)) // nothing to stop
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * With auto-rotation off, no overlay appears at once; the request instead starts
     * CDummyActivity, and only running that activity through setup turns auto-rotation on, places
     * the LANDSCAPE overlay and finishes the activity.
     */
    @Test
    fun withAutoRotationOffTheRequestGoesThroughCDummyActivity() {
        ShadowSettings.setCanDrawOverlays(true)
        autoRotation(false)
        startService()

        OnLock_Service.onRotationChanged(app, 1, false)
        assertNull(requestedOrientation())
        val request = shadowOf(app).nextStartedActivity
        assertEquals(CDummyActivity::class.java.name, request.component!!.className)
        val dummy = Robolectric.buildActivity(CDummyActivity::class.java, request).setup().get()

        assertEquals(1, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
        assertEquals(LANDSCAPE, requestedOrientation())
        assertTrue(dummy.isFinishing)
    }

    @Test
    fun withoutWriteAccessCDummyActivityAsksForItAndChangesNothing() {
        // Denies the write-settings app op for this app's uid and package; the assertions below
        // then expect ACCELEROMETER_ROTATION to stay 0.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        ShadowSettings.setCanDrawOverlays(true)
        autoRotation(false)
        startService()

        // The activity gets its intent directly here, with "nPortrait" as its only extra, not
        // through onRotationChanged.
        val request = Intent(app, CDummyActivity::class.java).putExtra("nPortrait", 1)
        val dummy = Robolectric.buildActivity(CDummyActivity::class.java, request).setup().get()

        // Instead of writing the setting, the activity must start alrovo with
        // writesettinspermission true, leave auto-rotation at 0, place no overlay and finish.
        val asked = shadowOf(dummy).nextStartedActivity
        assertEquals(alrovo::class.java.name, asked.component!!.className)
        assertTrue(asked.getBooleanExtra("writesettinspermission", false))
        assertEquals(0, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
        assertNull(requestedOrientation())
        assertTrue(dummy.isFinishing)
    }
}
