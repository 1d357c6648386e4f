/*
 * Provides a shared flow for the storage permission. checkStoragePermission calls
 * onStoragePermissionGranted right away when WRITE_EXTERNAL_STORAGE is already granted. Otherwise
 * it requests the permission, first showing a rationale dialog when the framework says one is due.
 * onRequestPermissionsResult calls the same hook when request code 9 returns with its first result
 * granted, so subclasses override that one hook to handle both paths. A counter is also written to
 * the instance-state bundle and read back in onCreate.
 */
package app.ui.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.util.PermissionCallback
import com.selnerio.app.musicdownloader.R

abstract class BaseFragment : Fragment() {

    /**
     * Restored in onCreate under "arg_visible_count", falling back to 0 when there is no saved
     * bundle or the key is absent.
     */
    private var visibleCount = 0

    //Permission request
    private fun requestStoragePermission() {
        // The request is skipped while the fragment is detached. Request code 9 must match the
        // check in onRequestPermissionsResult.
        if (context != null && isAdded)
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9)
    }

    /**
     * This only checks the permission; unlike checkStoragePermission, it never prompts and never
     * calls the granted hook.
     */
    protected fun hasStoragePermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    protected fun checkStoragePermission(context: Context?) {
        // With a null context, neither the hook nor a request happens.
        context ?: return
        val permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            onStoragePermissionGranted()
        } else {
            // When a rationale is due, a dialog is shown first; its OK button makes the request.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // With no activity, or an activity that is finishing, no dialog is shown and no
                // request is made.
                val act = activity ?: return
                if (!act.isFinishing) {
                    val storagePermissionCallback = object : PermissionCallback {
                        override fun onAccepted() {
                            requestStoragePermission()
                        }
                    }
                    AlertDialog.Builder(context)
                            .setMessage(R.string.msg_write_external_storage_permission_rationale)
                            .setPositiveButton(R.string.action_ok) { _, _ -> storagePermissionCallback.onAccepted() }
                            .setNegativeButton(R.string.action_cancel, null)
                            .show()
                }
            } else {
                requestStoragePermission()
            }
        }
    }


    protected open fun onStoragePermissionGranted() {

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }


    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("arg_visible_count", visibleCount)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        visibleCount = savedInstanceState?.getInt("arg_visible_count", 0) ?: 0
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // grantResults can be empty when a request is interrupted, so the size check guards index
        // 0. Only the first entry is read, because a single permission is requested.
        if (requestCode == 9 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onStoragePermissionGranted()
        }

    }

}
