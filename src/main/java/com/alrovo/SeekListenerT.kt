/*
 * Sends user drags on a seek bar to setSliderT, and every progress callback, including
 * programmatic ones, increments changeCountT.
 */
package com.alrovo

import android.widget.SeekBar

internal class SeekListenerT : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            alrovo.settings.setSliderT(progress)
        }
        ++alrovo.changeCountT
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
