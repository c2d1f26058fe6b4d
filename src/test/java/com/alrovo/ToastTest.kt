/*
 * Shows one toast through ToastWrapper.Companion.makeText and one through
 * OnLock_Service.showMessage, reading each text back from ShadowToast; the count of 2 requires
 * showMessage to show exactly one toast of its own.
 */
package com.alrovo

import android.widget.Toast
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Messages shown as toasts through ToastWrapper. */
@RunWith(RobolectricTestRunner::class)
class ToastTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun messagesAppearAsToastsWithTheirText() {
        ToastWrapper.Companion.makeText(app, "Hello", Toast.LENGTH_SHORT).show()
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())

        OnLock_Service.showMessage(app, "Auto rotation lock on")
        assertEquals("Auto rotation lock on", ShadowToast.getTextOfLatestToast())
        assertEquals(2, ShadowToast.shownToastCount())
    }
}
