/*
 * Routes taps from the full and small player controls of a NowPlayingFragment to its playback
 * controller, its view models or its static helpers. Each full button and its small counterpart do
 * the same thing, and ids not listed here are ignored.
 */
package app.ui.fragment

import android.view.View
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.model.SixthSong
import com.selnerio.app.musicdownloader.model.ThirdSong
import com.selnerio.app.musicdownloader.model.toSong
import com.selnerio.app.musicdownloader.model.songId
import com.selnerio.app.musicdownloader.model.songOnlineUrl

/**
 * Click listener for player control buttons
 */
class PlayerControlClickListener(private val owner: NowPlayingFragment) : View.OnClickListener {
  override fun onClick(v: View) {
    when (v.id) {
      R.id.btn_prev_full, R.id.btn_prev_small -> owner.playbackController.skipToPrevious()
      R.id.btn_next_full, R.id.btn_next_small -> owner.playbackController.skipToNext()
      
      R.id.btn_play_full, R.id.btn_play_small -> {
        // Play and download act only when a current song is set; with none the tap does nothing.
        val currentSong = owner.nowPlayingViewModel.currentSong.value
        if (currentSong != null) {
          owner.mainActivityViewModel.playOrPause(currentSong.songId.toString())
        }
      }
      
      R.id.btn_repeat -> {
        owner.playbackController.cycleRepeatMode()
      }
      
      R.id.btn_shuffle -> {
        owner.playbackController.toggleShuffleMode()
      }
      
      R.id.btn_download -> {
        val currentSong = owner.nowPlayingViewModel.currentSong.value
        if (currentSong != null) {
          // Same rule as for search results: a songmid only for ThirdSong, an online url only for
          // SixthSong, otherwise empty strings. The song is converted with toSong before the
          // download.
          val songMid = if (currentSong is ThirdSong) currentSong.songmid else ""
          val songOnlineUrl = if (currentSong is SixthSong) currentSong.songOnlineUrl else ""
          owner.mainActivityViewModel.downloadSong(currentSong.toSong(), songMid, songOnlineUrl)
        }
      }
      
      R.id.btn_queue -> {
        NowPlayingFragment.showQueueStatic(owner)
      }
      
      R.id.btn_close -> {
        NowPlayingFragment.collapseSlidingPanel(owner)
      }
    }
  }
}
