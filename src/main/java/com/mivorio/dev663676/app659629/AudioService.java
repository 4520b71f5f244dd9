package com.mivorio.dev663676.app659629;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: a bound and started service that plays the tracks of a Playlist with MediaPlayer
 * (assets from the playlist's folder, remote files and live streams by url) and reports its state
 * to the screens by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev663676.app659629.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	// The running instance, for the managers' statics; only touched on the main thread.
	private static AudioService instance;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Position (ms) at which the next prepared track starts; used once. */
	public int startIndex;
	private boolean autoPlay;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private boolean streaming;
	// The download-and-play path: a track of a playlist the service does not hold yet.
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcastManager;

	private final Runnable positionTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if (state == PlaybackState.Playing)
			{
				broadcastPosition();
				mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/** Called on a manager's worker thread with a freshly loaded playlist. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		deliver(playlist);
	}

	/** Called on a manager's worker thread with the expanded playlist. */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		deliver(playlist);
	}

	private static void deliver(final Playlist loaded)
	{
		if (loaded == null)
			return;
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null)
					instance.playlistArrived(loaded);
			}
		});
	}

	// A pending play for this playlist starts now; a running service holding a playlist with the
	// same id switches to the new one, keeping its current track selected.
	private void playlistArrived(Playlist loaded)
	{
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId) && loaded.size() > 0)
		{
			pendingPlaylistId = null;
			playlist = loaded;
			playTrack(pendingIndex);
		}
		else if (playlist != null && playlist != loaded && playlist.isSameAs(loaded) && loaded.size() > 0)
		{
			int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
			if (loaded.isValidIndex(index))
				loaded.setCurrentIndex(index);
			loaded.playerState = state;
			playlist = loaded;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null)
			{
				// The playlist comes back through onPlaylistLoaded, which plays the track.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlaylistId = null;
					broadcastError(e.toString());
				}
			}
			else
			{
				playTrack(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			if (state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.size() > 0)
			{
				playlist.previous();
				playTrack(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.size() > 0)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		state = PlaybackState.Stopped;
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	// Plays the playlist's track at index (-1: its current track, or the first). The paused
	// current track resumes where it was.
	private void playTrack(int index)
	{
		if (playlist == null)
			return;
		if (index < 0)
			index = Math.max(playlist.getCurrentIndex(), 0);
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		playlist.setCurrentIndex(index);
		if (state == PlaybackState.Paused && item.isSameAs(currentItem))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		releasePlayer();
		currentItem = item;
		streaming = !item.isAsset();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (streaming)
			{
				// A downloaded copy in the screens' cache plays in place of the remote file.
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
				player.setDataSource(cache != null && cache.hasFile(item.uri) ? cache.getFilePath(item.uri) : item.uri);
			}
			else
			{
				String folder = playlist.folder;
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.unable_to_play, getNowPlayingText()));
			return;
		}
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcastNowPlayingText();
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	private void stop()
	{
		pendingPlaylistId = null;
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
	}

	private void releasePlayer()
	{
		mainHandler.removeCallbacks(positionTicker);
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (startIndex > 0)
			mp.seekTo(startIndex);
		startIndex = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	// A finished track is followed as the playlist says: the same one again (ONE_TRACK), the
	// next in play order, the first after the last (ALL_TRACKS), or none (stop).
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null)
		{
			playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
			if (playlist.isValidIndex(playlist.getCurrentIndex()))
			{
				playTrack(playlist.getCurrentIndex());
				return;
			}
		}
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		String text = getNowPlayingText();
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.unable_to_play, text) + " (" + what + ", " + extra + ")");
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		broadcast(intent);
		if (newState == PlaybackState.Playing)
		{
			mainHandler.removeCallbacks(positionTicker);
			mainHandler.post(positionTicker);
		}
	}

	private void broadcastPosition()
	{
		Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
		intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
		broadcast(intent);
	}

	private void broadcastNowPlayingText()
	{
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", state == PlaybackState.Stopped && player == null ? "" : getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** The service plays this playlist from now on; only it shows the player's state. */
	public void setPlaylist(Playlist playlist)
	{
		if (this.playlist != null && this.playlist != playlist)
			this.playlist.playerState = PlaybackState.Stopped;
		if (playlist != null)
			playlist.playerState = state;
		this.playlist = playlist;
		pendingPlaylistId = null;
		if (autoPlay && playlist != null && state == PlaybackState.Stopped)
			playTrack(-1);
	}

	/** Whether a playlist handed over by setPlaylist starts playing at once. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public PlaybackState getState()
	{
		return state;
	}

	/** A track is loaded in the player (playing or paused), so its duration is known. */
	public boolean hasTrack()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** The current track comes over the network rather than from the app's assets. */
	public boolean isStreaming()
	{
		return streaming;
	}

	/** Milliseconds, or -1 when unknown. */
	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	/** Milliseconds, or -1 when unknown. */
	public int getCurrentPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis)
	{
		if (hasTrack())
		{
			player.seekTo(millis);
			broadcastPosition();
		}
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The current track's title (with its artist, when known), or "" without a track. */
	public String getNowPlayingText()
	{
		if (currentItem == null)
			return "";
		String text = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		if (currentItem.artist != null && currentItem.artist.length() > 0)
			text += " - " + currentItem.artist;
		return text;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
