/*
 * Sends user drags on a seek bar to setSliderR, and every progress callback, including
 * programmatic ones, increments changeCountR.
 */
package com.alrovo

import android.widget.SeekBar

internal class ContrastSeekListenerR : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            alrovo.settings.setSliderR(progress)
        }
        ++alrovo.changeCountR
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
