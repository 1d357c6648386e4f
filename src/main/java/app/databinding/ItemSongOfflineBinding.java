package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnerio.app.musicdownloader.R;

/**
 * Binding of item_song_offline: the song on the row's views, the click listener on the row and its
 * delete button.
 */
public class ItemSongOfflineBinding extends ItemSongBinding {
   private View.OnClickListener clickListener;

   protected ItemSongOfflineBinding(View root) {
      super(root);
   }

   public static ItemSongOfflineBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return new ItemSongOfflineBinding(inflater.inflate(R.layout.item_song_offline, parent, attachToParent));
   }

   public View.OnClickListener getClickListener() {
      return clickListener;
   }

   /**
    * The row and its delete button share one listener, which must check the clicked view's id to
    * tell delete from a row tap.
    */
   public void setClickListener(View.OnClickListener clickListener) {
      this.clickListener = clickListener;
      root.setOnClickListener(clickListener);
      root.findViewById(R.id.btn_delete).setOnClickListener(clickListener);
   }
}
