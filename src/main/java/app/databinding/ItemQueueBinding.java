/*
 * Queue row binding. It reuses the offline row's song binding and click listener but inflates
 * item_queue, and it adds setIsCurrent to recolour the title of the row being played.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnerio.app.musicdownloader.R;

/**
 * Binding of item_queue: a song row with a delete button, whose title takes the highlight colour
 * on the playing row.
 */
public class ItemQueueBinding extends ItemSongOfflineBinding {
   /**
    * The colour is only applied when setIsCurrent is called, so a fresh row keeps the layout's own
    * colour.
    */
   private Boolean isCurrent = false;

   protected ItemQueueBinding(View root) {
      super(root);
   }

   public static ItemQueueBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return new ItemQueueBinding(inflater.inflate(R.layout.item_queue, parent, attachToParent));
   }

   public Boolean getIsCurrent() {
      return isCurrent;
   }

   public void setIsCurrent(Boolean isCurrent) {
      this.isCurrent = isCurrent;
      // Null counts as not current, since Boolean.TRUE.equals(null) is false.
      int color = Boolean.TRUE.equals(isCurrent) ? R.color.colorCurrent : android.R.color.white;
      ((TextView) root.findViewById(R.id.tv_title)).setTextColor(ContextCompat.getColor(root.getContext(), color));
   }
}
