/*
 * Stores user-made seek bar progress in sliderS0 and increments changeCountS0 on each accepted
 * callback.
 */
package com.alrovo

import android.widget.SeekBar

internal class SeekListenerS0 : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // For user input, a repeat such as 25 over a stored 25 returns here, skipping the
            // counter.
            if (alrovo.settings.sliderS0 == progress) return
            alrovo.settings.sliderS0 = progress
        }
        ++alrovo.changeCountS0
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
