/*
 * Each property looks its view up by id in the fragment's current root view on every read and
 * caches nothing, so a read before the view is created or after it is destroyed fails in
 * requireView.
 */
package kotlinx.android.synthetic.main.fragment_home

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.selnerio.app.musicdownloader.R

// The views of fragment_home that HomeFragment reads, as the synthetic-views plugin gave them.

val Fragment.main_container: ConstraintLayout get() = requireView().findViewById(R.id.main_container)
/**
 * Declared as plain View, so callers get View's own methods, such as performClick, without a cast.
 */
val Fragment.btn_search: View get() = requireView().findViewById(R.id.btn_search)
val Fragment.downloaded_container: View get() = requireView().findViewById(R.id.downloaded_container)
val Fragment.songs_container: View get() = requireView().findViewById(R.id.songs_container)
val Fragment.tv_avatar_info: TextView get() = requireView().findViewById(R.id.tv_avatar_info)
val Fragment.tv_avatar_songs_info: TextView get() = requireView().findViewById(R.id.tv_avatar_songs_info)
