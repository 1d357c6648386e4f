/*
 * Base adapter for song lists. updateSongs submits a list for diffing, keeps its own copy in songs
 * for the click listeners, and shows or hides an optional error view when the data is empty. It
 * also builds the delete confirmation dialog, whose OK button dismisses it and asks the view model
 * to delete the song.
 */
package app.adapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.text.Html
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.playback.viewmodel.MainActivityViewModel
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.view.ErrorView
import com.selnerio.app.musicdownloader.model.songTitle

abstract class SongListAdapter<T, VH : RecyclerView.ViewHolder>(diffCallback: DiffUtil.ItemCallback<T>) : ListAdapter<T, VH>(diffCallback) {

    var errorView: ErrorView? = null
    /**
     * Refilled on each updateSongs call and kept apart from the list ListAdapter diffs, which
     * submitList applies later.
     */
    val songs: ArrayList<T> = arrayListOf()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    open fun updateSongs(newSongs: List<T>?) {
        submitList(newSongs)
        songs.clear()
        if (newSongs!=null) songs.addAll(newSongs)
        // Null and empty lists both show the error view. For example, updateSongs(null) submits
        // null, leaves songs empty and calls show.
        if (newSongs.isNullOrEmpty()) {
            errorView?.show()
        } else {
            errorView?.hide()
        }
    }

    class DeleteConfirmListener(private val mainActivityViewModel: MainActivityViewModel, private val song: ISong) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            mainActivityViewModel.deleteSong(song)
        }
    }

    object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    fun showDeleteDialog(context: Context, song: ISong, mainActivityViewModel: MainActivityViewModel) {
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(context.getText(R.string.title_delete_confirm))
        val titleText = context.getString(R.string.msg_delete_song_confirm, song.songTitle)
        // The flags overload of Html.fromHtml exists only from API 24, so older devices use the
        // one-argument form.
        dialog.setMessage(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(titleText, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(titleText)
        })
        dialog.setPositiveButton(context.getText(R.string.action_ok), DeleteConfirmListener(mainActivityViewModel, song))
        dialog.setNegativeButton(context.getText(R.string.action_cancel), DismissListener)
        // The dialog is shown only for a live Activity context. For any other context, or for a
        // finishing activity, it is built but never shown.
        if (context is Activity && !context.isFinishing) {
            dialog.show()
        }
    }
}
