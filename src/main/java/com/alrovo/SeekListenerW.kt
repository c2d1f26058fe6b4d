/*
 * Sends user drags on a seek bar to setSliderW, and every progress callback, including
 * programmatic ones, increments changeCountW.
 */
package com.alrovo

import android.widget.SeekBar

internal class SeekListenerW : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            alrovo.settings.setSliderW(progress)
        }
        ++alrovo.changeCountW
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
