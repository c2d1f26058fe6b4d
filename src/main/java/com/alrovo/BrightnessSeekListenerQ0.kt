/*
 * Sends only user-made progress on a seek bar to setSliderQ0, but changeCountQ0 rises on every
 * callback, so programmatic setProgress calls count too.
 */
package com.alrovo

import android.widget.SeekBar

internal class BrightnessSeekListenerQ0 : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            alrovo.settings.setSliderQ0(progress)
        }
        ++alrovo.changeCountQ0
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
