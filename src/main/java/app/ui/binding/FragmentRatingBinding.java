/*
 * Wraps the inflated fragment_rating layout and sends both of its buttons to one click listener,
 * which receives the pressed button as its view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnerio.app.musicdownloader.R;

/**
 * Binding of fragment_rating: the listener on its OK and Cancel buttons.
 */
public class FragmentRatingBinding {
   private final View root;

   protected FragmentRatingBinding(View root) {
      this.root = root;
   }

   public static FragmentRatingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return new FragmentRatingBinding(inflater.inflate(R.layout.fragment_rating, parent, attachToParent));
   }

   public View getRoot() {
      return root;
   }

   /**
    * The listener is not stored, so a later call replaces it on both buttons and it cannot be read
    * back.
    */
   public void setListener(View.OnClickListener listener) {
      root.findViewById(R.id.btn_ok).setOnClickListener(listener);
      root.findViewById(R.id.btn_cancel).setOnClickListener(listener);
   }
}
