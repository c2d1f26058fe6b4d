/*
 * Sends user drags on a seek bar to setSliderU, and every progress callback, including
 * programmatic ones, increments changeCountU.
 */
package com.alrovo

import android.widget.SeekBar

internal class SeekListenerU : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            alrovo.settings.setSliderU(progress)
        }
        ++alrovo.changeCountU
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
