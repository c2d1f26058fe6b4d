/*
 * Wraps one LinearLayout that first holds a centred label stretched over it; reset() empties it so
 * it can serve as a row, column or spacer. Other cells and TextCells are nested through the
 * addView overloads, which add their views to content, and setSpan gives the cell a framed
 * background.
 */
package alrovo

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A cell of a code-built layout: a LinearLayout that starts out showing a centred label (a key or
 * a button, e.g. "7" or OK) and becomes an empty row, column or spacer after reset().
 */
class CellLayout(context: Context) {
    /** The cell's own view: what is placed in a parent, clicked or handed to a dialog. */
    val view = LinearLayout(context)

    /** The group that children go into; the cell's LinearLayout itself. */
    val content: ViewGroup get() = view

    /** The label text shown by a cell that was not reset. */
    val label = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        // MATCH_PARENT both ways lets the label fill the cell, so its centre gravity centres the
        // text in the whole cell.
        view.addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT))
    }

    /** LinearLayout.HORIZONTAL (0) lays children out in a row, VERTICAL (1) in a column. */
    var orientation: Int
        get() = view.orientation
        set(value) {
            view.orientation = value
        }

    /** Removes the label and any children, leaving an empty container or spacer. */
    fun reset() {
        // The label goes too and nothing here adds it back, so setting label text after reset
        // shows nothing.
        view.removeAllViews()
    }

    /** Outlines the cell like a key: a grey frame x px wide at the sides and y px at top and bottom. */
    fun setSpan(x: Int, y: Int) {
        val frame = LayerDrawable(arrayOf(ColorDrawable(Color.GRAY), ColorDrawable(Color.WHITE)))
        // Layer 0, grey, fills the cell and layer 1, white, is inset by x and y, so grey shows
        // only in the margins; e.g. setSpan(2, 1) gives 2 px grey sides and 1 px grey top and
        // bottom.
        frame.setLayerInset(1, x, y, x, y)
        view.background = frame
    }

    fun addView(child: TextCell, params: LinearLayout.LayoutParams) {
        content.addView(child.textView, params)
    }

    fun addView(child: CellLayout, params: LinearLayout.LayoutParams) {
        content.addView(child.view, params)
    }

    /** With centred true, child sits in the middle of this cell and lays its own children out centred too. */
    fun addView(child: CellLayout, params: LinearLayout.LayoutParams, centred: Boolean) {
        if (centred) {
            // Changes the params passed in, which place the child within this cell, and the
            // child's own gravity, which positions its children.
            params.gravity = Gravity.CENTER
            child.view.gravity = Gravity.CENTER
        }
        addView(child, params)
    }
}
