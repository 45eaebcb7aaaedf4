/*
 * Binds each row to the playlist's track at its position and passes clicks and context-menu
 * requests, with the row's position, to the two listeners given at construction. The playlist is
 * held by reference, so changes to its tracks or current index show only after a notify call;
 * setPlaylist refreshes every row.
 */
package com.renveria.alanwalkernewalbum;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track's
 * row is marked
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int itemIndex);
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		TrackHolder(View itemView) {
			super(itemView);
			titleView = (TextView)itemView.findViewById(R.id.track_row_title);
			descriptionView = (TextView)itemView.findViewById(R.id.track_row_description);
			itemView.setOnClickListener(this);
			// A long press opens the activity's context menu for this row.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
			// removed or the data is being refreshed, and that value is passed on unchanged.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// Uses the same position rule as clicks, so the listener must allow for -1 here too.
			contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// getItem returns null for an invalid index, so the row shows empty text instead of
		// failing.
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item != null ? item.title : "");
		holder.descriptionView.setText(item != null ? item.description : "");
		// getCurrentIndex is -1 when there is no current track, so no row is marked.
		boolean current = (position == playlist.getCurrentIndex());
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Color 0 is fully transparent, which clears the mark when a recycled holder is bound to
		// another row.
		holder.titleView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
	}
}
