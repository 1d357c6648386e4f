/*
 * Shows a clear icon at the EditText's right edge whenever it holds text and hides it when the
 * text is empty, rechecking after every edit.
 */
package app.ui.helpers

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.selnerio.app.musicdownloader.R

class ClearIconTextWatcher(private val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val clearIcon = if (s != null && s.length > 0) VectorDrawableCompat.create(
            editText.context.resources,
            R.drawable.ic_btn_clear, null
        ) else null
        // Passing null for the icon removes any right drawable, and intrinsic bounds size the icon
        // from the vector itself.
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null)
    }
}
