/*
 * Builds a radial gradient shader for a shape's current bounds, centred on the left edge at
 * mid-height.
 */
package app.ui.helpers

import android.content.res.Resources
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable

class RadialGradientFactory(private val colors: IntArray) : ShapeDrawable.ShaderFactory() {
    override fun resize(width: Int, height: Int): Shader {
        val centerY = height / 2
        // 90dp converted to pixels, rounded
        val radius: Int = (90f * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
        // Example: with height 200 and density 2, centerY is 100 and radius 180, so the gradient
        // radius is 280 px; null positions spread the colors evenly, and CLAMP repeats the edge
        // color beyond that.
        return RadialGradient(
            0f, centerY.toFloat(),
            (centerY + radius).toFloat(), colors, null, Shader.TileMode.CLAMP
        )
    }
}
