package com.mivorio.dev663676.app659629;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list: one row per track of the playlist, showing the track's
 * title; the current track's row is marked, with a play or pause sign for the playing or paused
 * track, and a track's download state in the screens' cache (audio_cache.dat) shows as a word.
 * A tap goes to the ItemClickListener. A long press opens the row's context menu: the
 * ItemContextMenuListener adds the screen's entries, then the adapter adds the cache and player
 * entries (groups 11 to 19) that the screens' onContextItemSelected handle. Every entry's item id
 * is the row index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	/** Context menu groups handled by the screens' onContextItemSelected. */
	static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int GROUP_DOWNLOAD = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_PLAY = 14;
	static final int GROUP_RESUME = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_RESET_PROGRESS = 18;
	static final int GROUP_DELETE_CACHED_FILE = 19;

	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final ImageView indicator;
		final TextView cacheState;

		RowHolder(View itemView)
		{
			super(itemView);
			title = (TextView)itemView.findViewById(R.id.row_title);
			indicator = (ImageView)itemView.findViewById(R.id.row_indicator);
			cacheState = (TextView)itemView.findViewById(R.id.row_cache_state);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist, int rowLayoutRes)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track of a row, null if there is none. */
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
		final RowHolder holder = new RowHolder(view);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION && clickListener != null)
					clickListener.onItemClick(position);
			}
		});
		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				int position = holder.getAdapterPosition();
				if (position == RecyclerView.NO_POSITION)
					return;
				if (menuListener != null)
					menuListener.onCreateItemContextMenu(menu, position);
				addPlayerEntries(menu, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		String title = item != null ? item.title : null;
		holder.title.setText(title != null && title.length() > 0 ? title : context.getString(R.string.track_has_no_title));

		boolean current = isCurrent(position);
		holder.itemView.setActivated(current);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		if (current && isPlaying())
		{
			holder.indicator.setImageResource(R.drawable.ic_play_arrow_black_24dp);
			holder.indicator.setVisibility(View.VISIBLE);
		}
		else if (current && isPaused())
		{
			holder.indicator.setImageResource(R.drawable.ic_pause_black_24dp);
			holder.indicator.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.indicator.setVisibility(View.INVISIBLE);
		}

		int cacheState = item != null ? cacheStateText(item.uri) : 0;
		holder.cacheState.setVisibility(cacheState != 0 ? View.VISIBLE : View.GONE);
		if (cacheState != 0)
			holder.cacheState.setText(cacheState);
	}

	/** The word for a track's cache record, 0 for none; the row's marker shows playing and paused. */
	private static int cacheStateText(String uri)
	{
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache == null)
			return 0;
		if (cache.hasFile(uri))
			return R.string.cache_state_downloaded;
		switch (cache.getStatus(uri))
		{
			case QUEUED:
				return R.string.cache_state_queued;
			case DOWNLOADING:
				return R.string.cache_state_downloading;
			case CANCELLED:
				return R.string.cache_state_cancelled;
			case ERROR:
				return R.string.cache_state_error;
			default:
				return 0;
		}
	}

	/**
	 * Adds the cache and player entries for the row, each only where its handler acts: downloads
	 * for tracks that can be downloaded (not live), pause and stop for the current track while it
	 * plays or is paused, resume for the paused current track, play for any other row, reset of
	 * the stored progress for tracks that are not live.
	 */
	void addPlayerEntries(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		if (item == null)
			return;

		boolean live = item.streamType != null && item.streamType.isLive();
		boolean downloadable = item.isDownloadable() && !live;
		boolean current = isCurrent(position);
		boolean playing = current && isPlaying();
		boolean paused = current && isPaused();

		if (downloadable)
		{
			menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
		}
		if (paused)
			menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
		else if (!playing)
			menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
		if (playing)
			menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
		if (playing || paused)
			menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
		if (!live)
			menu.add(GROUP_RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
		if (downloadable)
			menu.add(GROUP_DELETE_CACHED_FILE, position, 0, R.string.audio_context_menu_delete_cached_file);
	}

	private boolean isCurrent(int position)
	{
		return playlist != null && playlist.getCurrentIndex() == position;
	}

	private boolean isPlaying()
	{
		return playlist != null && playlist.playerState == AudioService.PlaybackState.Playing;
	}

	private boolean isPaused()
	{
		return playlist != null && playlist.playerState == AudioService.PlaybackState.Paused;
	}
}
