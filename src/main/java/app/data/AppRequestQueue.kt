package app.data

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Holds the one Volley request queue that the server repositories send their requests to.
 */
class AppRequestQueue private constructor(context: Context) {
    /**
     * Built on the application context, so this process-wide queue holds no activity.
     */
    val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    companion object {
        @Volatile
        private var instance: AppRequestQueue? = null

        // The volatile read skips the lock once the queue exists; the second check inside the lock
        // stops two threads from each building one.
        fun getInstance(context: Context): AppRequestQueue =
            instance ?: synchronized(this) {
                instance ?: AppRequestQueue(context).also { instance = it }
            }
    }
}
