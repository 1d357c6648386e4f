/*
 * Builds activity-scoped view models and the shared objects they need. Each getter creates a new
 * factory, but ViewModelProviders returns the view model already stored for that activity, so the
 * factory is used only on the first request in that activity's scope. The DAO and media session
 * connection come from getInstance calls made with the application context.
 */
package app.viewmodel.provider

import android.content.ComponentName
import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import app.playback.viewmodel.MainActivityViewModel
import app.playback.viewmodel.PlaylistViewModel
import app.playlist.dao.SongDao
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.database.AppDatabase
import com.selnerio.app.musicdownloader.media.MusicService
import app.media.session.MediaSessionConnection

/**
 * Gives access to the activity scoped view models.
 */
object ViewModelRegistry {
    fun getPlaylistViewModel(activity: FragmentActivity): PlaylistViewModel {
        val factory = PlaylistViewModel.Factory(
            App.application(),
            getDatabaseDao()
        )
        return ViewModelProviders.of(activity, factory)[PlaylistViewModel::class.java]
    }

    /**
     * create MainActivityViewModel scoped to the activity
     */
    fun getActivityViewModel(activity: FragmentActivity): MainActivityViewModel {
        val application = activity.application
        // Both helper getters pass the application context, so the activity itself is never handed
        // to these shared instances.
        val mediaSessionConnection = getMediaSessionConnection()
        val dao: SongDao = getDatabaseDao()
        val factory = MainActivityViewModel
                .ViewModelFactory(application, mediaSessionConnection, dao)
        return ViewModelProviders.of(activity, factory)[MainActivityViewModel::class.java]
    }

    fun getMediaSessionConnection(): MediaSessionConnection {
        val context: Context = App.application().applicationContext
        // The ComponentName points the connection at MusicService inside this app's own package.
        return MediaSessionConnection.getInstance(
            context,
            ComponentName(context, MusicService::class.java)
        )
    }

    fun getDatabaseDao(): SongDao {
        val context: Context = App.application().applicationContext
        return AppDatabase
            .getInstance(context).playlistDao()
    }

}
