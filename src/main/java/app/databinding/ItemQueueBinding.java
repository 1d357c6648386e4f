package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnerio.app.musicdownloader.R;
import com.selnerio.app.musicdownloader.model.ISong;

/**
 * Binding of item_queue: the song, the click listener on the row and its delete button, and the
 * playing row's title in the highlight colour.
 */
public class ItemQueueBinding {
   private final View root;
   private ISong song;
   private View.OnClickListener clickListener;
   private Boolean isCurrent = false;

   protected ItemQueueBinding(View root) {
      this.root = root;
   }

   public static ItemQueueBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return new ItemQueueBinding(inflater.inflate(R.layout.item_queue, parent, attachToParent));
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

   public Boolean getIsCurrent() {
      return isCurrent;
   }

   public void setIsCurrent(Boolean isCurrent) {
      this.isCurrent = isCurrent;
      int color = Boolean.TRUE.equals(isCurrent) ? R.color.colorCurrent : android.R.color.white;
      ((TextView) root.findViewById(R.id.tv_title)).setTextColor(ContextCompat.getColor(root.getContext(), color));
   }
}
