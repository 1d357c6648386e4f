/*
 * Every property finds its view by id in the fragment's root view at each read, so each access
 * pays a lookup and no reference outlives the view, and a read while the fragment has no view
 * throws in requireView. The type each property declares fixes findViewById's type argument, so a
 * view of another class under that id fails with a ClassCastException at the read.
 */
package kotlinx.android.synthetic.main.fragment_now_playing

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.selnerio.app.musicdownloader.R

// The views of fragment_now_playing that NowPlayingFragment reads, as the synthetic-views plugin
// gave them.

val Fragment.main_container: ConstraintLayout get() = requireView().findViewById(R.id.main_container)
val Fragment.player_full_container: ConstraintLayout get() = requireView().findViewById(R.id.player_full_container)
val Fragment.skb_duration: SeekBar get() = requireView().findViewById(R.id.skb_duration)
val Fragment.tv_title_small: TextView get() = requireView().findViewById(R.id.tv_title_small)
val Fragment.tv_current_duration: TextView get() = requireView().findViewById(R.id.tv_current_duration)
val Fragment.img_background: ImageView get() = requireView().findViewById(R.id.img_background)
val Fragment.loading_full: ProgressBar get() = requireView().findViewById(R.id.loading_full)
val Fragment.loading_small: ProgressBar get() = requireView().findViewById(R.id.loading_small)
/**
 * The small and the full player each have their own play button and progress bar, each looked up
 * separately.
 */
val Fragment.btn_play_small: ImageButton get() = requireView().findViewById(R.id.btn_play_small)
val Fragment.btn_play_full: ImageButton get() = requireView().findViewById(R.id.btn_play_full)
val Fragment.btn_repeat: ImageButton get() = requireView().findViewById(R.id.btn_repeat)
val Fragment.btn_shuffle: ImageButton get() = requireView().findViewById(R.id.btn_shuffle)
