/*
 * Shared base for the online search tabs: it inflates the search layout, sets up a load-more list
 * of results and forwards each query to the subclass's doSearch. A call to search clears the
 * adapter, hides the error view, starts the subclass request and shows the spinner. The subclass
 * callbacks then hide the spinner and either fill the list or show the empty or error state. Taps
 * on a result either download it or queue every listed song through the activity's shared view
 * model. The adapter and view model are set in onViewCreated, so search and loadMore need the view
 * to exist first.
 */
package app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.adapter.BaseOnlineAdapter
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.SixthSong
import com.selnerio.app.musicdownloader.model.Song
import com.selnerio.app.musicdownloader.model.ThirdSong
import com.selnerio.app.musicdownloader.model.toSong
import com.selnerio.app.musicdownloader.view.ErrorView
import app.data.AppRequestQueue
import app.loadmore.CustomLoadMoreView
import app.playback.viewmodel.MainActivityViewModel
import app.util.AppPrefs
import app.viewmodel.provider.ViewModelRegistry
import java.util.ArrayList
import com.selnerio.app.musicdownloader.model.songId
import com.selnerio.app.musicdownloader.model.songOnlineUrl

abstract class BaseSearchFragment : Fragment(), OnlineSearchView {

  /**
   * Reading it before onViewCreated has run, for example by calling search early, throws because
   * it is lateinit.
   */
  lateinit var adapter: BaseOnlineAdapter
  lateinit var mainActivityViewModel: MainActivityViewModel

  /**
   * Subclasses pass this tag with each load, and onStart cancels queued requests that carry it.
   */
  abstract val searchTag: String

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_search_server, container, false)
  }

  abstract fun doSearch(query: String)

  override fun search(query: String) {
    adapter.setNewData(null)
    requireView().findViewById<ErrorView>(R.id.error_view).hide()
    doSearch(query)
    val bar = requireView().findViewById<ProgressBar>(R.id.loading)
    bar.visibility = View.VISIBLE
  }

  override fun onStart() {
    // Runs before super.onStart and cancels every request in the shared queue tagged with
    // searchTag, such as a search still pending from before the fragment stopped.
    AppRequestQueue.getInstance(App.application().applicationContext).requestQueue.cancelAll(searchTag)
    super.onStart()
  }

  abstract fun loadMore()

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    activity?.run {
      mainActivityViewModel = ViewModelRegistry.getActivityViewModel(this)

      val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
      recyclerView.layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
      recyclerView.setHasFixedSize(true)
      recyclerView.setItemViewCacheSize(20)

      adapter = BaseOnlineAdapter().apply {
        setEnableLoadMore(true)
        setLoadMoreView(CustomLoadMoreView())
        // The listener is bound to the same recycler view, so reaching the end of the list calls
        // the subclass's loadMore.
        setOnLoadMoreListener(
          BaseQuickAdapter.RequestLoadMoreListener {
            loadMore()
          },
          requireView().findViewById(R.id.recycler_view))
      }
      requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

      adapter.onItemChildClickListener =
        object : BaseQuickAdapter.OnItemChildClickListener {
          override fun onItemChildClick(
            adapter: BaseQuickAdapter<Any, BaseViewHolder>,
            clickedView: View,
            i: Int
          ) {

            val selectedSong = clickedView.getTag(R.id.TAG_SONG)
            if (selectedSong is ISong) {

              // Only ThirdSong supplies a songmid and only SixthSong an online url; any other song
              // passes empty strings for both.
              val songMid = if (selectedSong is ThirdSong) selectedSong.songmid else ""
              val songOnlineUrl = if (selectedSong is SixthSong) selectedSong.songOnlineUrl else ""


              when {

                clickedView.id == R.id.btn_download -> {
                  mainActivityViewModel.downloadSong(
                    selectedSong,
                    songMid, songOnlineUrl
                  )
                }
                else -> {

                  // Any child view other than the download button plays: the tapped song's id is
                  // saved as the pending media id, then the whole result list is queued. With
                  // three results and the second one tapped, all three go to the queue and the
                  // second one's id is pending.
                  val mediaId = selectedSong.songId.toString()
                  AppPrefs.getInstance().put("PREF_PENDING_MEDIA_ID", mediaId)
                  val list = ArrayList<Song>().apply {
                    this@BaseSearchFragment.adapter.data.forEach {
                      add(
                        it.toSong()
                      )
                    }
                  }

                  mainActivityViewModel.addSongsToQueue(
                    list,
                    songMid, songOnlineUrl
                  )


                }
              }
            }
          }
        }

      // Tapping the error view hides it and searches again with the last query.
      requireView().findViewById<ErrorView>(R.id.error_view).setOnClickListener(object:  View.OnClickListener {
        override fun onClick(v: View?) {
          v!!.visibility = View.GONE
          search(mainActivityViewModel.currentQuery)
        }

      })
    }
  }
}
