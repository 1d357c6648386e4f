/*
 * Binding for the now-playing screen. inflate wraps the inflated layout. setSong writes one song's
 * text, duration and cover into both the small and the full player views. setHandler gives a
 * single click listener to all eleven buttons in BUTTONS, so one handler receives every press,
 * with the pressed view as its argument. Views are looked up by id on each call, not cached.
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

import app.util.DurationFormatter;

/**
 * Binding of fragment_now_playing: the song's title, artist, duration and cover on the mini and
 * full players, and the handler on every player button.
 */
public class FragmentNowPlayingBinding {
   /**
    * Every id here must exist in fragment_now_playing: setHandler calls setOnClickListener on each
    * lookup result, and a missing id would throw a NullPointerException.
    */
   private static final int[] BUTTONS = {R.id.btn_prev_full, R.id.btn_prev_small, R.id.btn_next_full,
         R.id.btn_next_small, R.id.btn_play_full, R.id.btn_play_small, R.id.btn_repeat, R.id.btn_shuffle,
         R.id.btn_download, R.id.btn_queue, R.id.btn_close};

   private final View root;
   private ISong song;
   private View.OnClickListener handler;

   protected FragmentNowPlayingBinding(View root) {
      this.root = root;
   }

   public static FragmentNowPlayingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return new FragmentNowPlayingBinding(inflater.inflate(R.layout.fragment_now_playing, parent, attachToParent));
   }

   public View getRoot() {
      return root;
   }

   public ISong getSong() {
      return song;
   }

   public void setSong(ISong song) {
      this.song = song;
      // A null song clears the player: titles, artists and duration become empty, and the cover is
      // emptied below.
      String title = song == null ? "" : song.getSongTitle();
      String artist = song == null ? "" : song.getSongArtist();
      ((TextView) root.findViewById(R.id.tv_title_small)).setText(title);
      ((TextView) root.findViewById(R.id.tv_title_full)).setText(title);
      ((TextView) root.findViewById(R.id.tv_artist_small)).setText(artist);
      ((TextView) root.findViewById(R.id.tv_artist_full)).setText(artist);
      ((TextView) root.findViewById(R.id.tv_duration)).setText(song == null ? "" : DurationFormatter.formatDuration(song.getSongDuration()));
      ImageView cover = root.findViewById(R.id.img_cover);
      // An empty thumbnail URL clears the image instead of loading it, so the previous song's
      // cover does not stay on screen.
      if (song != null && !song.getSongThumbUrl().isEmpty()) {
         Glide.with(cover).load(song.getSongThumbUrl()).into(cover);
      } else {
         cover.setImageDrawable(null);
      }
   }

   public View.OnClickListener getHandler() {
      return handler;
   }

   public void setHandler(View.OnClickListener handler) {
      this.handler = handler;
      // Passing null removes the listener from every button at once.
      for (int id : BUTTONS) {
         root.findViewById(id).setOnClickListener(handler);
      }
   }
}
