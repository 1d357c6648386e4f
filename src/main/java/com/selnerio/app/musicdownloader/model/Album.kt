package com.selnerio.app.musicdownloader.model

import java.io.Serializable

/**
 * Album of first play API
 */
class Album : Serializable {
    private var thumb: Thumb? = null

    /**
     * Never returns null; a missing thumb yields an empty Thumb.
     */
    fun getThumb(): Thumb {
        return thumb ?: Thumb()
    }
}
