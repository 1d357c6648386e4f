/*
 * Handles the result of a remote config task. On success it copies ad, rating and server-address
 * settings into AppPrefs, then compares the configured release package and version code with the
 * installed app to show a removed-app or update dialog. On failure it writes no prefs and shows
 * the update dialog, flagged by whether the package given at construction differs from the device
 * package. A non-blank pushed package replaces the remote package values, and the resolved release
 * package is stored back into the mutable field.
 */
package app.ui.helpers

import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import app.util.AppPrefs
import com.selnerio.app.musicdownloader.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class RemoteConfigUpdater(
    private val activity: MainActivity,
    private val pushAppPackage: String,
    private val remoteConfig: FirebaseRemoteConfig,
    private var remoteAppPackageRelease: String,
    private val appPackageDevice: String
) : OnCompleteListener<Boolean> {

    override fun onComplete(task: Task<Boolean>) {
        if (task.isSuccessful) {
            Log.d("RemoteConfig", "Task: ${task.isSuccessful}")
            val remoteAppPackageDev: String = if (pushAppPackage.isBlank()) {
                remoteConfig.getString("app_package_dev")
            } else {
                pushAppPackage
            }
            // A non-blank pushed package overrides both remote package keys.
            remoteAppPackageRelease =
                if (pushAppPackage.isBlank()) remoteConfig.getString("app_package_release") else pushAppPackage
            // A key absent from both config and defaults reads as 0, false or an empty string, so
            // a missing version_code_release never counts as a new version.
            val remoteVersionCodeDev = remoteConfig.getLong("version_code_dev")
            val remoteVersionCodeRelease =
                remoteConfig.getLong("version_code_release")
            val isEnableAppOpenAds = remoteConfig.getBoolean("ads_open_app_enable")
            val inAppTimerSecs = remoteConfig.getLong("ads_in_app_timer_secs")
            val isSuggestRating = remoteConfig.getBoolean("suggest_rating")
            val addressPort = remoteConfig.getString("address_port")
            // These prefs are written before the installed-package lookup, so they are kept even
            // if that lookup fails below.
            AppPrefs.getInstance().put("PREF_ADDRESS_PORT", addressPort)
            AppPrefs.getInstance().put(
                "PREF_INTERSTITIAL_OPEN_APP_ENABLE", isEnableAppOpenAds
            )
            AppPrefs.getInstance().put(
                "PREF_INTERSTITIAL_IN_APP_TIME_SECS",
                inAppTimerSecs
            )
            AppPrefs.getInstance().put("PREF_SUGGEST_RATING", isSuggestRating)
            Log.d(
                "RemoteConfig",
                String.format(
                    "remoteAppPackageDev: %s - remoteAppPackageRelease: %s - remoteVersionCodeDev: %s - remoteVersionCodeRelease: %s",
                    remoteAppPackageDev, remoteAppPackageRelease, remoteVersionCodeDev,
                    remoteVersionCodeRelease
                )
            )
            try {
                val packageInfo =
                    activity.packageManager.getPackageInfo(activity.packageName, 0)
                val versionCodeDevice = packageInfo.versionCode
                Log.d(
                    "RemoteConfig",
                    String.format(
                        "appPackageDevice: %s - versionCodeDevice: %s",
                        appPackageDevice, versionCodeDevice
                    )
                )
                val isDifferentPackage =
                    !TextUtils.equals(remoteAppPackageRelease, appPackageDevice)
                // Kotlin widens the Int version code to Long. For example, remote 12 against
                // installed 10 is a new version, while equal codes show no dialog.
                val isNewVersion = remoteVersionCodeRelease > versionCodeDevice
                // A package mismatch takes priority: it shows the removed-app dialog and skips the
                // version check, even when the remote code is higher.
                if (isDifferentPackage) {
                    StoreDialogs.showRemovedAppDialog(activity, remoteAppPackageRelease)
                } else if (isNewVersion) {
                    StoreDialogs.showUpdateDialog(
                        activity, true,
                        remoteAppPackageRelease
                    )
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // If the app's own package cannot be looked up, neither dialog is shown; the trace
                // is printed and the prefs already written stay.
                e.printStackTrace()
            }
        } else {
            // On a failed fetch the package keeps the value it was given, so the comparison uses
            // that.
            val isDifferentPackage =
                !TextUtils.equals(remoteAppPackageRelease, appPackageDevice)
            // Unlike the success path, a dialog appears on every failure, whatever the version
            // codes are.
            StoreDialogs.showUpdateDialog(
                activity,
                isDifferentPackage,
                remoteAppPackageRelease
            )
        }
    }

}
