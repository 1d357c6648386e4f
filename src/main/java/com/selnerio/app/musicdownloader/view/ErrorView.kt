package com.selnerio.app.musicdownloader.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.selnerio.app.musicdownloader.R

/**
 * Message shown in place of a list: the empty text when there are no songs, the error text when
 * loading failed.
 */
class ErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        // The padding is in pixels, not dp.
        setPadding(32, 32, 32, 32)
        setTextColor(Color.WHITE)
    }

    /**
     * A plain show gives the empty text, never the error text.
     */
    fun show() {
        showEmpty()
    }

    fun hide() {
        // GONE rather than INVISIBLE, so the list gets the space back.
        visibility = View.GONE
    }

    fun showEmpty() {
        setText(R.string.msg_empty)
        visibility = View.VISIBLE
    }

    fun showError() {
        setText(R.string.msg_error)
        visibility = View.VISIBLE
    }
}
