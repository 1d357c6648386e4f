/*
 * Runs searches against FifthServerRepository and pages through its results for the shared search
 * screen. doSearch resets the page to 1, stores the query in the repository and replaces the list
 * with the first page. loadMore then asks the same repository, which keeps that query, for the
 * next page and appends it. Both calls pass searchTag, so onStart in the base class can cancel
 * them.
 */
package app.ui.fragment

import android.view.View
import android.widget.ProgressBar
import app.data.FifthServerRepository
import app.data.LoadCallback
import com.android.volley.VolleyError
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.view.ErrorView
import com.selnerio.app.musicdownloader.R

class FifthSearchFragment : BaseSearchFragment() {

    private val searchRepository = FifthServerRepository()
    /**
     * Last page asked for: it is 1 after a search, and each successful load-more leaves it at 2, 3
     * and so on.
     */
    private var page = 1
    override val searchTag: String
        get() = "FifthServerFragment"

    override fun loadMore() {
        // The page is raised before the request and lowered again when the request fails, so a
        // retry asks for the same page.
        page++
        searchRepository.load(object : LoadCallback<List<ISong>> {
            override fun onSuccess(data: List<ISong>) {
                if (data.isEmpty()) {
                    // An empty page ends paging, and true hides the end-of-list footer.
                    adapter.loadMoreEnd(true)
                } else {
                    adapter.loadMoreComplete()
                    adapter.addData(data.toMutableList())
                }
            }

            override fun onError(error: VolleyError) {
                page--
                adapter.loadMoreFail()
                error.printStackTrace()
            }
        }, searchTag, page)
    }

    override fun doSearch(query: String) {
        // A new search starts again from the first page
        page = 1
        searchRepository.query = query
        searchRepository.load(object : LoadCallback<List<ISong>> {
            override fun onSuccess(data: List<ISong>) {
                val bar = view?.findViewById<ProgressBar>(R.id.loading)
                bar?.visibility = View.GONE
                if (data.isEmpty()) {
                    // search already cleared the list, so an empty reply only shows the empty
                    // state.
                    view?.findViewById<ErrorView>(R.id.error_view)?.showEmpty()
                } else {
                    adapter.setNewData(data.toMutableList())
                }
            }

            override fun onError(error: VolleyError) {
                error.printStackTrace()
                val bar = view?.findViewById<ProgressBar>(R.id.loading)
                bar?.visibility = View.GONE
                view?.findViewById<ErrorView>(R.id.error_view)?.showError()
            }
        }, searchTag, page)
    }
}
