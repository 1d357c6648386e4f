/*
 * Asks the user to rate the app, through an OK button that opens the app's store listing and a
 * cancel button. The data binding routes the button clicks to onClick, which chooses the action by
 * view ID, and both buttons close the dialog.
 */
package app.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.ui.binding.FragmentRatingBinding
import com.selnerio.app.musicdownloader.R

class RatingDialogFragment : DialogFragment(),
    View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding: FragmentRatingBinding = FragmentRatingBinding.inflate(inflater, container, false)
        binding.setListener(this)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_ok -> {
                val appPackageName = context?.packageName

                context?.let {
                    try {
                        // The store app is tried first, through a market URI built from this app's
                        // own package name.
                        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
                        it.startActivity(marketIntent)
                    } catch (ex: ActivityNotFoundException) {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=$appPackageName"))
                        it.startActivity(browserIntent)
                    }
                }
                // Runs even when context was null and nothing was launched.
                dismiss()
            }
            R.id.btn_cancel -> {
                dismiss()
            }
        }
    }
}
