/*
 * Copies a number picker's new value into sliderX, raising changeCountValue only when it differs
 * from the stored value, so 3 over 3 is ignored.
 */
package com.alrovo

import android.widget.NumberPicker

internal class ValueChangeListenerY : NumberPicker.OnValueChangeListener {
    override fun onValueChange(numberPicker: NumberPicker, oldVal: Int, newVal: Int) {
        if (alrovo.settings.sliderX == newVal) return
        alrovo.settings.sliderX = newVal
        ++alrovo.changeCountValue
    }
}
