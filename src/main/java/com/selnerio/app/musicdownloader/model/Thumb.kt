package com.selnerio.app.musicdownloader.model

import java.io.Serializable

/**
 * Album cover of the first play API.
 */
class Thumb : Serializable {
    /**
     * Stays null unless something sets it, so readers must handle null.
     */
    var photo_135: String? = null
}
