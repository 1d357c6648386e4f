/*
 * Small view helpers for collapsing a sliding panel, building the app's radial background drawable
 * and dismissing the keyboard from an EditText.
 */
package app.ui.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout

fun SlidingUpPanelLayout.collapsed() {
    this.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
}

/**
 * The shader factory recomputes the gradient each time the drawable is resized, running from the
 * center color to the edge color.
 */
fun createRadialBackground(): Drawable {
    val context = App.application().baseContext
    val colors = intArrayOf(
        ContextCompat.getColor(context, R.color.colorRadialCenter),
        ContextCompat.getColor(context, R.color.colorRadialEdge)
    )
    val paintDrawable = PaintDrawable()
    paintDrawable.shape = RectShape()
    paintDrawable.shaderFactory = RadialGradientFactory(colors)
    return paintDrawable
}

fun EditText.hideKeyboard() {
    this.clearFocus()
    // Focus is cleared before hiding, and a null service just skips the hide call.
    val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    imm?.hideSoftInputFromWindow(this.windowToken, 0)
}
