package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnerio.app.musicdownloader.R;
import com.selnerio.app.musicdownloader.model.ISong;

/**
 * Binding of item_song_offline: the song on the row's views, the click listener on the row and its
 * delete button.
 */
public class ItemSongOfflineBinding {
   private final View root;
   private ISong song;
   private View.OnClickListener clickListener;

   protected ItemSongOfflineBinding(View root) {
      this.root = root;
   }

   public static ItemSongOfflineBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return new ItemSongOfflineBinding(inflater.inflate(R.layout.item_song_offline, parent, attachToParent));
   }

   public View getRoot() {
      return root;
   }

   public ISong getSong() {
      return song;
   }

   public void setSong(ISong song) {
      this.song = song;
      ItemSongBinding.bindSong(root, song);
   }

   public View.OnClickListener getClickListener() {
      return clickListener;
   }

   public void setClickListener(View.OnClickListener clickListener) {
      this.clickListener = clickListener;
      root.setOnClickListener(clickListener);
      root.findViewById(R.id.btn_delete).setOnClickListener(clickListener);
   }
}
