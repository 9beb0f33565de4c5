/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist on every
 * call, so a change made in place shows only after a notify call, while setPlaylist notifies
 * itself. Each RowHolder looks up its three views once and registers itself as the row's click and
 * context-menu listener. The row icon and the menu both take the current track from the playlist's
 * current index and playerState, so they always agree.
 */
package com.valvotia.seventeentopsongskpop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list, in the screen's row layout (R.id.row_title,
 * R.id.row_description, R.id.row_state). The current track's row is activated, and its state icon
 * shows whether the playlist is playing or paused. A tap goes to the ItemClickListener; a long
 * press opens a context menu that the ItemMenuListener fills, followed by the playback and cache
 * actions (groups 11-19) that the screens' onContextItemSelected carries out.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  /** Menu items carry the position as their id, so onContextItemSelected knows the track. */
  public interface ItemMenuListener {
    void onCreateItemMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final ItemClickListener clickListener;
  private final ItemMenuListener menuListener;
  private final int rowLayout;
  /**
   * While null, the list shows no rows, so onBindViewHolder only runs once a playlist is set.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener clickListener,
                         ItemMenuListener menuListener, Playlist playlist, int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Redraws every row, because the new playlist may differ in length and in current track.
    notifyDataSetChanged();
  }

  /** Null without a playlist or for a position outside it. */
  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the row itself; the parent still supplies
    // the layout params.
    return new RowHolder(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    // A null or empty description is hidden with GONE so the row closes up. Visibility is set
    // either way because rows are reused.
    boolean hasDescription = item.description != null && item.description.length() > 0;
    holder.description.setText(item.description);
    holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    // No position equals -1, so with no current track no row is activated.
    boolean current = position == playlist.getCurrentIndex();
    holder.itemView.setActivated(current);
    // Playing shows the play arrow and Paused the pause icon. Stopped, or any row that is not
    // current, hides the icon. Every branch sets visibility because rows are reused.
    if (current && playlist.playerState == AudioService.PlayerState.Playing) {
      holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
      holder.state.setVisibility(View.VISIBLE);
    } else if (current && playlist.playerState == AudioService.PlayerState.Paused) {
      holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
      holder.state.setVisibility(View.VISIBLE);
    } else {
      holder.state.setVisibility(View.GONE);
    }
  }

  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {

    final TextView title;
    final TextView description;
    final ImageView state;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
      state = (ImageView) row.findViewById(R.id.row_state);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition gives the row's position now, which can differ from the one it was
      // bound at after the data changed.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
      // The listener's items are added first, so they sit above the playback actions.
      int position = getAdapterPosition();
      menuListener.onCreateItemMenu(menu, position);
      AudioItem item = getItem(position);
      // When the position has no item, the menu holds only the listener's items.
      if (item == null) {
        return;
      }
      boolean current = position == playlist.getCurrentIndex();
      // Every row but the current one counts as Stopped, so it offers play.
      AudioService.PlayerState state = current ? playlist.playerState : AudioService.PlayerState.Stopped;
      // Group ids: 14 play, 15 resume, 16 pause, 17 stop, 18 rewind; 11, 12, 13 and 19 are
      // download and play, download, cancel download and delete download. Each item's id is the
      // position.
      if (state == AudioService.PlayerState.Playing) {
        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
      } else if (state == AudioService.PlayerState.Paused) {
        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
      } else {
        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
      }
      // Stop is offered only while the current track is playing or paused.
      if (state != AudioService.PlayerState.Stopped) {
        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
      }
      menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
      // Cache actions appear only for items that isCacheable allows and whose source is no live
      // stream.
      if (item.isCacheable() && !item.source.isLiveStream()) {
        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
      }
    }
  }
}
