/*
 * Stores user-made seek bar progress in sliderR0 and increments changeCountP on each accepted
 * callback.
 */
package com.alrovo

import android.widget.SeekBar

internal class ContrastSeekListenerR0 : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // For user input, an unchanged value such as 40 over a stored 40 returns early, so the
            // counter is not raised.
            if (alrovo.settings.sliderR0 == progress) return
            alrovo.settings.sliderR0 = progress
        }
        ++alrovo.changeCountP
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
