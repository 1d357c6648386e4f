/*
 * Runs song searches against a paged loader and fills the inherited adapter. doSearch goes back to
 * page one, sets the query on the shared SongsLoader and either replaces the list or shows an
 * empty or error state. loadMore asks for the next page and appends it. pageNumber is the only
 * state linking the two, so a search must run before loadMore pages through its results.
 */
package app.ui.fragment

import android.view.View
import android.widget.ProgressBar
import com.android.volley.VolleyError
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.view.ErrorView
import app.data.LoadCallback
import app.data.SongsLoader
import com.selnerio.app.musicdownloader.R

class ThirdServerFragment : BaseSearchFragment() {
    /**
     * One loader serves both search and paging, so the query set by doSearch also applies to every
     * later loadMore.
     */
    private val loader = SongsLoader()
    private var pageNumber = 1

    override fun loadMore() {
        // Raised before the request, so after a search on page 1 the first loadMore asks for page
        // 2.
        pageNumber++
        loader.load(object : LoadCallback<List<ISong>> {
            override fun onSuccess(songs: List<ISong>) {
                // An empty page is treated as the end of the results, not as a failure.
                if (songs.isEmpty()) {
                    adapter.loadMoreEnd(true)
                } else {
                    adapter.loadMoreComplete()
                    adapter.addData(songs.toMutableList())
                }
            }

            override fun onError(error: VolleyError) {
                // Marking the failure lets the adapter offer to retry the same request, so the page
                // number goes back.
                pageNumber--
                adapter.loadMoreFail()
                error.printStackTrace()
            }
        }, "ThirdServerFragment", pageNumber)
    }

    override fun doSearch(query: String) {
        // A new search starts again from the first page
        pageNumber = 1
        loader.query = query

        loader.load(object : LoadCallback<List<ISong>> {
            override fun onSuccess(list: List<ISong>) {
                // The view may be gone when the response arrives, so each lookup is null-safe and
                // the update is then skipped.
                view?.findViewById<ProgressBar>(R.id.loading)?.let {
                    it.visibility = View.GONE
                }

                if (list.isEmpty()) {
                    view?.findViewById<ErrorView>(R.id.error_view)?.let {
                        it.showEmpty()
                    }
                } else {
                    // setNewData replaces earlier results, where loadMore appends with addData.
                    adapter.setNewData(list.toMutableList())
                }
            }

            override fun onError(error: VolleyError) {
                error.printStackTrace()
                view?.findViewById<ProgressBar>(R.id.loading)?.let {
                    it.visibility = View.GONE
                }
                view?.findViewById<ErrorView>(R.id.error_view)?.let {
                    it.showError()
                }
            }
        }, "ThirdServerFragment", pageNumber)
    }

    /**
     * Matches the tag passed to every load call in this class.
     */
    override val searchTag: String
        get() = "ThirdServerFragment"
}
