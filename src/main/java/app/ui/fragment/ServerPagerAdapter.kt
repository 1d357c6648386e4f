/*
 * Serves fragments in the order they were added, titling each by its one-based position.
 */
package app.ui.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import java.util.ArrayList

class ServerPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    val fragments = ArrayList<Fragment>()

    override fun getCount(): Int {
        return this.fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Position 0 gives "SERVER 1".
        return "SERVER ${position + 1}"
    }

    /**
     * Fragments must be added before the pager asks for them, and an index past the list size
     * throws.
     */
    override fun getItem(position: Int): Fragment {
        return this.fragments[position]
    }

    fun addFragment(fragment: Fragment) {
        this.fragments.add(fragment)
    }
}
