package app.ui.fragment

import androidx.fragment.app.Fragment
import f.l.a.j_2
import f.l.a.r
import java.util.ArrayList

/**
 * Pages are kept in insertion order; the page count is the list size.
 */
class ServerPagerAdapter(fm: j_2) : r(fm) {
    val fragments = ArrayList<Fragment>()

    override fun a(): Int {
        return this.fragments.size
    }

    override fun a(position: Int): CharSequence {
        // Titles are one-based: position 0 shows "SERVER 1".
        return "SERVER ${position + 1}"
    }

    fun addFragment(fragment: Fragment) {
        this.fragments.add(fragment)
    }
}
