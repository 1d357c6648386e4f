/*
 * Manages two full-screen interstitial ads and any number of banner views for the whole app. Both
 * interstitials are created once, when the object is first used. loadFirstAd and loadSecondAd
 * fetch them. The show methods either display a ready ad after a short delay or start a load when
 * none is ready. Only the second interstitial reloads itself after being dismissed. Banners go
 * into a host FrameLayout that stays hidden until its ad loads, and clearBanners tears them down.
 */
package app.util

import android.os.Handler
import android.util.Log
import android.widget.FrameLayout
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.R

object AdManager {

    /**
     * Handler() binds to the Looper of the thread that first touches AdManager, so that thread
     * needs one; delayed shows run there.
     */
    private val uiHandler = Handler()
    private val firstAd: InterstitialAd
    private val secondAd: InterstitialAd

    init {
        firstAd = InterstitialAd(App.application().applicationContext, "YOUR_FIRST_INTERSTITIAL_PLACEMENT_ID")

        // Errors are only logged, and dismissal does not reload this ad, so callers must call
        // loadFirstAd again.
        firstAd.setAdListener(object : InterstitialAdListener {

            override fun onError(ad: Ad?, adError: AdError?) {
                // Ad error callback
                Log.e("FAN", "Load ad error - code: ${adError?.errorCode} - message: ${adError?.errorMessage}")
            }

            override fun onInterstitialDismissed(ad: Ad?) {}
            override fun onInterstitialDisplayed(ad: Ad?) {}
            override fun onAdClicked(ad: Ad?) {}
            override fun onAdLoaded(ad: Ad?) {}
            override fun onLoggingImpression(ad: Ad?) {}
        })

        secondAd = InterstitialAd(App.application().applicationContext, "YOUR_SECOND_INTERSTITIAL_PLACEMENT_ID")

        secondAd.setAdListener(object : InterstitialAdListener {

            override fun onError(ad: Ad?, adError: AdError?) {
                // Ad error callback
                Log.e("FAN", "Load ad error - code: ${adError?.errorCode} - message: ${adError?.errorMessage}")
            }

            // Fetches the next second ad as soon as this one closes, so it is ready for the next
            // showSecondAd.
            override fun onInterstitialDismissed(ad: Ad?) {
                loadSecondAd()
            }

            override fun onInterstitialDisplayed(ad: Ad?) {}
            override fun onAdClicked(ad: Ad?) {}
            override fun onAdLoaded(ad: Ad?) {}
            override fun onLoggingImpression(ad: Ad?) {}
        })
    }

    fun destroyAds() {
        firstAd.destroy()
        secondAd.destroy()
    }

    fun loadSecondAd() {
        // Skips the request while a valid ad is held; an invalidated ad is fetched again.
        if (!secondAd.isAdLoaded || secondAd.isAdInvalidated) {
            try {
                // An IllegalStateException from loadAd is swallowed; the ad stays unloaded until a
                // later call.
                secondAd.loadAd()
            } catch (e: IllegalStateException) {
            }
        }
    }

    fun loadFirstAd() {
        if (!firstAd.isAdLoaded || firstAd.isAdInvalidated) {
            firstAd.loadAd()
        }
    }

    object ShowSecondAd: Runnable {
        override fun run() {
            secondAd.show()
        }
    }

    fun showSecondAd() {
        if (secondAd.isAdLoaded && !secondAd.isAdInvalidated) {
            // The ad appears 400 ms later, on the handler's thread.
            uiHandler.postDelayed(ShowSecondAd, 400)
        }
        else {
            // A loaded but invalidated ad falls through here, and loadSecondAd reloads it.
            loadSecondAd()
        }
    }

    object ShowFirstAd: Runnable {
        override fun run() {
            firstAd.show()
        }
    }

    fun showFirstAd() {
        if (firstAd.isAdLoaded && !firstAd.isAdInvalidated) {
            uiHandler.postDelayed(ShowFirstAd, 400)
        }
        else {
            // Starts a fetch directly, so only a later showFirstAd call can display the result.
            firstAd.loadAd()
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the banner's space reserved in the layout while hidden.
     */
    class BannerAdListener(private val layout: FrameLayout): AdListener {
        override fun onAdLoaded(ad: Ad?) {
            layout.visibility = FrameLayout.VISIBLE
        }

        override fun onError(ad: Ad?, adError: AdError?) {
            layout.visibility = FrameLayout.INVISIBLE
        }

        override fun onAdClicked(ad: Ad?) {}
        override fun onLoggingImpression(ad: Ad?) {}
    }

    fun loadBanner(layout: FrameLayout, adId: String) {
        // A layout with any child is treated as already holding a banner, so repeat calls add
        // nothing until clearBanners empties it.
        if (layout.childCount > 0) return

        val ctx = layout.context
        // Screens flagged by the is_screen_large resource get the 90-high banner; all others get
        // the 50-high one.
        val adSize = if (ctx.resources.getBoolean(R.bool.is_screen_large)) AdSize.BANNER_HEIGHT_90 else AdSize.BANNER_HEIGHT_50
        val banner = AdView(ctx, adId, adSize)
        banner.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layout.addView(banner)
        banner.loadAd()
        // Stays hidden until BannerAdListener sees the ad load.
        layout.visibility = FrameLayout.INVISIBLE
        banner.setAdListener(BannerAdListener(layout))
    }

    fun clearBanners(layout: FrameLayout) {
        val count = layout.childCount
        // AdView children are destroyed before removal so the SDK releases them; other children
        // are just removed.
        for (i in 0 until count) {
            val view = layout.getChildAt(i)
            if (view is AdView) {
                view.destroy()
            }
        }
        layout.removeAllViews()
    }
}
