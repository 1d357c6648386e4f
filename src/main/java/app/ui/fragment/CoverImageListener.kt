package app.ui.fragment

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import android.graphics.drawable.Drawable
import android.view.View
import com.selnerio.app.musicdownloader.R

/**
 * Request listener for cover image loading; shows the background cover once the image is ready
 */
class CoverImageListener(private val owner: NowPlayingFragment) : RequestListener<Drawable> {
  /**
   * Shows the background cover once the image is ready. Returning false lets the loader still set
   * the image on its target.
   */
  override fun onResourceReady(
    resource: Drawable?,
    model: Any?,
    target: Target<Drawable>?,
    dataSource: DataSource?,
    isFirstResource: Boolean
  ): Boolean {
    owner.requireView().findViewById<View>(R.id.img_background_cover).visibility = View.VISIBLE
    return false
  }

  /**
   * Returning false lets the loader show its error drawable; the cover stays hidden.
   */
  override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
    return false
  }
}
