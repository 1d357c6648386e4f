/*
 * Supplies the load-more footer's layout and the ids of its loading, load-end and load-fail views,
 * which the adapter library's LoadMoreView base switches between by load status.
 */
package app.loadmore

import com.chad.library.adapter.base.loadmore.LoadMoreView
import com.selnerio.app.musicdownloader.R

class CustomLoadMoreView : LoadMoreView() {
    override fun getLayoutId(): Int {
        return R.layout.view_load_more
    }

    override fun getLoadingViewId(): Int {
        return R.id.load_more_loading_view
    }

    override fun getLoadEndViewId(): Int {
        return R.id.load_more_load_end_view
    }

    override fun getLoadFailViewId(): Int {
        return R.id.load_more_load_fail_view
    }
}
