/*
 * Sends only user-made seek bar progress to setSliderU0 and keeps no change counter, so
 * programmatic progress changes do nothing here.
 */
package com.alrovo

import android.widget.SeekBar

internal class SeekListenerU0 : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            alrovo.settings.setSliderU0(progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
