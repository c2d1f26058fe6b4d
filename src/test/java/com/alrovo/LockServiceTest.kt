/*
 * Robolectric tests for OnLock_Service. They cover starting and stopping it, orientation control
 * through a zero-size overlay window, the rotation lock, shake handling, the 200 ms ticker with
 * its per-app and call rules, the clock overlay and the policy request. The service keeps its
 * state in static fields, so tearDown destroys a running service, drops the lock and overlays,
 * restores the settings and resets every static field the tests touch. Time is driven by idling
 * the main looper. Wall-time throttles are opened by zeroing their last-run stamps, and usage
 * events are spaced 100 ms apart so that each new one is the latest.
 */
package com.alrovo

import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE as LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT as PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE as REVERSE_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT as REVERSE_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED as UNSPECIFIED
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

/** The lock service, its rotation control, rotation lock, shake, ticker and clock overlay. */
@RunWith(RobolectricTestRunner::class)
class LockServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private lateinit var savedSettings: Map<String, String>
    /**
     * Held so that tearDown can destroy a service a test left running.
     */
    private var service: ServiceController<OnLock_Service>? = null
    /**
     * Starts five seconds back, so events stay inside the service's recent window while each
     * bringToFront adds a strictly newer one.
     */
    private var usageTime = System.currentTimeMillis() - 5000

    @Before
    fun setUp() {
        savedSettings = alrovo.settings.toMap()
        shadowOf(sensors).addSensor(accelerometer)
    }

    @After
    fun tearDown() {
        // Destroyed only if still running, since tests that stop the service themselves have
        // already destroyed it.
        if (OnLock_Service.isServiceRunning()) service?.destroy()
        OnLock_Service.applyLockState(app, false, false)
        OnLock_Service.removeOverlays(app, true, true)
        alrovo.settings.loadMap(savedSettings)
        ClockWidgetProvider.setNeedsRedraw(true)
        OnLock_Service.apply {
            // Every static the tests change goes back to its start value, so the next test meets a
            // fresh service.
            appContext = null; handler = null; forcedRotation = -1; isShaken = false; lastShakeTime = 0L
            packageName = null; lastForegroundCheck = 0L; lastCallCheck = 0L; isCallLocked = false; pendingTime = 0L
            dialogCount = 0; overlayState = 0; homeCount = 0; homeState = 0
        }
    }

    private fun startService(): OnLock_Service {
        ClockWidgetProvider.startLockService(app, true)
        // Takes the intent the provider started and runs it through create and onStartCommand by
        // hand, because Robolectric does not start services itself.
        val controller = Robolectric.buildService(OnLock_Service::class.java, shadowOf(app).nextStartedService)
        service = controller
        return controller.create().startCommand(0, 1).get()
    }

    private fun settings(vararg values: Pair<String, Any>) =
        alrovo.settings.loadMap(values.associate { it.first to it.second.toString() })

    private fun autoRotation(on: Boolean) =
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, if (on) 1 else 0)

    private fun windowViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /** The orientation the zero-size rotation window asks for, null while there is none. */
    private fun requestedOrientation(): Int? = windowViews().map { it.layoutParams as WindowManager.LayoutParams }
        .singleOrNull { it.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && it.width == 0 }?.screenOrientation

    private fun rotateBroadcast(code: Int) {
        app.sendBroadcast(Intent("com.oksoft.rotate").putExtra("rotate", code))
        // Delivery goes through the main looper, so it is idled before any check.
        ShadowLooper.idleMainLooper()
    }

    /** One ticker period; the foreground-app and call checks are throttled by wall time, so open them. */
    private fun tick() {
        OnLock_Service.lastForegroundCheck = 0L
        OnLock_Service.lastCallCheck = 0L
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    }

    private fun bringToFront(packageName: String) {
        usageTime += 100
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent(packageName, usageTime, UsageEvents.Event.ACTIVITY_RESUMED)
    }

    // The run-time OnLock_BroadcastReceiver: the manifest one has no screen actions.
    private fun systemReceivers() = shadowOf(app).registeredReceivers
        .filter { it.broadcastReceiver is OnLock_BroadcastReceiver && it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) }
        .map { it.intentFilter }

    /**
     * Drains every activity start queued so far; each call to nextStartedActivity removes one.
     */
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun startRequestRunsServiceInForegroundAndStopRequestUndoesIt() {
        val svc = startService()

        // The foreground notification is checked by its id and must use the provider's status
        // RemoteViews as its content view.
        assertEquals(583, shadowOf(svc).lastForegroundNotificationId)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(583)
        assertNotNull(ClockWidgetProvider.getStatusRemoteViews())
        assertSame(ClockWidgetProvider.getStatusRemoteViews(), shown.contentView)
        assertSame(app, OnLock_Service.appContext)
        val filter = systemReceivers().single()
        // The run-time receiver must also listen for screen-on, battery and headset changes.
        for (action in listOf(Intent.ACTION_SCREEN_ON, Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_HEADSET_PLUG)) {
            assertTrue(action, filter.hasAction(action))
        }
        assertTrue(shadowOf(sensors).hasListener(OnLock_Service.sensorListener, accelerometer))
        val looper = shadowOf(Looper.getMainLooper())
        // The ticker is posted 200 ms ahead and reposts itself after each run, so after one period
        // the next task is again 200 ms out.
        assertEquals(200L, looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis())
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(200L, looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis())

        ClockWidgetProvider.stopLockService(app)
        val stop = shadowOf(app).nextStartedService
        // Stop is a start request with isend set to true; the service then stops itself.
        assertTrue(stop.getBooleanExtra("isend", false))
        service!!.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        service!!.destroy() // what the system does once the service stopped itself

        assertFalse(OnLock_Service.isServiceRunning())
        assertTrue(systemReceivers().isEmpty())
        assertFalse(shadowOf(sensors).hasListener(OnLock_Service.sensorListener))
        // After destroy there is no ticker on the looper, no receiver and no sensor listener.
        assertFalse(looper.nextScheduledTaskTime.toMillis() > 0)
    }

    @Test
    fun rotationRequestsSetTheOverlayWindowOrientation() {
        ShadowSettings.setCanDrawOverlays(true)
        autoRotation(true)
        startService()
        val orientations = listOf(PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT, REVERSE_LANDSCAPE)
        // Codes 0 to 3 map to portrait, landscape, reverse portrait and reverse landscape, in that
        // order.
        for (rotation in 0..3) {
            rotateBroadcast(rotation)
            assertEquals(orientations[rotation], requestedOrientation())
        }

        OnLock_Service.cycleOrientation(app) // 3 wraps to 0
        assertEquals(PORTRAIT, requestedOrientation())
        // toggle switches between portrait and landscape; switchPortrait with false frees the
        // orientation, and with true forces portrait.
        OnLock_Service.toggleOrientation(app)
        assertEquals(LANDSCAPE, requestedOrientation())
        OnLock_Service.toggleOrientation(app)
        assertEquals(PORTRAIT, requestedOrientation())
        OnLock_Service.switchPortrait(app, false)
        assertEquals(UNSPECIFIED, requestedOrientation())
        OnLock_Service.switchPortrait(app, true)
        assertEquals(PORTRAIT, requestedOrientation())
    }

    @Test
    fun rotationLockHoldsTheScreenRotationUntilUnlocked() {
        ShadowSettings.setCanDrawOverlays(true)
        autoRotation(true)
        startService()
        // The display is at 90 degrees, so locking must hold landscape.
        shadowOf(app.getSystemService(WindowManager::class.java).defaultDisplay).setRotation(Surface.ROTATION_90)

        OnLock_Service.applyLockState(app, true, false)
        assertTrue(OnLock_Service.isLocked())
        assertEquals(LANDSCAPE, requestedOrientation())
        OnLock_Service.applyLockState(app, false, false)
        assertFalse(OnLock_Service.isLocked())
        assertEquals(UNSPECIFIED, requestedOrientation())

        // Code 4 toggles the lock; after two 5s the lock is on, and 6 takes it off.
        rotateBroadcast(4)
        assertTrue(OnLock_Service.isLocked())
        rotateBroadcast(4)
        assertFalse(OnLock_Service.isLocked())
        rotateBroadcast(5)
        rotateBroadcast(5)
        assertTrue(OnLock_Service.isLocked())
        rotateBroadcast(6)
        assertFalse(OnLock_Service.isLocked())

        // The lock stays on screen while the clock widget switches the clock on, then off.
        OnLock_Service.applyLockState(app, true, false)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val clockWidget = widgets.createWidget(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1)
        for (on in listOf(true, false)) {
            // Each click on the clock widget flips enabled, first to true and then to false, while
            // the held orientation must not change.
            widgets.getViewFor(clockWidget).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(on, alrovo.settings.isEnabled)
            assertEquals(LANDSCAPE, requestedOrientation())
        }
        service!!.withIntent(generateSequence { shadowOf(app).nextStartedService }.last()).startCommand(0, 2)
        service!!.destroy() // the stop request ends the service
        // Even after the service is gone, the rotation window still holds landscape.
        assertEquals(LANDSCAPE, requestedOrientation())
    }

    @Test
    fun shakePastTheThresholdTogglesVibratingOncePerDebounce() {
        settings("shakeThreshold" to 25)
        startService()
        // Two accelerometer readings whose z rises by 5, which the service must treat as past the
        // threshold of 25.
        fun shake() = listOf(9.8f, 14.8f).forEach {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, it)).build())
        }

        ClockWidgetProvider.setNeedsRedraw(false) // screen off: no shake handling
        shake()
        assertFalse(OnLock_Service.isShaken)

        ClockWidgetProvider.setNeedsRedraw(true)
        shake()
        assertTrue(OnLock_Service.isShaken)
        // Toggling on also opens the lock clock activity.
        assertTrue(startedActivities().any { it.component!!.className == CAlwaysclockFullscreen::class.java.name })
        shake() // within 333 ms of the last toggle
        assertTrue(OnLock_Service.isShaken)
        // Moving the last toggle 400 ms back clears the 333 ms debounce, so the next shake toggles
        // vibrating off.
        OnLock_Service.lastShakeTime -= 400
        shake()
        assertFalse(OnLock_Service.isShaken)
    }

    @Test
    fun tickerAppliesThePerAppRulesToTheAppInFront() {
        ShadowSettings.setCanDrawOverlays(true)
        autoRotation(true)
        // Listed apps pair with rotations by position: the first app gets 1 (landscape), the
        // second gets -1 (the lock).
        settings("itemListMode" to true, "haveItemsApps" to "com.maps,com.reader", "haveItemsRot" to "1,-1")
        startService()

        bringToFront("com.maps")
        tick()
        assertEquals(LANDSCAPE, requestedOrientation())
        assertFalse(OnLock_Service.isLocked())
        bringToFront("com.reader") // -1: the lock
        tick()
        assertTrue(OnLock_Service.isLocked())

        // Package list mode locks rotation for every app except the listed ones.
        settings("itemListMode" to false, "packageListMode" to true, "blockedApps" to "com.video")
        bringToFront("com.video") // listed: unlocked
        tick()
        assertFalse(OnLock_Service.isLocked())
        bringToFront("com.mail") // any other: locked
        tick()
        assertTrue(OnLock_Service.isLocked())
    }

    @Test
    fun callLocksRotationAndItsEndGivesTheEarlierRotationBack() {
        ShadowSettings.setCanDrawOverlays(true)
        autoRotation(true)
        settings("monitoring" to true)
        startService()
        // Rotation 3 is set first, so the end of the call can be checked against it.
        OnLock_Service.onRotationChanged(app, 3, false)
        val audio = app.getSystemService(AudioManager::class.java)

        // With monitoring on, in-call audio mode locks rotation, and normal mode brings back the
        // reverse landscape from before.
        audio.mode = AudioManager.MODE_IN_CALL
        tick()
        assertTrue(OnLock_Service.isLocked())
        audio.mode = AudioManager.MODE_NORMAL
        tick()
        assertFalse(OnLock_Service.isLocked())
        assertEquals(REVERSE_LANDSCAPE, requestedOrientation())
    }

    @Test
    fun clockOverlayHidesOnRequestAndComesBackAfterAutoHide() {
        ShadowSettings.setCanDrawOverlays(true)
        settings("enabled" to true, "autoHideSeconds" to 2, "textTop" to "h:mm:ss", "secondsShown" to true,
            "secondHandShown" to true)
        startService()

        val overlay = OnLock_Service.overlayLayout as FrameLayout
        assertTrue(windowViews().contains(overlay))
        // Three children, two of them the image views checked below.
        assertEquals(3, overlay.childCount)
        assertNotNull((OnLock_Service.imageView as ImageView).drawable)
        assertNotNull((OnLock_Service.bitmapView as ImageView).drawable)
        assertEquals(View.VISIBLE, overlay.visibility)
        tick()
        tick() // the first two ticks also draw for the new day
        // -1 marks no second as drawn, so the next tick must draw one.
        OnLock_Service.drawnSecond = -1
        tick() // the minute stands: the hands are redrawn for the second hand
        assertTrue(OnLock_Service.drawnSecond >= 0)

        // The hide broadcast hides the clock, and it stays hidden until the two autoHideSeconds
        // have passed against pendingTime.
        app.sendBroadcast(Intent("com.oksoft.hide"))
        ShadowLooper.idleMainLooper()
        assertEquals(View.INVISIBLE, overlay.visibility)
        tick()
        assertEquals(View.INVISIBLE, overlay.visibility)
        OnLock_Service.pendingTime -= 2000 // the two seconds pass
        tick()
        assertEquals(View.VISIBLE, overlay.visibility)

        // A hide request while no clock is shown does no harm.
        settings("enabled" to false)
        OnLock_Service.applyOverlayLayout() // the clock goes
        app.sendBroadcast(Intent("com.oksoft.hide"))
        ShadowLooper.idleMainLooper()
        OnLock_Service.pendingTime -= 2000
        tick() // the auto-hide step runs without a clock
        // With no clock shown, the auto-hide step still resets pendingTime to zero.
        assertEquals(0L, OnLock_Service.pendingTime)
    }

    @Test
    fun policyRequestOpensMainActivityOnceGranted() {
        // The service checks on each tick and opens the main activity with bOnlyHome set only once
        // policy access is granted.
        ClockWidgetProvider.requestPermission2OnlyHome(app, true)
        service = Robolectric.buildService(OnLock_Service::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        tick()
        assertTrue(startedActivities().isEmpty()) // no policy access yet
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        tick()
        assertTrue(startedActivities().single().getBooleanExtra("bOnlyHome", false))
    }
}
