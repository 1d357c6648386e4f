package app.ui

import com.selnerio.app.musicdownloader.R

/**
 * The view ids that the screens look up.
 */
object ViewIds {
    const val error_view = R.id.error_view
    const val loading = R.id.loading
    const val recycler_view = R.id.recycler_view
    const val toolbar = R.id.toolbar
    const val main_container = R.id.main_container
    const val edt_search = R.id.edt_search
    const val tab_layout = R.id.tab_layout
    const val view_pager = R.id.view_pager
    const val sliding_layout = R.id.sliding_layout
    const val ad_container = R.id.ad_container
    const val player_small_container = R.id.player_small_container
    const val player_full_container = R.id.player_full_container
    const val img_background_cover = R.id.img_background_cover
}
