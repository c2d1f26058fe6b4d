/*
 * Sends user drags on a seek bar to setSliderS, and every progress callback, including
 * programmatic ones, increments changeCountS.
 */
package com.alrovo

import android.widget.SeekBar

internal class SeekListenerS : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            alrovo.settings.setSliderS(progress)
        }
        ++alrovo.changeCountS
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
