/*
 * Drives the now-playing player. It binds the current song, position, playback state and
 * repeat/shuffle icons from an activity-scoped PlayerViewModel onto both a small and a full set of
 * controls. Seek-bar drags go to the activity view model. It also finishes queued downloads: each
 * change of the activity view model's downloadedSong reruns the base storage-permission flow. On a
 * grant, the pending song goes to DownloadManager and is cleared, and then a rating dialog or an
 * ad is shown. Companion helpers let other code reach the view model, the queue dialog and the
 * sliding panel.
 */
package app.ui.fragment

import android.content.ComponentName
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.MainActivity
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.media.MusicService
import com.selnerio.app.musicdownloader.model.ISong
import app.databinding.FragmentNowPlayingBinding
import app.download.DownloadManager
import app.media.session.MediaSessionConnection
import app.media.session.PlaybackController
import app.playback.viewmodel.MainActivityViewModel
import app.playback.viewmodel.PlayerViewModel
import app.ui.helpers.collapsed
import app.ui.helpers.createRadialBackground
import app.util.AdManager
import app.util.AppPrefs
import app.util.DurationFormatter
import app.viewmodel.provider.ViewModelRegistry
import jp.wasabeef.glide.transformations.BlurTransformation
import kotlinx.android.synthetic.main.fragment_now_playing.*
import com.selnerio.app.musicdownloader.model.songThumbUrl
import com.selnerio.app.musicdownloader.model.songDuration

class NowPlayingFragment : BaseFragment() {

    lateinit var binding: FragmentNowPlayingBinding

    lateinit var nowPlayingViewModel: PlayerViewModel

    lateinit var mainActivityViewModel: MainActivityViewModel

    /**
     * Every read of this property builds a new PlaybackController around the connection returned
     * by ViewModelRegistry.
     */
    val playbackController: PlaybackController
        get() = PlaybackController(ViewModelRegistry.getMediaSessionConnection())

