/*
 * Hosts the search screen: a text field above a tab pager with one page per search server. On the
 * keyboard's search action the query is stored in MainActivityViewModel and passed to every page
 * that implements OnlineSearchView, and each such page runs its own search. A stored preference
 * flag can block searching and show a dialog instead. The toolbar's back button hides the keyboard
 * and pops the activity's back stack.
 */
package app.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import app.playback.viewmodel.MainActivityViewModel
import app.ui.helpers.ClearIconTextWatcher
import app.ui.helpers.ClearTextTouchListener
import app.ui.helpers.StoreDialogs
import app.ui.helpers.createRadialBackground
import app.ui.helpers.hideKeyboard
import app.util.ToolbarStyler
import app.util.AppPrefs
import app.viewmodel.provider.ViewModelRegistry
import com.selnerio.app.musicdownloader.MainActivity
import com.selnerio.app.musicdownloader.R
import com.google.android.material.tabs.TabLayout

class SearchFragment : BaseFragment() {

    private lateinit var pagerAdapter: ServerPagerAdapter
    private lateinit var mainActivityViewModel : MainActivityViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ConstraintLayout>(R.id.main_container).apply {
            background = createRadialBackground()
        }

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        ToolbarStyler.addStatusBarPadding(toolbar)

        (activity ?: return).run {
            mainActivityViewModel = ViewModelRegistry.getActivityViewModel(this)

            // The order of the pages sets the order of the tabs. The SixthServerFragment page
            // comes first and is added only when the enable_nct_server preference is true; the
            // other four pages are always added.
            pagerAdapter =
                ServerPagerAdapter(childFragmentManager)
                if (AppPrefs.getInstance().get("enable_nct_server", Boolean::class.java)) {
                    pagerAdapter.addFragment(SixthServerFragment())
                }
            pagerAdapter.addFragment(SecondServerFragment())
            pagerAdapter.addFragment(ThirdServerFragment())
            pagerAdapter.addFragment(FifthSearchFragment())
            pagerAdapter.addFragment(FourthSearchFragment())

            requireView().findViewById<ViewPager>(R.id.view_pager).run {
                adapter = pagerAdapter
            }
            // setupWithViewPager creates one tab per pager page and keeps the selected tab and the
            // shown page in step.
            requireView().findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.view_pager))
            // Keeps every page apart from the shown one alive offscreen. With five pages the limit
            // is four, so no page is destroyed when the user moves between tabs.
            requireView().findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = pagerAdapter.count - 1

            requireView().findViewById<EditText>(R.id.edt_search).run {
                addTextChangedListener(ClearIconTextWatcher(this))
                setOnTouchListener(ClearTextTouchListener(this))
            }
            requireView().findViewById<EditText>(R.id.edt_search).apply {
                isFocusable = true
                isFocusableInTouchMode = true
                // The field takes focus and the soft keyboard is forced open, so the user can type
                // as soon as the screen appears.
                requestFocus()

                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager?
                imm?.showSoftInput(this, InputMethodManager.SHOW_FORCED)
            }
            requireView().findViewById<EditText>(R.id.edt_search).setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Other editor actions return false, so their default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        this@SearchFragment.view?.findViewById<EditText>(R.id.edt_search)?.let {
                            it.hideKeyboard()
                        }

                        // When the app_removed preference is set, a dialog built with the
                        // app_package preference is shown instead, and the action is consumed
                        // without any search.
                        if (AppPrefs.getInstance().get("app_removed", Boolean::class.java)) {
                            (activity as? MainActivity)?.let {
                                StoreDialogs.showRemovedAppDialog(it, AppPrefs.getInstance().get("app_package", String::class.java))
                            }
                            return true
                        }

                        val query = this@SearchFragment.view?.findViewById<EditText>(R.id.edt_search)?.text?.toString().orEmpty()
                        // A blank query, such as one of only spaces, is ignored, but the action is
                        // still consumed.
                        if (query.isNotBlank()) {
                            // The tab bar is shown only once a non-blank query has been searched.
                            requireView().findViewById<TabLayout>(R.id.tab_layout).visibility = View.VISIBLE
                            mainActivityViewModel.currentQuery = query

                            // Every page held by the adapter is checked, whether shown or
                            // offscreen, and pages that do not implement OnlineSearchView are
                            // skipped.
                            pagerAdapter.fragments.forEach {
                                if (it is OnlineSearchView) {
                                    it.search(query)
                                }
                            }
                        }

                        return true
                    }
                    return false
                }
            })

            requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    this@SearchFragment.view?.findViewById<EditText>(R.id.edt_search)?.let { it.hideKeyboard() }
                    supportFragmentManager.popBackStack()
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
