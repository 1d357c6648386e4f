/*
 * Downloads a song as an MP3 with OkDownload and reports its progress in a notification per song
 * and in Toasts. startDownload checks storage, creates the folder, posts an indeterminate
 * notification and enqueues a task with a DownloadListener that carries the song and the
 * notification builder. The listener's callbacks go through updateNotification. A completed task
 * goes to onDownloadSuccess, which shows the success UI after a delay, stores the song in a
 * playlist on a background coroutine, and then edits the song or media-scans the file. The
 * object-level fields hold the latest call's values and are shared by every download in flight.
 */
package app.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import app.util.MediaScanListener
import app.util.SongRepository
import app.util.AppPrefs
import com.crashlytics.android.Crashlytics
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.database.AppDatabase
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.getOfflineSong
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import com.selnerio.app.musicdownloader.model.songId
import com.selnerio.app.musicdownloader.model.songTitle
import com.selnerio.app.musicdownloader.model.songArtist
import com.selnerio.app.musicdownloader.model.songThumbUrl
import com.selnerio.app.musicdownloader.model.songDownloadUrl

object DownloadManager {
    /**
     * Final success and failure updates are posted here 300 ms late, so they run on the main
     * thread after the last progress update.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val notificationManager: NotificationManager
            = App.application().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Id of the song that is being downloaded currently
    private var songId: Int = 0
    /**
     * Set by the latest startDownload and used only for its first notification title and the file
     * name; later updates read title and id from the listener's own song.
     */
    private var songTitle = ""
    private var songArtist = ""
    /**
     * Written by taskStart, progress, success and failure; infoReady reuses whatever text was last
     * stored here.
     */
    private var statusMessage = ""

    /**
     * The channel id must match the one passed to NotificationCompat.Builder in startDownload;
     * below API O there are no channels. A null sound and low importance keep the repeated
     * progress updates silent.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = App.application().getString(R.string.channel_name)
            val description = App.application().getString(R.string.channel_desc)
            val channel = NotificationChannel("DownloadManager", name, NotificationManager.IMPORTANCE_LOW)
            channel.setSound(null, null)
            channel.description = description
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns early without posting any notification if storage is not mounted or the folder can't
     * be created, although the song fields are already overwritten by then.
     */
    fun startDownload(song: ISong) {
        songId = song.songId
        songTitle = song.songTitle
        songArtist = song.songArtist

        // One builder serves the whole download, so every listener callback rebuilds and re-posts
        // the same notification.
        val notifyBuilder = NotificationCompat.Builder(App.application(), "DownloadManager")
        notifyBuilder.setContentText(App.application().getString(R.string.msg_download_in_progress))
        notifyBuilder.setSmallIcon(android.R.drawable.stat_sys_download)

        // check external storage
        val state = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED != state) {
            Toast.makeText(App.application(), R.string.msg_sdcard_not_found, Toast.LENGTH_SHORT).show()
            return
        }

        // mkdirs also creates missing parents, and it is only called when the folder is absent.
        val dir = File(Environment.getExternalStorageDirectory().absolutePath + "/Ocean Drive/")
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Toast.makeText(
                    App.application(),
                    R.string.msg_create_download_folder_failed,
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }

        // make notification running
        notifyBuilder.setContentTitle(songTitle)
        notifyBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
        // Max 100 and progress 0 are placeholders; the bar stays indeterminate until infoReady
        // supplies the real length.
        notifyBuilder.setProgress(100, 0, true)
        // The song id is the notification id, so different songs get separate notifications and
        // the same song replaces its own.
        notificationManager.notify(songId, notifyBuilder.build())

        // Strips these characters from title and artist; e.g. title "AC/DC?" with artist "X" gives
        // "ACDC - X.mp3".
        val illegalRegex = Regex("[!@#$%^&*()|?<\":>+/']")
        val fileName = songTitle.replace(illegalRegex, "") + " - " + songArtist.replace(
            illegalRegex,
            ""
        )
        // Progress callbacks arrive at most once per second, which limits how often the
        // notification is rebuilt; with pass-if-completed off, a file that already exists is
        // downloaded again.
        val task = DownloadTask.Builder(song.songDownloadUrl, dir)
            .setFilename("$fileName.mp3")
            .setMinIntervalMillisCallbackProcess(1000)
            .setPassIfAlreadyCompleted(false)
            .build()

