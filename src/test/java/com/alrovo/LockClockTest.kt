/*
 * Robolectric tests for the full-screen lock clock and its rotation helper activity. openLock
 * stores the lock mode and a password, asks OnLock_Service to show the lock, and builds the
 * activity from the intent that call started, so each test follows the same path the widget does.
 * Taps reach the lock's root layout as touch-down events, with the main looper idled afterwards,
 * and the password dialog is driven by finding its key cells by their labels. tearDown clears the
 * static state the activities leave behind (the clock layout, the held activity and the helper
 * instance) along with the settings.
 */
package com.alrovo

import alrovo.AppSettings
import android.app.AlarmManager
import android.app.Application
import android.app.AppOpsManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.alrovo.OnLock_Service.metrics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The lock clock (CAlwaysclockFullscreen) and its rotation helper. */
@RunWith(RobolectricTestRunner::class)
class LockClockTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val settings = AppSettings.getInstance()
    private lateinit var saved: Map<String, String>

    @Before
    fun setUp() {
        saved = settings.toMap()
    }

    @After
    fun tearDown() {
        settings.loadMap(saved)
        metrics.lockLayout = null
        metrics.activity = null
        CAlwaysclockFullscreenDummy.setInstance(null)
    }

    /** The lock clock as the lock-clock widget opens it, in lock mode [mode]. */
    private fun openLock(mode: Int): CAlwaysclockFullscreen {
        // As the tests below show, mode 0 closes on one tap, mode 1 on a double tap and mode 2
        // asks for the password, here 1234.
        settings.loadMap(mapOf("orientationMode" to "$mode", "password" to "1234"))
        OnLock_Service.showLock(app, false)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CAlwaysclockFullscreen::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(CAlwaysclockFullscreen::class.java, intent).setup().get()
    }

    private fun tap() {
        val root = CAlwaysclockFullscreen.getLayout()!!
        // Only a down event is sent, at 1,1; idling the looper then runs anything the lock posted
        // in response.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun homeKey() {
        // The reason extra homekey is what marks a home-button press among close-system-dialogs
        // broadcasts.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The clickable cell labelled [label] in the password dialog. */
    private fun key(label: String): View {
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // Keys are TextViews inside clickable cells, so the label's parent is returned; the input
        // field is excluded because it can hold the same text.
        return views(root).filterIsInstance<TextView>().first { it !is EditText && it.text.toString() == label }
            .parent as View
    }

    private fun field(): EditText =
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().single()

    @Test
    fun widgetTapOpensLockOverKeyguardWithClock() {
        val lock = openLock(0)
        // The lock must show over the keyguard, and while it is shown the clock view sits inside
        // the lock's root layout.
        assertTrue(shadowOf(lock).showWhenLocked)
        val clock = metrics.lockLayout!!
        assertSame(CAlwaysclockFullscreen.getLayout(), clock.parent)
        assertTrue(CAlwaysclockFullscreen.isLockShown())

        tap()
        assertTrue(lock.isFinishing)
        assertNull(clock.parent)
        assertFalse(CAlwaysclockFullscreen.isLockShown())
    }

    @Test
    fun doubleTapModeNeedsTwoTapsWithin500ms() {
        val lock = openLock(1)
        tap()
        // A first tap only arms the double tap.
        assertFalse(lock.isFinishing)
        Thread.sleep(600) // the lock reads the wall clock
        tap()
        // The second tap came more than 500 ms after the first, so it starts over instead of
        // closing.
        assertFalse(lock.isFinishing)
        // Within 500 ms of the previous tap, this one closes the lock.
        tap()
        assertTrue(lock.isFinishing)
    }

    @Test
    fun backPressedByMode() {
        val tapLock = openLock(0)
        tapLock.onBackPressed()
        assertTrue(tapLock.isFinishing)

        val pwLock = openLock(2)
        pwLock.onBackPressed()
        // In password mode, back does not close the lock but opens the password dialog.
        assertFalse(pwLock.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun passwordPadUnlocksOnlyWithStoredPassword() {
        val lock = openLock(2)
        // In mode 2, two taps open the password dialog, and the clock is hidden while it shows.
        tap()
        tap()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(View.INVISIBLE, metrics.lockLayout!!.visibility)

        key("OK").performClick()
        // An empty entry is rejected as too short before any comparison.
        assertEquals("Password too short", messageText())
        // ⌫ removes the last digit: 1, 2, 9 then ⌫ leaves 12, and 3, 5 make 1235.
        for (d in listOf("1", "2", "9", "⌫", "3", "5")) key(d).performClick()
        assertEquals("1235", field().text.toString())
        key("OK").performClick()
        assertEquals("The password is incorrect", messageText())
        // A wrong password clears the field, so the next try starts empty.
        assertEquals("", field().text.toString())
        assertFalse(lock.isFinishing)

        for (d in listOf("1", "2", "3", "4")) key(d).performClick()
        key("OK").performClick()
        assertTrue(lock.isFinishing)
        assertFalse(dialog.isShowing)
    }

    private fun messageText(): String = views(ShadowDialog.getLatestDialog().window!!.decorView)
        .filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }
        .first { it.startsWith("Password too") || it.startsWith("The password") }

    @Test
    fun passwordCancelGivesClockBack() {
        val lock = openLock(2)
        tap()
        tap()
        key("Cancel").performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Cancel closes the dialog and shows the clock again without unlocking.
        assertEquals(View.VISIBLE, metrics.lockLayout!!.visibility)
        assertFalse(lock.isFinishing)
    }

    @Test
    fun homeKeyDismissesOnlyWithoutPassword() {
        val tapLock = openLock(1)
        homeKey()
        // Without a password, the home key closes the lock.
        assertTrue(tapLock.isFinishing)

        val pwLock = openLock(2)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val before = System.currentTimeMillis()
        homeKey()
        // With a password the lock stays open, and a wake-up alarm for AlarmReceiver with
        // requestCode 1 is set to bring it back.
        assertFalse(pwLock.isFinishing)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        val back = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, back.component!!.className)
        assertEquals(1, back.getIntExtra("requestCode", 0))
        // The bounds allow for time passing during the call: the trigger is five seconds after
        // some moment between before and now.
        assertTrue(alarm.triggerAtTime in before + 5000..System.currentTimeMillis() + 5000)
    }

    @Test
    fun rotationHelperTurnsScreenAndGoesWithLock() {
        val dummy = Robolectric.buildActivity(CAlwaysclockFullscreenDummy::class.java).setup().get()
        // On create the helper sets user_rotation to 2; Robolectric grants write-settings access
        // by default, so the write goes through.
        assertEquals(2, Settings.System.getInt(app.contentResolver, "user_rotation"))
        assertSame(dummy, CAlwaysclockFullscreenDummy.getInstance())

        openLock(0)
        tap()
        // Closing the lock also finishes the helper and clears its static reference.
        assertTrue(dummy.isFinishing)
        assertNull(CAlwaysclockFullscreenDummy.getInstance())

        // Without the write-settings grant the helper still opens and leaves the rotation alone.
        Settings.System.putInt(app.contentResolver, "user_rotation", 0)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        Robolectric.buildActivity(CAlwaysclockFullscreenDummy::class.java).setup()
        assertEquals(0, Settings.System.getInt(app.contentResolver, "user_rotation"))
    }
}
