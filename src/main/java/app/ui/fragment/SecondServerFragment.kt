/*
 * Searches one server through ServerRepository and pages its results into the inherited adapter.
 * doSearch resets the counter to page 1, stores the query on the repository and replaces the list.
 * loadMore fetches the next page with the query stored by the last doSearch and appends it to the
 * list. Both methods share the page counter.
 */
package app.ui.fragment

import android.view.View
import android.widget.ProgressBar
import app.data.LoadCallback
import app.data.server.ServerRepository
import com.android.volley.VolleyError
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.view.ErrorView
import com.selnerio.app.musicdownloader.R

class SecondServerFragment : BaseSearchFragment() {

    private val repository = ServerRepository()
    private var page = 1

    override val searchTag: String = "SecondServerFragment"

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun loadMore() {
        // The page number is raised before the request and lowered again on failure. Starting from
        // page 1, a failed load leaves page 1, so the next attempt asks for page 2 again.
        page++
        repository.fetch(object : LoadCallback<List<ISong>> {
            override fun onSuccess(data: List<ISong>) {
                if (data.isEmpty()) {
                    // An empty page tells the adapter that the results have ended.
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
        // The query is kept on the repository, because fetch takes only the callback, the tag and
        // the page.
        repository.query = query
        repository.fetch(object : LoadCallback<List<ISong>> {
            override fun onSuccess(data: List<ISong>) {
                // view?. lets a reply that arrives after the view has been destroyed pass without
                // touching any widget.
                view?.findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
                if (data.isEmpty()) {
                    view?.findViewById<ErrorView>(R.id.error_view)?.showEmpty()
                } else {
                    adapter.setNewData(data.toMutableList())
                }
            }

            override fun onError(error: VolleyError) {
                error.printStackTrace()
                view?.findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
                view?.findViewById<ErrorView>(R.id.error_view)?.showError()
            }
        }, searchTag, page)
    }
}
