/*
 * Writes user-made seek bar progress into sliderX, and every progress callback, programmatic ones
 * included, increments changeCountValue.
 */
package com.alrovo

import android.widget.SeekBar

internal class SeekListenerZ : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            alrovo.settings.sliderX = progress
        }
        ++alrovo.changeCountValue
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
