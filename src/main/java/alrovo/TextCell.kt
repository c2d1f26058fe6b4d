/*
 * Wraps one centred TextView; callers set its text through textView and its size through
 * setTextSize, then add it to a CellLayout.
 */
package alrovo

import android.content.Context
import android.view.Gravity
import android.widget.TextView

/**
 * One line of text in a code-built layout, e.g. the password dialog's title and message line.
 */
class TextCell(context: Context) {
    /** The TextView shown; its text is centred in the space the cell is given. */
    val textView = TextView(context).apply { gravity = Gravity.CENTER }

    /** Text size in sp. */
    fun setTextSize(size: Float) {
        textView.textSize = size
    }
}
