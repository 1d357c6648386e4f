package app.ui.fragment

import a.c.a.n.a_2
import a.c.a.r.e_2
import a.c.a.r.j.i_2
import android.graphics.drawable.Drawable
import android.view.View
import app.ui.ViewIds

/**
 * Request listener for cover image loading; shows the background cover once the image is ready
 */
class CoverImageListener(private val owner: NowPlayingFragment) : e_2<Drawable> {
  /**
   * Shows the background cover once the image is ready. Returning false lets the loader still set
   * the image on its target.
   */
  override fun a(
    resource: Drawable?,
    model: Any?,
    target: i_2<Drawable>?,
    dataSource: a_2?,
    isFirstResource: Boolean
  ): Boolean {
    owner.requireView().findViewById<View>(ViewIds.img_background_cover).visibility = View.VISIBLE
    return false
  }
}
