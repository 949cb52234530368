/*
 * Shows a playlist's tracks as plain one-line rows and passes taps and long presses to the two
 * listeners as adapter positions. The playlist may be null or replaced at any time; setPlaylist
 * redraws every row, since no per-row change is known.
 */
package com.garvevik.cockatiel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track showing its title; a tap plays it, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	/**
	 * Null means an empty list: counts and lookups answer 0 and null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ItemContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context)
				.inflate(android.R.layout.simple_list_item_1, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Called only for positions below getItemCount, so playlist is non-null here; a missing
		// item shows as an empty row.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
	}

	/**
	 * Inner, not static, so each holder reaches the adapter's listeners.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;

		ViewHolder(View view) {
			super(view);
			// The built-in row layout holds a single TextView with this id.
			title = view.findViewById(android.R.id.text1);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position can be RecyclerView.NO_POSITION, -1, while the data is changing, and
			// the listeners get it as is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
		}
	}
}
