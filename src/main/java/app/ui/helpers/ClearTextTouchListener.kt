/*
 * Clears the EditText when a touch is released over its right compound padding, which is where the
 * clear icon sits.
 */
package app.ui.helpers

import android.view.MotionEvent
import android.view.View
import android.widget.EditText

class ClearTextTouchListener(private val editText: EditText) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event!!.action == MotionEvent.ACTION_UP) {
            // touch released over the right compound drawable (the clear icon)
            if (event.x >= editText.width - editText.compoundPaddingRight) {
                editText.setText("")
                return true
            }
        }
        // Returning false for every other touch lets the EditText's own touch handling run.
        return false
    }
}
