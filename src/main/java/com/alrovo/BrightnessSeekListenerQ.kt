/*
 * Sends user drags on a seek bar to alrovo.settings.setSliderQ, while every progress callback,
 * programmatic ones included, raises changeCountQ.
 */
package com.alrovo

import android.widget.SeekBar

internal class BrightnessSeekListenerQ : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            alrovo.settings.setSliderQ(progress)
        }
        ++alrovo.changeCountQ
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
