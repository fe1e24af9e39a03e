package com.telnoria.sholawat_nissa_sabyan;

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

/**
 * An {@link IntentService} subclass for handling playlist related asynchronous
 * tasks.
 */
public class Audioplayer_1604772944_7fa22798ed_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread by a cancel request and read by the worker thread, hence volatile.
	 * Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
    /**
     * Static so it outlives any one service instance and can be read through the static getter
     * while the service is stopped.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Also written to shared preferences by setStatus, so the static readers can see it without an
	 * instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Also used as the shared preferences file name, and as the base of every broadcast action.
     */
    private static final String PREFS_NAME_PREFIX = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604772944_7fa22798ed.PlaylistManager";
	
	// intent actions
    private static final String ACTION_PREFIX = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604772944_7fa22798ed.PlaylistManager.action";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	
	// intent param names
    private static final String EXTRA_PREFIX = "com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	
	// broadcast intents sent by this service
    private static final String BROADCAST_PREFIX = Audioplayer_1604772944_7fa22798ed_PlaylistManager.PREFS_NAME_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED =
    		BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		BROADCAST_PREFIX + ".PLAYLIST_SAVED";    
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";    
	
	/**
     * <p>
     * Creates and initializes the service.
     * </p>
     */
	public Audioplayer_1604772944_7fa22798ed_PlaylistManager() {
		super("Audioplayer_1604772944_7fa22798ed_PlaylistManager");
	}

	/**
     * <p>
     * Creates an intent to start this service which loads a playlist.
     * </p>
     * <p>
     * Once loaded, the playlist will be held in the service and be retrievable
     * via {@link #getCurrentPlaylist()}. It can also be cleared from the
     * service by calling {@link #setCurrentPlaylist(Playlist)} with
     * <tt>null</tt>.
     * </p>
     * 
     * @param context
     *            the context in which this service is running
	 * @param filename
     *            filename of the playlist file to load
     * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
        		Audioplayer_1604772944_7fa22798ed_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	// 0 turns off the freshness check. The 24 hour default in onHandleIntent applies only when
    	// this extra is absent.
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(loadIntent);
	}

	/**
	 * <p>
	 * Returns the service's current playlist.
	 * </p>
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	/**
	 * <p>
	 * Checks the status of the playlist in memory.
	 * </p>
	 * 
	 * @param context
	 *            the context in which to check the status
	 * @return true if the status is expanding, false if not
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the last status written to preferences, which may come from an instance that has
		// already been destroyed.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * <p>
	 * Checks the status of the playlist in memory.
	 * </p>
	 * 
	 * @param context
	 *            the context in which to check the status
	 * @return true if the status is loading or expanding, false if not
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * <p>
	 * Checks the status of the playlist in memory.
	 * </p>
	 * 
	 * @param context
	 *            the context in which to check the status
	 * @return true if the status is saving or expanding, false if not
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Expanding counts as saving because an expand request may write the result to a file.
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
     * <p>
     * Loads a playlist file of the given name.
     * </p>
     * 
	 * @param filename
     *            name of the playlist file to load
	 * @param maxAgeMillis
     *            maximum age of the file in milliseconds, or 0 for any age
     * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	// Kept in a field so that onDestroy and a cancel request can stop it.
    	this.loader = new Playlist.PlaylistLoader();
    	try {
    		// determine the current time for freshness
        	long now = System.currentTimeMillis();
    		
    		// load the file
        	this.loader.load(this, filename);
        	if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
    			// loading was stopped or failed, so there is no playlist
    			if (this.loader.isFailed()) {
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    			}
        	} else {
	    		// determine the freshness of the file
	        	long age = now - this.loader.timestamp;
	    		// Example: with maxAgeMillis 86400000 and a file 25 hours old, age is
	    		// 90000000, so the file is STALE. A timestamp in the future gives a negative
	    		// age and is also STALE.
	    		if ((maxAgeMillis > 0L) && ((age < 0L) ||
	    				(age > maxAgeMillis))) {
	    			// not fresh, so don't do anything
		        	this.setStatus(PlaylistStatus.STALE);
	    		} else {
	    			// create the playlist object
		        	playlist = this.loader.createPlaylist(this);
		        	// A cancelled load leaves the status unchanged here, and returns null.
		        	this.setStatus(PlaylistStatus.FRESH);
		        	
		        	// pass the playlist to the audio service
		        	AudioService.onPlaylistLoaded(playlist);
	    		}
        	}
    	} catch (FileNotFoundException e) {
    		// This catch must stay before the IOException one, because FileNotFoundException
    		// is a subclass of it.
    		this.setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
    		this.setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	return(playlist);
	}

	/**
	 * <p>
	 * Saves a playlist object as a playlist file to permanent storage.
	 * </p>
	 * 
	 * @param playlist
	 * 			the playlist object to save
	 * @param filename
	 * 			name (including path) of the file to write
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		// A null playlist or a null or empty name skips the write and ends in ERROR_SAVING with an
		// error broadcast.
		if ((playlist != null) && (filename != null) &&
				(!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field, so onDestroy now checks this saving loader.
	    	this.loader = new Playlist.PlaylistLoader(playlist);
	    	try {
	    		// save the file
	        	this.loader.save(this, filename);
	        	saved = true;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
		}
		
		if (saved) {
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);		
		}
	}

	/**
	 * <p>
	 * Returns the prefix of the names used by this service.
	 * </p>
     * 
	 * @return name prefix
	 */
	public static String prefix() {
		return(PREFS_NAME_PREFIX + ".");
	}

	/**
	 * <p>
	 * Clears or saves the given playlist in the service.
	 * </p>
	 * <p>
	 * Other parts of the application can use this method to update the
	 * playlist held in memory in the service.
	 * </p>
     * 
	 * @param playlist can be null to clear the playlist in memory
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
	/**
	 * <p>
	 * Sets the status and saves it in the shared preferences.
	 * </p>
     * 
	 * @param status status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The key must match the one that readStatus looks up.
		this.putStatus("STATUS", status);
	}

	/**
	 * <p>
	 * Returns the current status of the playlist.
	 * </p>
	 * 
	 * @param context
	 *		the context in which to read the shared setting
	 * @return the status of the playlist
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME_PREFIX, MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			String value = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant, for
			// example after a constant is renamed.
			status = PlaylistStatus.valueOf(value);
		}
		return(status);
	}

	/**
	 * <p>
	 * Broadcasts an intent that the playlist was saved.
	 * </p>
     * 
	 * @param filename
	 * 			the name of the saved file
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * <p>
	 * Saves a key/status value in the shared preferences for the service.
	 * </p>
     * 
     * @param key the application unique name of the key to store the value in
     * @param value the PlaylistStatus value to store
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = this.getSharedPreferences
				(Audioplayer_1604772944_7fa22798ed_PlaylistManager.PREFS_NAME_PREFIX, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * <p>
	 * Broadcast an intent with an error status for an operation.
	 * </p>
     * 
	 * @param filename
	 * 			the name of the file for the operation
	 * @param id
	 * 			the identifier of the playlist for the operation
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		this.localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled. Broadcasts go only to receivers within this
		// process.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if a loader or expander has been created and it is busy, then
		// stop it
		if (this.status != PlaylistStatus.SAVING) {
    		if (this.loader != null) {
    			// stop the loader if it is busy
    			if ((this.loader.isLoading()) || (this.loader.isSaving())) {
    				// A save in progress is not marked cancelled. An expander is cancelled
    				// whatever the status is.
    				this.loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
    			}
    		}
		}
		if (this.expander != null) {
			// stop the expander if it is busy
			if ((this.expander.isPending()) || (this.expander.isExpanding())) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * <p>
	 * Handles requests to load, expand or save a playlist.
	 * </p>
     * 
	 * @param intent
     *            the request to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in the order the intents arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
	    		
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS,
                		DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails without touching the file system or the
                // current playlist.
                if ((filename == null) || ("".equals(filename))) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);                	
                } else {
                	// load the playlist
                	Playlist playlist = this.loadPlaylist(filename,
                			maxAgeMilliSecs);

                	// if the operation was cancelled, then don't do anything with the
                	// playlist loaded into memory
                	if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) ||
                			((this.expander != null) && (this.expander.isCancelled()))) {
                		// On cancel, the current playlist stays as it was.
                		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                		this.broadcastError(filename, null);
                	} else {
                    	if (playlist != null) {
            				// if the playlist loaded, broadcast an intent that
                			// the playlist was loaded
    	        			Intent loadedIntent = new Intent();
    	        			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	        			// update the playlist held in the service
    	        			currentPlaylist = playlist;    	        				

    	        			// include the name for reference and send the intent
    	        			loadedIntent.putExtra(EXTRA_FILENAME, filename);
    	        			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	        			// Sent after currentPlaylist is replaced, so receivers calling
    	        			// getCurrentPlaylist get the new playlist.
    	        			this.localBroadcastManager.sendBroadcast(loadedIntent);
            			} else {
            				Intent notLoadedIntent = new Intent();
            				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// Holds the status set by loadPlaylist: STALE, NOT_FOUND or
            				// ERROR_LOADING.
            				notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            				this.localBroadcastManager.sendBroadcast(notLoadedIntent);
            			}
                	}
                }

                
            } else if (ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);

	    		// Expanding works on the playlist already held in memory. With none, only an error
	    		// is broadcast, with no ID.
	    		Playlist playlist = Audioplayer_1604772944_7fa22798ed_PlaylistManager.currentPlaylist;
	    		if (playlist == null) {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    				this.broadcastError(null, null);
	    		} else {
		    		// Captured before expansion so that error broadcasts carry the ID of the
		    		// source playlist.
		    		String originalId = playlist.id;
	    	    	
		    		// read the input parameters for expanding the
		    		// playlist
		    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);        	
		    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// Saving needs the flag to be true and the filename not to be empty. A null
		    		// filename with the flag set still tries to save, and ends in ERROR_SAVING.
		    		boolean saveUponExpansion = !"".equals(filename) && intent.getBooleanExtra(
		    				EXTRA_SAVE_AFTER_EXPANDING, false);
		    		
		            Playlist expandedPlaylist = null;
		            if (this.cancelled) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		this.broadcastError(null, playlist.id);
		        		return;
		            } else {
		    	        Resources resources = this.getResources();
		    	        if (resources != null) {
		    		        this.expander = new
		    		        		Playlist.PlaylistExpander(playlist.id,
	    		        				playlist.title);
		    				String[] files = resources.getStringArray(filesResId);
		    				String[] titles = resources.getStringArray(titlesResId);
		    				String[] descriptions = resources.getStringArray(descriptionsResId);
		    				String[] types = resources.getStringArray(typesResId);
		        			this.expander.artist = playlist.artist;
	    			        this.expander.category = playlist.category;
	    			        this.expander.description = playlist.description;
	    			        this.expander.coverArt = playlist.coverArt;
		    				expandedPlaylist = this.expander.addTracks(
		    						files, titles, descriptions, types).build();
		    	        }
		            }

	        		// cancelling operations
	            	if ((this.expander != null) && (this.expander.isCancelled())) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, originalId);
	            	} else if (expandedPlaylist == null) {
	                	// Report expansion error
	                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				this.broadcastError(null, originalId);
	            	} else {
	            		// Report playlist successfully expanded
	                	this.setStatus(PlaylistStatus.EXPANDED);

	                	// let the audio service know about the expanded
	                	// playlist
		        		AudioService.onPlaylistExpanded(expandedPlaylist);

	        			// if the playlist expanded, broadcast an intent that
		        		// the playlist was expanded
		        		Intent expandedIntent = new Intent();
		        		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		        		// update the playlist held in the service
		        		currentPlaylist = expandedPlaylist;

		        		// include the ID of the playlist in the intent
		        		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        		this.localBroadcastManager.sendBroadcast(expandedIntent);

		        		// Save the expanded playlist, if requested
		        		if (saveUponExpansion) {
		        			// Overwrites the EXPANDED status with SAVING and then SAVED or
		        			// ERROR_SAVING, and broadcasts after the expanded broadcast.
		        			this.savePlaylist(expandedPlaylist, filename);
		        		}
		        	}
                }
                
            } else if (ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    	// With no playlist in memory, this ends in ERROR_SAVING.
    	    	this.savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
        		// cancellation is handled in onStartCommand
        	}
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach a worker that
		// is already busy.
		if (intent != null) {
			// set a flag that indicates the service should quit if possible
			if (ACTION_CANCEL.equals(intent.getAction())) {
        		this.cancelled = true;
        		
        		// force loading or expanding to stop
        		if (this.loader != null) {
        			this.loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        		}
        		if (this.expander != null) {
        			this.expander.cancel();
        		}
        		// Stopping ends the service, so queued intents not yet handled are not run. The
        		// current onHandleIntent call keeps running until it returns.
        		this.stopSelf();	
			}
		}
		// The super call queues the intent for onHandleIntent. A cancel intent reaches it too,
		// where it does nothing.
		return(super.onStartCommand(intent, flags, startId));
	}
}
