/*
 * Binds one song row. inflate wraps item_song, and setSong stores the song and hands it to
 * bindSong. The subclasses inherit setSong, so item_song_offline and item_queue must also hold
 * tv_title, tv_artist and img_thumb, or the lookups fail.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnerio.app.musicdownloader.R;
import com.selnerio.app.musicdownloader.model.ISong;

/**
 * Binding of item_song, written as data binding would generate it: the song's title, artist and
 * cover go on the row's views.
 */
public class ItemSongBinding {
   /**
    * Protected so the offline and queue subclasses can find their extra views on the same root.
    */
   protected final View root;
   private ISong song;

   protected ItemSongBinding(View root) {
      this.root = root;
   }

   public static ItemSongBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return new ItemSongBinding(inflater.inflate(R.layout.item_song, parent, attachToParent));
   }

   public View getRoot() {
      return root;
   }

   public ISong getSong() {
      return song;
   }

   public void setSong(ISong song) {
      this.song = song;
      bindSong(root, song);
   }

   /**
    * Static, so it works on any root holding these ids. A null song empties both texts and the
    * thumbnail.
    */
   static void bindSong(View root, ISong song) {
      ((TextView) root.findViewById(R.id.tv_title)).setText(song == null ? "" : song.getSongTitle());
      ((TextView) root.findViewById(R.id.tv_artist)).setText(song == null ? "" : song.getSongArtist());
      ImageView thumb = root.findViewById(R.id.img_thumb);
      // Clearing the drawable when there is no URL keeps a row that is bound again from showing
      // the previous song's image.
      if (song != null && !song.getSongThumbUrl().isEmpty()) {
         Glide.with(thumb).load(song.getSongThumbUrl()).into(thumb);
      } else {
         thumb.setImageDrawable(null);
      }
   }
}
