/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist, EXPAND builds
 * a larger playlist from string-array resources, and SAVE writes one to a file, and each outcome
 * is reported through local broadcasts. Every status change goes both to a volatile field and to a
 * private SharedPreferences file under the key "STATUS", so the static helpers can check progress
 * from any context without a service instance. The working playlist sits in a static field that
 * LOAD and EXPAND replace on success, and EXPAND and SAVE operate on it. CANCEL is handled in
 * onStartCommand on the main thread, setting flags that the worker checks between steps.
 */
package com.mivorio.dev663676.app659629;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio184810_PlaylistManager extends IntentService {
	/**
	 * broadcastError copies this field into its STATUS extra, so callers run setStatus before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance within the process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader or expander so that CANCEL and onDestroy can reach whichever
     * one is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate; every broadcast path depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio184810_PlaylistManager() {
        super("Audio184810_PlaylistManager");
    }

    // General
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	// Persisting lets getStatus report this state without a service instance.
    	putStatus("STATUS", newStatus);
    }
    
    // Loading
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.action.LOAD", null, context, Audio184810_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts a saved file of any age and overrides the one-day default read in
        // onHandleIntent.
        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
	/**
	 * Returns null for every outcome except FRESH, and leaves the reason in status. Example: with
	 * a one-day limit (86,400,000 ms), a file saved 2 hours ago has an age of 7,200,000 ms and is
	 * accepted, while one saved 25 hours ago becomes STALE. A timestamp later than now gives a
	 * negative age, which is STALE unless the limit is non-positive.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent reading is not counted
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = now - playlistLoader.timestamp;
					// A non-positive maximum age accepts a saved playlist of any age
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = playlistLoader.createPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
	public static String getActionPrefix() {
		return "com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.";
	}
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value written by putStatus and returns UNKNOWN when nothing has been stored
        // yet.
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
    }
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager", Context.MODE_PRIVATE);
        if (sp!= null) {
        	SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Expanding
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Expanding or Loading
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Like the other checks, this reads the persisted status rather than any instance field.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Saving or Expanding
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Saving
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING, the
		// same outcome as an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// The early return keeps the error status and the error broadcast below from
				// running after a successful save.
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
	// Broadcasts
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * The STATUS extra tells receivers which failure occurred, and null arguments are left out of
	 * the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);	
	}
	
	// Service
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time on its worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	// An empty or absent filename is reported as ERROR_LOADING without any file
            	// access.
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// This check runs after loading, so a playlist that loaded fully is still
            		// discarded if a cancel arrived meanwhile. An expander left over from an
            		// earlier EXPAND also counts.
            		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else {
		            	if (playlist != null) {
			        		if (playlist != null) {
			        			Intent broadcast = new Intent();
			        			broadcast.setAction("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_LOADED");
			        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        			// The current playlist is replaced only on a successful load.
			        			currentPlaylist = playlist;
			        	        broadcast.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", filename);
			        	        broadcast.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			        			broadcastManager.sendBroadcast(broadcast);			        
			                }
		            	} else {
		            		Intent broadcast = new Intent();
		        			broadcast.setAction("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The STATUS extra lets receivers tell NOT_FOUND, STALE and
	                        // ERROR_LOADING apart.
	                        broadcast.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.STATUS", status.name());
		                    broadcast.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", filename);
	            			broadcastManager.sendBroadcast(broadcast);			        
	    	        	}
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if ("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	String playlistId = null;
            	// EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist.
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
            		playlistId = currentPlaylist.id;
            		String filename = null;
                	// An absent extra defaults to 0, which is not a valid resource id, so callers
                	// must supply all four array ids.
                	int fileResourceId = intent.getIntExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titleResourceId = intent.getIntExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionResourceId = intent.getIntExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int typeResourceId = intent.getIntExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	boolean saveAfterExpanding = false;
                	if (currentPlaylist != null) {
	                	filename = intent.getStringExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME");
	                	// A null filename passes this test, but savePlaylist then reports
	                	// ERROR_SAVING.
	                	saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	}
            		// Cancellation is checked once before building, and the return skips the
            		// remaining steps.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, currentPlaylist.id);
            			return;
            		} else if (currentPlaylist != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
	                		// The expander keeps the current id and name and copies the
	                		// description, author and image URL. It then adds tracks from four
	                		// arrays, which are read at matching positions.
	                		playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	                		if (playlistExpander != null) {
			            		String[] files = resources.getStringArray(fileResourceId);
			            		String[] titles = resources.getStringArray(titleResourceId);
			            		String[] descriptions = resources.getStringArray(descriptionResourceId);
			            		String[] types = resources.getStringArray(typeResourceId);
			            		playlistExpander.description = currentPlaylist.description;
			            		playlistExpander.author = currentPlaylist.author;
			            		playlistExpander.imageUrl = currentPlaylist.imageUrl;
				        		playlist = playlistExpander.
				        			addTracks(files, titles, descriptions, types).
				        			build();
	                		}
	            		}
            		}
            		// A cancellation during the build takes precedence over any playlist it
            		// produced.
            		if (playlistExpander != null && playlistExpander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is notified before the current playlist is replaced and the
	                	// expanded broadcast goes out.
	                	AudioService.onPlaylistExpanded(playlist);
	            		if (playlist != null) {
                			Intent broadcast = new Intent();
                			broadcast.setAction("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = playlist;
    	                    broadcast.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                			broadcastManager.sendBroadcast(broadcast);			        
		                }
	            		// Saving comes after the expanded broadcast, so the status then moves on
	            		// to SAVING and ends as SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding) {
	            			savePlaylist(playlist, filename);
	            		}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
	            }
            } else if ("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.action.SAVE".equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
            	// SAVE writes whatever the static current playlist holds at this moment.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.action.CANCEL".equals(action)) {
            	
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Asks the service to stop.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
    public void onDestroy() {
        // An active loader is left alone while status is SAVING, so a save in progress is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
        super.onDestroy();
    }
}
