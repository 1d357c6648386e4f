package com.selnerio.app.musicdownloader

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CompletableFuture

/** The tests' side of the device (Robolectric): launching the app and waiting for its work. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Launches MainActivity as the launcher does and lets the splash's 4 s pass: Home is shown. */
    fun startOnHome(): MainActivity {
        // The media service isn't bound here: the device refuses the binding.
        shadowOf(app).declareActionUnbindable("android.media.browse.MediaBrowserService")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The splash holds Home back for 4 s of looper time; only advancing the clock that far
        // brings Home up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        return activity
    }

    /** Runs the main looper, 20 ms at a time, until [done] holds while other threads work. */
    fun waitFor(done: () -> Boolean) {
        // 200 rounds of 10 ms sleep plus 20 ms of looper time: about 2 s of real time and 4 s of
        // looper clock before the test fails.
        repeat(200) {
            if (done()) return
            Thread.sleep(10)
            // Sleeping first gives the other threads a chance to post their results before the
            // looper runs them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        fail("timed out")
    }

    /** The titles a list shows. */
    fun titles(list: RecyclerView) = List(list.childCount) { list.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() }

    /** The back arrow of a screen's toolbar. */
    fun navigationButton(screen: View): View = screen.findViewById<Toolbar>(R.id.toolbar).let { bar ->
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }
    }

    /** Lets other threads and the main looper run a while, for checking that nothing happens. */
    fun settle() = repeat(10) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** Work off the main thread, where Room wants it (a provider runs on a binder thread). */
    fun <T> io(work: () -> T): T = CompletableFuture.supplyAsync(work).get()
}
