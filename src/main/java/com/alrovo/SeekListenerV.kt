/*
 * Stores user-made seek bar progress in sliderV and increments changeCountV on each accepted
 * callback.
 */
package com.alrovo

import android.widget.SeekBar

internal class SeekListenerV : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // For user input, a repeat such as 60 over a stored 60 returns here and leaves
            // changeCountV untouched.
            if (alrovo.settings.sliderV == progress) return
            alrovo.settings.sliderV = progress
        }
        ++alrovo.changeCountV
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
