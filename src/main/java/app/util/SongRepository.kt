/*
 * Writes title, artist and album tags into a downloaded MP3 and asks the media scanner to reindex
 * it. All the work runs in the constructor, which editSong calls and discards. Failures are logged
 * to Crashlytics, and the file is rescanned regardless. When an ID3v2 tag lacks artwork, the
 * thumbnail is downloaded with Glide and embedded later in a callback, followed by another rescan.
 */
package app.util

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import com.crashlytics.android.Crashlytics
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.model.ISong
import java.io.File
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.audio.mp3.MP3File
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.images.AndroidArtwork

class SongRepository(song: ISong) {

    var path: String
    var artist: String
    var title: String
    var thumbUrl: String
    private lateinit var file: File

    init {
        path = song.getSongOfflineUrl()
        artist = song.getSongArtist()
        title = song.getSongTitle()
        thumbUrl = song.getSongThumbUrl()

        try {
            // Try write tags
            file = File(path)
            // Non-MP3 audio fails this cast with an exception that the catch below logs; the scan
            // in finally still runs.
            val mp3tag: MP3File = AudioFileIO.read(file) as MP3File
            // Creates a default tag when the file has none, so writeTags always receives a tag to
            // fill.
            val tag: Tag = mp3tag.getTag() ?: mp3tag.getTagOrCreateAndSetDefault()

            writeTags(mp3tag, tag)
        }
        catch (e: Exception) {
            // Log exception
            e.printStackTrace()
            Crashlytics.logException(e)
        }
        finally {
            // Rescan media...
            MediaScannerConnection.scanFile(App.application().applicationContext, arrayOf(path), arrayOf("audio/mp3"), MediaScanListener)
        }
    }

    fun writeTags(mp3tag: MP3File, tag: Tag) {
        if (mp3tag.hasID3v2Tag()) {
            tag.setField(FieldKey.TITLE, title)
            tag.setField(FieldKey.ARTIST, artist)
            // Builds the album from both fields: title "Song" and artist "Band" give "Song -
            // Band".
            tag.setField(FieldKey.ALBUM, "$title - $artist")

            AudioFileIO.write(mp3tag)

            if (tag.getFirstArtwork() == null) {
                val requestBuilder: RequestBuilder<File> = Glide.with(App.application().applicationContext)
                        .downloadOnly()
                        .load(thumbUrl)
                // Int.MIN_VALUE is Glide's original-size marker, so the thumbnail file is fetched
                // unscaled.
                requestBuilder.into(object: CustomTarget<File>(Int.MIN_VALUE, Int.MIN_VALUE) {
                    // Runs after the constructor has returned and outside its try, so it needs its
                    // own error handling.
                    override fun onResourceReady(resource: File, transition: Transition<in File>?) {

                        try {
                            val artwork = AndroidArtwork.createArtworkFromFile(resource)

                            tag.setField(artwork)
                            AudioFileIO.write(mp3tag)
                            MediaScannerConnection.scanFile(App.application().applicationContext, arrayOf(path), arrayOf("audio/mp3"), MediaScanListener)
                        }
                        catch (e: Exception) {
                            // Unable to write tag, log
                            e.printStackTrace()
                            Crashlytics.logException(e)
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
            }
            else {
                // The artwork branch rescans later, once the artwork is written.
                MediaScannerConnection.scanFile(App.application().applicationContext, arrayOf(path), arrayOf("audio/mp3"), MediaScanListener)
            }
        }
        else {
            // Without an ID3v2 tag, existing values are kept unless the artist is blank; this
            // local shadows the field, hence this.artist below.
            val artist = tag.getFirst(FieldKey.ARTIST)
            if (artist.isBlank()) {
                tag.setField(FieldKey.TITLE, title)
                tag.setField(FieldKey.ARTIST, this.artist)

                AudioFileIO.write(mp3tag)

                MediaScannerConnection.scanFile(App.application().applicationContext, arrayOf(path), arrayOf("audio/mp3"), MediaScanListener)
            }
        }
    }

    companion object {

        fun editSong(song: ISong) {
            SongRepository(song)
        }
    }
}
