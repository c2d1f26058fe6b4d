/*
 * Places each of the four widget providers through the shadow AppWidgetManager, which inflates
 * their RemoteViews into real Views; a tap is performClick on such a view, and idling the main
 * looper then runs the broadcast, activity start or service start behind it. Results are read from
 * AppSettings, the intents queued on the shadow application, the shadow AlarmManager, the
 * drawables now shown, and the parcelled size of the views sent. setUp snapshots the settings and
 * marks every provider's cache stale. tearDown destroys any built service, clears the lock state
 * and overlays, and restores the settings.
 */
package com.alrovo

import alrovo.AppSettings
import android.app.AlarmManager
import android.app.Application
import android.app.KeyguardManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.Parcel
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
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
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO

/** The four home-screen widgets, placed, shown and tapped as a launcher does. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The same AppSettings singleton the providers read; tests load maps into it, and tearDown
     * restores it.
     */
    private val settings = AppSettings.getInstance()
    /**
     * Getters, so each use asks for the manager and its shadow again instead of keeping them from
     * construction.
     */
    private val manager get() = AppWidgetManager.getInstance(app)
    private val widgets get() = shadowOf(manager)
    private lateinit var saved: Map<String, String>
    private var service: ServiceController<OnLock_Service>? = null

    @Before
    fun setUp() {
        saved = settings.toMap()
        alrovo.instance.initialize(app)
        // Widget ids start over in each test: the providers' caches must not take them for known.
        ClockWidgetProvider.setNeedsRebuild(true)
        ClockWidgetProvider1.needsRebuild = true
        ClockWidgetProvider5.setDirty(true)
        ClockWidgetProvider6.setNeedsRebuild(true)
    }

    @After
    fun tearDown() {
        // Clean-up runs in a fixed order: the service, lock state and overlays go while
        // OnLock_Service.appContext is still set, and the settings come back last.
        service?.destroy()
        OnLock_Service.applyLockState(app, false, false)
        OnLock_Service.removeOverlays(app, true, true)
        OnLock_Service.appContext = null
        settings.loadMap(saved)
    }

    /**
     * createWidget binds a new id and runs the provider's update; getViewFor returns the view
     * inflated from the RemoteViews it sent.
     */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int): View =
        widgets.getViewFor(widgets.createWidget(provider, layout))

    private fun tap(view: View) {
        // performClick returns true only when a click listener is set, that is, when the provider
        // attached a pending intent to this view, so a tap on a view without one fails here.
        assertTrue(view.performClick())
        // The click only sends a pending intent; the receiver, activity start or service start
        // runs once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun broadcast(provider: Class<out AppWidgetProvider>, action: String) {
        // The intent names the provider class, so only that provider receives the action.
        app.sendBroadcast(Intent(action).setClass(app, provider))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Whether image [id] in [view] shows the drawable [res]. */
    private fun shows(view: View, id: Int, res: Int): Boolean =
        (view.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap
            .sameAs(BitmapFactory.decodeResource(app.resources, res))

    /**
     * Takes the next queued activity start and fails with a null error when none was queued.
     */
    private fun startedActivity(): String = shadowOf(app).nextStartedActivity.component!!.className

    /** True for the light-background button feedback (imgbtn_states), false for imgbtn_states1. */
    private fun lightButton(widget: View): Boolean {
        // The button background is a state list drawable; current is the part for its present,
        // unpressed state.
        val pressedOff = widget.findViewById<View>(R.id.mybutton).background.current as GradientDrawable
        // Black with alpha 0x33 marks the imgbtn_states background; any other colour counts as
        // imgbtn_states1.
        return pressedOff.color!!.defaultColor == 0x33000000
    }

    @Test
    fun clockWidgetTapSwitchesFeatureAndService() {
        ShadowSettings.setCanDrawOverlays(true)
        val id = widgets.createWidget(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1)
        // Before the first tap the feature is off and the widget shows clockcheckx.
        assertTrue(shows(widgets.getViewFor(id), R.id.widgetlayoutbg, R.drawable.clockcheckx))

        tap(widgets.getViewFor(id))
        assertTrue(settings.isEnabled)
        val start = shadowOf(app).nextStartedService
        // The default passed is true, so this holds only if the start intent carries isend set to
        // false.
        assertFalse(start.getBooleanExtra("isend", true))
        assertTrue(shows(widgets.getViewFor(id), R.id.widgetlayoutbg, R.drawable.clockchecko))

        // The service is built so the second tap finds it running; clearing the started list makes
        // the stop intent the last one that tap queued.
        service = Robolectric.buildService(OnLock_Service::class.java, start).create().startCommand(0, 1)
        shadowOf(app).clearStartedServices()
        tap(widgets.getViewFor(id))
        assertFalse(settings.isEnabled)
        // generateSequence pops queued starts until null and keeps the last; last fails if the tap
        // queued none.
        val stop = generateSequence { shadowOf(app).nextStartedService }.last()
        assertTrue(stop.getBooleanExtra("isend", false))
    }

    /**
     * Overlay drawing is never granted here; both the button and the widget tap then open alrovo,
     * and the tap neither enables the feature nor queues a service start.
     */
    @Test
    fun clockWidgetButtonAndUngrantedTapOpenApp() {
        val widget = place(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1)
        tap(widget.findViewById(R.id.mybutton))
        assertEquals(alrovo::class.java.name, startedActivity())

        tap(widget)
        assertEquals(alrovo::class.java.name, startedActivity())
        assertFalse(settings.isEnabled)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun clockWidgetShowsOwnPictureWhenPathSet() {
        // A blank 200 by 100 picture is stored as okbg1.png in filesDir while backgroundPath names
        // another file; the assertions expect a 128 by 64 bitmap, the stored picture's 2:1 shape
        // at 128 wide.
        ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB), "png", File(app.filesDir, "okbg1.png"))
        settings.loadMap(mapOf("backgroundPath" to "/sdcard/mine.png"))
        val picture = place(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1)
            .findViewById<ImageView>(R.id.widgetlayoutbg).drawable as BitmapDrawable
        assertEquals(128, picture.bitmap.width)
        assertEquals(64, picture.bitmap.height)
    }

    @Test
    fun clockWidgetDailyAlarmLivesUntilLastRemoval() {
        place(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single fails unless exactly one alarm targets ClockWidgetProvider.
        val daily = alarms.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == ClockWidgetProvider::class.java.name
        }
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval)
        val at = Calendar.getInstance().apply { timeInMillis = daily.triggerAtTime }
        // The alarm repeats daily and first fires at 00:00:01 local time; placed at 15:00, that is
        // about nine hours ahead, and the check allows up to one day plus one second.
        assertEquals(listOf(0, 0, 1), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE], at[Calendar.SECOND]))
        assertTrue(daily.triggerAtTime - System.currentTimeMillis() in 1..AlarmManager.INTERVAL_DAY + 1000)

        // ACTION_APPWIDGET_DISABLED is what the system sends when the provider's last instance
        // goes; afterwards no alarm may hold the same PendingIntent.
        broadcast(ClockWidgetProvider::class.java, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertTrue(alarms.scheduledAlarms.none { it.operation == daily.operation })
    }

    @Test
    fun statusBarViewsFollowChosenStyle() {
        settings.loadMap(mapOf("statusStyle" to "5", "statusStyleLocked" to "2"))
        // Dropping the cached status views forces them to be built again; with no widget ids
        // passed, the status-bar views are what the assertion checks, in the unlocked style 5.
        ClockWidgetProvider.setStatusRemoteViews(null)
        ClockWidgetProvider.updateWidgets(app, manager, IntArray(0))
        assertEquals(R.layout.hellowidget_layout_statusbar5, ClockWidgetProvider.getStatusRemoteViews()!!.layoutId)

        // Once the keyguard reports locked and a rebuild is requested, statusStyleLocked 2 applies
        // instead.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        ClockWidgetProvider.setNeedsRebuild(true)
        ClockWidgetProvider.updateWidgets(app, manager, IntArray(0))
        assertEquals(R.layout.hellowidget_layout_statusbar2, ClockWidgetProvider.getStatusRemoteViews()!!.layoutId)
    }

    @Test
    fun buttonBackgroundFollowsBrightnessRule() {
        // Each colors value is paired with the button feedback expected for it, and every provider
        // must agree; the assertion message names the value and the provider that failed.
        for ((colors, light) in listOf("255,200,200,81" to true, "255,160,160,160" to false, "0,0,0,0" to true)) {
            settings.loadMap(mapOf("colors" to colors))
            for ((provider, layout) in listOf(
                ClockWidgetProvider::class.java to R.layout.hellowidget_layout1,
                ClockWidgetProvider1::class.java to R.layout.hellowidget_layout1,
                ClockWidgetProvider5::class.java to R.layout.hellowidget_layout1,
                ClockWidgetProvider6::class.java to R.layout.hellowidget_layout2)) {
                assertEquals("$colors ${provider.simpleName}", light, lightButton(place(provider, layout)))
            }
        }
        // A tap on the clock widget redraws it by the same rule.
        ShadowSettings.setCanDrawOverlays(true)
        settings.loadMap(mapOf("colors" to "255,200,200,81"))
        val id = widgets.createWidget(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1)
        tap(widgets.getViewFor(id))
        assertTrue(lightButton(widgets.getViewFor(id)))
    }

    @Test
    fun statusWidgetOpensLockClockOrApp() {
        val widget = place(ClockWidgetProvider1::class.java, R.layout.hellowidget_layout1)
        // Before any tap the status widget shows statusminus.
        assertTrue(shows(widget, R.id.widgetlayoutbg, R.drawable.statusminus))

        tap(widget)
        // Tapping the status widget opens CAlwaysclockFullscreen with fromservice true and
        // fromfullscreen false; the opposite defaults make both extras required.
        val lock = shadowOf(app).nextStartedActivity
        assertEquals(CAlwaysclockFullscreen::class.java.name, lock.component!!.className)
        assertTrue(lock.getBooleanExtra("fromservice", false))
        assertFalse(lock.getBooleanExtra("fromfullscreen", true))

        tap(widget.findViewById(R.id.mybutton))
        assertEquals(alrovo::class.java.name, startedActivity())
    }

    @Test
    fun lockWidgetTapTogglesRotationLock() {
        val id = widgets.createWidget(ClockWidgetProvider5::class.java, R.layout.hellowidget_layout1)
        // lockbt is shown before the first tap.
        assertTrue(shows(widgets.getViewFor(id), R.id.widgetlayoutbg, R.drawable.lockbt))

        tap(widgets.getViewFor(id)) // no service runs: the tap itself redraws the widget
        assertTrue(OnLock_Service.isLocked())
        assertTrue(shows(widgets.getViewFor(id), R.id.widgetlayoutbg, R.drawable.unlockbt))

        // A second tap undoes the lock and brings lockbt back.
        tap(widgets.getViewFor(id))
        assertFalse(OnLock_Service.isLocked())
        assertTrue(shows(widgets.getViewFor(id), R.id.widgetlayoutbg, R.drawable.lockbt))
    }

    @Test
    fun buttonWidgetRunsItsFourButtons() {
        ShadowSettings.setCanDrawOverlays(true)
        // Auto-rotation is on and overlays are granted before the rotation buttons are tapped.
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        val widget = place(ClockWidgetProvider6::class.java, R.layout.hellowidget_layout2)
        assertTrue(shows(widget, R.id.widgetbutton3, R.drawable.lockbt))

        tap(widget.findViewById(R.id.mybutton))
        assertEquals(alrovo::class.java.name, startedActivity())
        tap(widget.findViewById(R.id.widgetbutton2))
        // widgetbutton2 sets forcedRotation to 0, and widgetbutton1 returns it to -1.
        assertEquals(0, OnLock_Service.forcedRotation)
        tap(widget.findViewById(R.id.widgetbutton1))
        assertEquals(-1, OnLock_Service.forcedRotation)
        tap(widget.findViewById(R.id.widgetbutton3))
        assertTrue(OnLock_Service.isLocked())
        // The view placed at the start is checked again, so the update after the tap must reach
        // the view already shown.
        assertTrue(shows(widget, R.id.widgetbutton3, R.drawable.unlockbt))
    }

    /** Bytes of the views that widget [id] got last, as they cross to the launcher. */
    private fun sentBytes(id: Int): Int {
        // Reads private fields of the shadow by reflection; the map is keyed by widget id, and an
        // unknown id gives null and a failure on the next line.
        val info = ReflectionHelpers.getField<Map<Int, Any>>(widgets, "widgetInfos")[id]
        val parcel = Parcel.obtain()
        ReflectionHelpers.getField<RemoteViews>(info, "lastRemoteViews").writeToParcel(parcel, 0)
        // The size is taken before recycle hands the parcel back to the pool.
        return parcel.dataSize().also { parcel.recycle() }
    }

    @Test
    fun repeatedUpdatesSendViewsOfSteadySize() {
        // A device ignores the status-bar pseudo id -2; bound to no provider here, the shadow does too.
        widgets.bindAppWidgetId(-2, ComponentName(app, "statusbar"))
        // Each provider updates the same id twice, and the second parcel must have the same byte
        // count, so views sent on a repeat update are no larger than the first.
        for ((provider, layout, update) in listOf(
            Triple(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1, ClockWidgetProvider.updater::updateWidgets),
            Triple(ClockWidgetProvider1::class.java, R.layout.hellowidget_layout1, ClockWidgetProvider1.updater::updateWidgets),
            Triple(ClockWidgetProvider5::class.java, R.layout.hellowidget_layout1, ClockWidgetProvider5.Companion::updateWidgets),
            Triple(ClockWidgetProvider6::class.java, R.layout.hellowidget_layout2, ClockWidgetProvider6.Companion::updateWidgets))) {
            val id = widgets.createWidget(provider, layout)
            // update is a function reference: the first two providers go through their updater,
            // the other two through their Companion.
            update(app, manager, intArrayOf(id))
            val size = sentBytes(id)
            update(app, manager, intArrayOf(id))
            assertEquals(provider.simpleName, size, sentBytes(id))
        }
    }
}
