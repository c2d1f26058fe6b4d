/*
 * Renders the app as it looks at start into PNG files: the main activity, the lock overlay once
 * the service is running, and one instance of each widget provider. Each view goes through save,
 * which lays out views that were never measured and draws them onto a grey bitmap named after the
 * view.
 */
package com.alrovo

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app under Robolectric as the system would and writes screenshots to target/screens.
 * Not part of the test run (its name matches no test pattern): run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Relative to the working directory of the test run.
     */
    private val out = File("target/screens")

    @Test
    fun start() {
        out.mkdirs()
        val app = RuntimeEnvironment.getApplication()
        // Overlay drawing is granted first, since the overlay screenshot needs the service to have
        // placed its overlay.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(alrovo::class.java).setup().get()
        save("main", activity.window.decorView)

        alrovo.settings.setEnabled(true)
        ClockWidgetProvider.startLockService(app, true)
        // The start intent queued by startLockService is run by hand, as Robolectric starts no
        // services itself.
        Robolectric.buildService(OnLock_Service::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        // No overlay screenshot is written when overlayLayout is null.
        OnLock_Service.overlayLayout?.let { save("overlay", it) }

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        for ((provider, layout) in listOf(
            ClockWidgetProvider::class.java to R.layout.hellowidget_layout1,
            ClockWidgetProvider1::class.java to R.layout.hellowidget_layout1,
            ClockWidgetProvider5::class.java to R.layout.hellowidget_layout1,
            ClockWidgetProvider6::class.java to R.layout.hellowidget_layout2)) {
            val id = widgets.createWidget(provider, layout)
            // Lets updates the provider posted run before its view is drawn.
            ShadowLooper.idleMainLooper()
            save(provider.simpleName, widgets.getViewFor(id))
        }
        println("Screenshots written to " + out.absolutePath)
    }

    private fun save(name: String, view: View) {
        // A view that was never laid out has width 0 and is drawn at 480 by 160 instead, as with a
        // freshly placed widget view.
        val width = if (view.width > 0) view.width else 480
        val height = if (view.height > 0) view.height else 160
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, width, height)
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Light grey fills the bitmap first, so transparent parts of a view show against it.
        bitmap.eraseColor(Color.LTGRAY)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality 100 has no effect; use closes the stream even if
        // compress throws.
        FileOutputStream(File(out, "$name.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