        // Enqueue is asynchronous, and the listener keeps its own song and builder.
        task.enqueue(DownloadListener(notifyBuilder, song))
    }


    /**
     * Sets the success icon and progress 0 of 0, which removes the bar, then shows the same
     * message as a Toast.
     */
    private class SuccessNotifier(private val notifyBuilder: NotificationCompat.Builder, private val song: ISong, private val message: String): Runnable {
        override fun run() {
            updateNotification(notifyBuilder, song, message, R.drawable.ic_notification_success, 0, 0)
            Toast.makeText(App.application(), message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only called from taskEnd after it has checked that the task completed and task.file is
     * non-null, which the !! calls below rely on.
     */
    private fun onDownloadSuccess(task: DownloadTask, song: ISong, notifyBuilder: NotificationCompat.Builder) {
        // update UI
        statusMessage = App.application().getString(R.string.msg_download_success)
        mainHandler.postDelayed(SuccessNotifier(notifyBuilder, song, statusMessage), 300)

        // save to DB
        GlobalScope.launch(Dispatchers.Default) {
            val playlistSongDao = AppDatabase.getInstance(App.application().applicationContext).playlistDao()
            val offlineSong = song.getOfflineSong(task.file!!.absolutePath)
            try {
                // A stored id of zero or less falls back to 2.
                var playlistId: Long = AppPrefs.getInstance().get("PREF_DOWNLOADED_ID", Long::class.java)
                if (playlistId <= 0L) {
                    playlistId = 2L
                }
                playlistSongDao.addPlaylistSongSimple(playlistId, offlineSong)
            } catch (e: Exception) {
                e.printStackTrace()
                // A failure reading the preference or inserting the row is logged and swallowed,
                // so the edit or scan step below still runs.
                Crashlytics.logException(e)
            }

            // A song with a non-blank thumbnail URL goes to SongRepository.editSong; otherwise the
            // file is handed to the media scanner with MediaScanListener as callback.
            if (!offlineSong.songThumbUrl.isNullOrBlank()) {
                SongRepository.editSong(offlineSong)
            } else {
                // Scan newly downloaded song to MediaStore
                MediaScannerConnection.scanFile(App.application().applicationContext, arrayOf(task.file!!.absolutePath), arrayOf("audio/mp3"), MediaScanListener)
            }
        }
        // Runs at once on the calling thread without waiting for the coroutine above; adds 1 to
        // the stored count.
        val successCount: Int = AppPrefs.getInstance().get("PREF_DOWNLOAD_SUCCESS_COUNT", Int::class.java) + 1
        AppPrefs.getInstance().put("PREF_DOWNLOAD_SUCCESS_COUNT", successCount)
    }


    /**
     * One instance per task; infoReady sets totalLength, and progress uses it as the bar maximum.
     */
    private class DownloadListener(private val notifyBuilder: NotificationCompat.Builder, private val song: ISong) : DownloadListener4WithSpeed() {
        /**
         * Total length of this task's download in bytes; a value of zero or less makes the
         * progress bar indeterminate.
         */
        private var totalLength = 0

        override fun taskStart(task: DownloadTask) {
            statusMessage = App.application().getString(R.string.msg_download_in_progress)
            Toast.makeText(App.application(), statusMessage, Toast.LENGTH_SHORT).show()
            updateNotification(notifyBuilder, song, statusMessage, android.R.drawable.stat_sys_download)
        }

        override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {
        }

        override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {
        }

        /**
         * The notification text becomes the speed string, and the bar is indeterminate while
         * totalLength is still unknown.
         */
        override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
            statusMessage = taskSpeed.speed()
            updateNotification(notifyBuilder, song, statusMessage, android.R.drawable.stat_sys_download, totalLength, currentOffset.toInt(), totalLength <= 0)
        }

        override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo?, blockSpeed: SpeedCalculator) {
        }

        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
            if (cause == EndCause.COMPLETED && task.file != null) {
                onDownloadSuccess(task, song, notifyBuilder)
            } else {
                statusMessage = when (cause) {
                    EndCause.CANCELED -> App.application().getString(R.string.msg_download_cancel)
                    else -> App.application().getString(R.string.msg_download_error)
                }
                // This local copy is captured by the runnable, so the delayed update shows this
                // task's message even if another task rewrites the shared field within the 300 ms.
                val statusMessage = DownloadManager.statusMessage

                mainHandler.postDelayed(object : Runnable {
                    override fun run() {
                        // A max of 0 removes the bar, and the error icon replaces the download
                        // icon.
                        updateNotification(notifyBuilder, song, statusMessage, R.drawable.ic_notification_error, 0)
                        Toast.makeText(App.application(), statusMessage, Toast.LENGTH_SHORT).show()
                    }
                }, 300)

                if (realCause != null) {
                    Crashlytics.logException(realCause)
                    realCause.printStackTrace()
                }
            }
        }

        override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {
        }

        override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
            // When resuming from a breakpoint, totalOffset is already non-zero, so e.g. 1,000,000
            // of 5,000,000 bytes starts the bar at 20%.
            totalLength = info.totalLength.toInt()
            val totalProgress = info.totalOffset.toInt()
            val indeterminate = totalLength <= 0

            updateNotification(notifyBuilder, song, statusMessage, android.R.drawable.stat_sys_download, totalLength, totalProgress, indeterminate)
        }
    }

    /**
     * Title and id come from the task's own song, so each download keeps its own notification.
     */
    private fun updateNotification(notifyBuilder: NotificationCompat.Builder,
                                   song: ISong,
                                   message: String,
                                   icon: Int,
                                   maxProgress: Int = 100,
                                   progress: Int = 0,
                                   indeterminate: Boolean = false) {
        // The defaults give a determinate bar at 0 of 100. Because the id and title come from the
        // song, each update replaces that song's existing notification.
        notifyBuilder.setContentTitle(song.songTitle)
        notifyBuilder.setContentText(message)
        notifyBuilder.setSmallIcon(icon)
        notifyBuilder.setProgress(maxProgress, progress, indeterminate)
        notificationManager.notify(song.songId, notifyBuilder.build())
    }
}
