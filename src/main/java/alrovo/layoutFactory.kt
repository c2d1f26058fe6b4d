/*
 * A process-wide object the lock's dialogs share: the dialog theme, a param helper, a pass-through
 * to the settings, and the home-button switch. refresh() acts on whatever hostActivity was set
 * last and only while that activity is alive, so callers set allowHome and hostActivity first and
 * call refresh afterwards.
 */
package alrovo

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import java.lang.ref.WeakReference

/**
 * Shared pieces for the lock clock's code-built dialogs: layout params, the dialog theme, the app's
 * settings, and the host activity whose home (navigation) button the lock may hide.
 */
object layoutFactory {
    /** The theme the lock's AlertDialogs are built with. */
    val dialogTheme: Int = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert

    /** The app's settings (password, lock mode, lock enabled). */
    val settings: AppSettings
        get() = com.alrovo.alrovo.settings

    /** Whether refresh() leaves the navigation bar, and with it the home button, on hostActivity. */
    var allowHome = false

    private var hostRef: WeakReference<Activity>? = null

    /** The lock activity refresh() acts on; held weakly so a finished one can be collected. */
    var hostActivity: Activity?
        get() = hostRef?.get()
        set(value) {
            // Each set makes a new weak reference, and null clears it, after which refresh does
            // nothing.
            hostRef = value?.let { WeakReference(it) }
        }

    /** Params of height h and width w (px or MATCH_PARENT/WRAP_CONTENT) taking weight of the spare room. */
    fun createParams(h: Int, weight: Int, w: Int) = LinearLayout.LayoutParams(w, h, weight.toFloat())

    /**
     * Re-applies allowHome to a live hostActivity, e.g. after a dialog brought the system bars back:
     * without it the navigation bar is hidden (sticky immersive), with it shown again.
     */
    @Suppress("DEPRECATION")
    fun refresh() {
        val act = hostActivity ?: return
        // Nothing is changed on a window that is being torn down.
        if (act.isFinishing || act.isDestroyed) return
        val decor = act.window.decorView
        val hide = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // Only the two bits in hide change and every other flag stays; e.g. allowHome false ORs
        // both in, while true clears both.
        decor.systemUiVisibility =
            if (allowHome) decor.systemUiVisibility and hide.inv() else decor.systemUiVisibility or hide
    }
}
