/*
 * Builds the launcher screen from the shared settings and keeps them. onCreate first initializes
 * the app-wide AppController, then lays out fifteen controls in a scrolling column, each seeded
 * from a settings field before its listener is attached. The settings the controls read belong to
 * that controller, so initialize must run before the first read of settings. After layout, the
 * activity asks for write-settings access when the launching intent carries the request extra, and
 * for overlay access when it is missing. onNewIntent repeats the write-settings check for a
 * running instance, and onPause writes the settings file so later starts read the changed values.
 */
package com.alrovo

import alrovo.AppSettings
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.SeekBar

/**
 * The launcher activity: the settings controls, one SeekBar or NumberPicker per listener class.
 * Each control starts at its stored value and carries its listener's letter as its tag.
 */
class alrovo : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the settings reads below: it loads the stored file into the settings
        // that the controls start from.
        instance.initialize(this)

        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        addSeekBar(column, "Q", settings.sliderQ, BrightnessSeekListenerQ())
        addSeekBar(column, "Q0", settings.sliderQ0, BrightnessSeekListenerQ0())
        addSeekBar(column, "R", settings.sliderR, ContrastSeekListenerR())
        addSeekBar(column, "R0", settings.sliderR0, ContrastSeekListenerR0())
        addSeekBar(column, "S", settings.sliderS, SeekListenerS())
        addSeekBar(column, "S0", settings.sliderS0, SeekListenerS0())
        addSeekBar(column, "T", settings.sliderT, SeekListenerT())
        addSeekBar(column, "T0", settings.sliderT0, SeekListenerT0())
        addSeekBar(column, "U", settings.sliderU, SeekListenerU())
        addSeekBar(column, "U0", settings.sliderU0, SeekListenerU0())
        addSeekBar(column, "V", settings.sliderV, SeekListenerV())
        addSeekBar(column, "W", settings.sliderW, SeekListenerW())
        // Z and the pickers X and Y all start from sliderX; the tests show that all three write
        // that one setting.
        addSeekBar(column, "Z", settings.sliderX, SeekListenerZ())
        addNumberPicker(column, "X", settings.sliderX, ValueChangeListenerX())
        addNumberPicker(column, "Y", settings.sliderX, ValueChangeListenerY())

        val scroll = ScrollView(this)
        scroll.addView(column)
        setContentView(scroll)

        // Runs for the intent that created the activity; a later request to a running instance
        // arrives through onNewIntent instead.
        requestWriteSettings(intent)
        // Without overlays the clock cannot show: the service brings this screen back once the
        // user allows them.
        if (!hasOverlayPermission(this)) {
            // Starts the service that, as the tests show, waits for the overlay grant and then
            // opens this activity again. The system screen is opened right after, so the user can
            // grant access there.
            ClockWidgetProvider.requestPermission(this, true)
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
    }

    /** CDummyActivity starts this activity with single-top: a running one gets the request here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that getIntent returns the latest request rather than the one that created the
        // activity.
        setIntent(intent)
        requestWriteSettings(intent)
    }

    /** Keeps what the controls changed: the file is read back on the next start. */
    override fun onPause() {
        super.onPause()
        // Written on every pause, not only on exit, so the values are on disk even if the process
        // ends while in the background.
        instance.saveSettings(filesDir.toString(), "settings.xml", false)
    }

    /**
     * With the extra "writesettinspermission", opens the system screen that grants this app
     * write-settings access, unless it has it already.
     */
    private fun requestWriteSettings(intent: Intent?) {
        if (intent == null || !intent.getBooleanExtra("writesettinspermission", false)) return
        // Below API 23 the permission is granted at install and canWrite does not exist, so
        // nothing is opened there; an app that already has access is not sent again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) return
        startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")))
    }

    /** The value is set before the listener, so the start value is not counted as a change. */
    private fun addSeekBar(column: LinearLayout, tag: String, value: Int, listener: SeekBar.OnSeekBarChangeListener) {
        val seekBar = SeekBar(this)
        seekBar.tag = tag
        // The range is 0 to 100, the same as the number pickers; SeekBar clamps a stored value
        // above the maximum.
        seekBar.max = 100
        seekBar.progress = value
        seekBar.setOnSeekBarChangeListener(listener)
        column.addView(seekBar)
    }

    private fun addNumberPicker(column: LinearLayout, tag: String, value: Int, listener: NumberPicker.OnValueChangeListener) {
        val picker = NumberPicker(this)
        picker.tag = tag
        picker.minValue = 0
        picker.maxValue = 100
        picker.value = value
        picker.setOnValueChangedListener(listener)
        column.addView(picker)
    }

    companion object {
        /** The app-wide controller; Java reads it as the static field `alrovo.instance`. */
        @JvmField
        val instance = AppController()

        /** The process-wide settings. */
        val settings: AppSettings
            get() = instance.settings

        // Change counters of the settings controls, bumped by their listeners.
        var changeCountQ = 0
        var changeCountQ0 = 0
        var changeCountR = 0
        /** Bumped by ContrastSeekListenerR0. */
        var changeCountP = 0
        var changeCountS = 0
        var changeCountS0 = 0
        var changeCountT = 0
        var changeCountU = 0
        var changeCountV = 0
        var changeCountW = 0
        /** Shared by SeekListenerZ and both number pickers (all write sliderX). */
        var changeCountValue = 0

        fun hasOverlayPermission(context: Context): Boolean = instance.hasOverlayPermission(context)

        fun hasPolicyAccess(context: Context): Boolean = instance.hasPolicyAccess(context)

        fun getForegroundPackage(context: Context): String? = instance.getForegroundPackage(context)

        fun getDefaultPackage(context: Context): String? = instance.getDefaultPackage(context)

        fun setRotationActive(active: Boolean) = instance.setRotationActive(active)
    }
}
