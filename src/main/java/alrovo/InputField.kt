package alrovo

import android.content.Context
import android.view.Gravity
import android.widget.EditText

/**
 * A text entry for code-built layouts, e.g. the password dialog's field.
 */
class InputField(context: Context) {
    /** The EditText shown; callers set its input type and add it to a layout themselves. */
    val editText = EditText(context).apply { gravity = Gravity.CENTER }
}