    /**
     * Setting downloadedSong to null below notifies the observer set in onViewCreated, which runs
     * checkStoragePermission again. With storage already granted, that reenters this method, which
     * then does nothing because the value is now null.
     */
    override fun onStoragePermissionGranted() {

        val song = mainActivityViewModel.downloadedSong.value
        if (song != null) {
            DownloadManager.startDownload(song)
            mainActivityViewModel.downloadedSong.value = null
            val downloadCount = AppPrefs.getInstance().get("PREF_DOWNLOAD_SUCCESS_COUNT", Int::class.java)
            val suggestRating = AppPrefs.getInstance().get("PREF_SUGGEST_RATING", Boolean::class.java)
            // The rating dialog appears only when the stored success count is exactly 1 and rating
            // suggestions are enabled. For a count of 0 or 2, or with suggestions off, the second
            // ad is shown instead.
            if (downloadCount == 1 && suggestRating) {
                val activity = activity ?: return
                if (!activity.isFinishing) {
                    RatingDialogFragment().show(parentFragmentManager, "RatingFragment")
                }
            } else {
                AdManager.showSecondAd()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentNowPlayingBinding.inflate(inflater, container, false)

        // The layout's data-binding handler variable receives a click listener that holds this
        // fragment.
        binding.handler = PlayerControlClickListener(this)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        main_container.background = createRadialBackground()

        // The full player is padded down by the system status bar height, which is read from the
        // platform's own dimen resource. This happens only on KITKAT and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val statusbarheight = Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"))
            player_full_container.setPadding(0, statusbarheight, 0, 0)
        }
        val activity = this.activity ?: return

        mainActivityViewModel = ViewModelRegistry.getActivityViewModel(activity)
        // LiveData delivers the current value when the observer becomes active, so a song set
        // before this view existed is still handled. Null values also arrive here and rerun the
        // check, which onStoragePermissionGranted then ignores.
        mainActivityViewModel.downloadedSong.observe(viewLifecycleOwner, object : androidx.lifecycle.Observer<Any?> {
            override fun onChanged(song: Any?) {
                checkStoragePermission(context)
            }

        })
        // This local shadows the fragment's context for the rest of the method. The observer above
        // was declared earlier, so it still uses the fragment's own context.
        val context = App.instance.applicationContext


        val mediaSessionConnection = MediaSessionConnection.getInstance(
                context,
                ComponentName(context, MusicService::class.java)
        )
        // The activity is the owner here, so other fragments of the same activity that request
        // PlayerViewModel get this same instance.
        nowPlayingViewModel =
                ViewModelProviders.of(activity, PlayerViewModel.Factory(App.instance, mediaSessionConnection)).get(PlayerViewModel::class.java)

        this.nowPlayingViewModel.currentSong.observe(viewLifecycleOwner, object : androidx.lifecycle.Observer<ISong> {
            override fun onChanged(song: ISong) {
                binding.song = song
                // The position observer writes progress to this same bar, so the seek range runs
                // from 0 to this duration.
                skb_duration.max = song.songDuration

                // A marquee TextView scrolls only while selected.
                tv_title_small.isSelected = true

                val cover = song.songThumbUrl

                // blur photo
                val thumb = Glide.with(this@NowPlayingFragment).load(cover)
                thumb.transition(DrawableTransitionOptions.withCrossFade())
                // BlurTransformation takes a radius of 25 and a sampling factor of 3, so the cover
                // is downscaled by 3 before blurring.
                val transform = BlurTransformation(25, 3)
                thumb.apply(RequestOptions().transform(transform)).listener(CoverImageListener(this@NowPlayingFragment))
                // The blurred request, with the cover listener, is loaded into the background
                // image.
                thumb.into(img_background)
            }
        })

        this.nowPlayingViewModel.position.observe(viewLifecycleOwner, object : androidx.lifecycle.Observer<Long> {
            override fun onChanged(pos: Long) {
                tv_current_duration.text = DurationFormatter.formatDuration(pos)
                // The Long position is truncated to Int for the seek bar, while the label formats
                // the full value.
                skb_duration.progress = pos.toInt()
            }
        })

        this.nowPlayingViewModel.playbackStateLive.observe(viewLifecycleOwner, object : androidx.lifecycle.Observer<PlaybackStateCompat> {
            override fun onChanged(playbackState: PlaybackStateCompat) {
                // While buffering, both spinners show and both play buttons become INVISIBLE
                // rather than GONE. This keeps their layout space, so the neighbouring controls do
                // not shift.
                loading_full.visibility = if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING) View.VISIBLE else View.GONE
                loading_small.visibility = if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING) View.VISIBLE else View.GONE


                btn_play_small.visibility = if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING) View.INVISIBLE else View.VISIBLE
                btn_play_full.visibility = if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING) View.INVISIBLE else View.VISIBLE

                // Any state other than playing, including buffering, paused and stopped, shows the
                // play icon.
                if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                    btn_play_small.setImageResource(R.drawable.ic_btn_pause_small)
                    btn_play_full.setImageResource(R.drawable.ic_btn_pause_full)
                } else {
                    btn_play_small.setImageResource(R.drawable.ic_btn_play_small)
                    btn_play_full.setImageResource(R.drawable.ic_btn_play_full)
                }
            }
        })

        // Type 0 drives the repeat button and any other value drives the shuffle button.
        this.nowPlayingViewModel.repeatButtonIcon.observe(viewLifecycleOwner, ButtonIconObserver(0, this))
        this.nowPlayingViewModel.shuffleButtonIcon.observe(viewLifecycleOwner, ButtonIconObserver(1, this))

        skb_duration.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
            ) {
                // Progress set by the position observer also fires this callback, with fromUser
                // false. Filtering it out means only real drags call seekTo, rather than every
                // playback tick seeking back into the stream.
                if (fromUser) {
                    getMainViewModel(this@NowPlayingFragment).seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

    class ButtonIconObserver(private val type: Int, private val fragment: NowPlayingFragment) : androidx.lifecycle.Observer<Int> {
        /**
         * The emitted value is a drawable resource id.
         */
        override fun onChanged(resId: Int) {
            if (type == 0) {
                fragment.btn_repeat.setImageResource(resId)
            } else {
                fragment.btn_shuffle.setImageResource(resId)
            }
        }
    }



    companion object {
        /**
         * This reads a lateinit field, so it must only be called after onViewCreated has assigned
         * mainActivityViewModel.
         */
        fun getMainViewModel(fragment: NowPlayingFragment): MainActivityViewModel {
            return fragment.mainActivityViewModel
        }

        fun showQueueStatic(fragment: NowPlayingFragment) {
            fragment.showQueue()
        }

        /**
         * The panel collapses only when the host activity is MainActivity; sliding_layout is
         * looked up in the activity's view hierarchy.
         */
        fun collapseSlidingPanel(fragment: NowPlayingFragment) {
            val context = fragment.activity
            if (context is MainActivity) {
                val slidingPanel = context.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
                slidingPanel.collapsed()
            }
        }
    }

    fun showQueue() {
        // The dialog is shown through the manager that holds this fragment, under the tag
        // "QueueFragment".
        QueueFragment().show(parentFragmentManager, "QueueFragment")
    }


}
