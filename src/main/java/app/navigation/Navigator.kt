package app.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.selnerio.app.musicdownloader.R

object Navigator {
    /**
     * The fragment replaces the one in main_fragment and goes on the back stack, so back returns
     * to the previous screen.
     */
    fun showFragment(activity: FragmentActivity, fragment: Fragment) {
        // commit runs asynchronously, and throws once the activity's state has been saved.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.main_fragment, fragment)
            .addToBackStack(null)
            .commit()
    }
}
