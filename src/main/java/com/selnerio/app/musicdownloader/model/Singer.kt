/*
 * Serializable id-and-name pair, compared by value as a data class.
 */
package com.selnerio.app.musicdownloader.model

import java.io.Serializable

data class Singer(
    val id: Int,
    val name: String
) : Serializable
