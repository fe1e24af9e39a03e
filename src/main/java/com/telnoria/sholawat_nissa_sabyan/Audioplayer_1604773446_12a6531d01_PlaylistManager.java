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
 * Service for managing player playlists.
 * <p/>
 * Playlists can be loaded, expanded and saved.
 * The use of IntentService means that actions are queued.
 */
public class Audioplayer_1604773446_12a6531d01_PlaylistManager extends IntentService {

    /**
     * Use this action to create a load intent. Generally one would
     * use the method createLoadIntent(Context, String) to do this, which has
     * the same effect.
     */
    static final String ACTION_LOAD = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager.action.LOAD";

    /**
     * Use this action to expand the loaded playlist.
     */
    static final String ACTION_EXPAND = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager.action.EXPAND";

    /**
     * Use this action to save the current playlist using the filename specified in the intent.
     */
    static final String ACTION_SAVE = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager.action.SAVE";

    /**
     * An action to cancel whatever file operation is being performed (load/save/expand) by this intent service.
     */
    static final String ACTION_CANCEL = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast action indicating that the specified playlist is loaded and can be used.
     * Activities could listen for this action to know that a playlist has been loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Local broadcast error action.
     */
    static final String BROADCAST_ERROR = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager.broadcast.ERROR";

    /**
     * Local broadcast action indicating that a playlist was not loaded.
     * Activities can listen for this and act accordingly.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Local broadcast action indicating that a playlist has been successfully expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Local broadcast action indicating that a playlist was saved successfully.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extras we use in the intent:
    private static final String EXTRA_FILENAME = "com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.FILENAME";
    /**
     * Holds PlaylistStatus.name(); receivers turn it back into a status with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.STATUS"; // the status name
    /**
     * Must be stored as a long (for example 0L), because it is read with getLongExtra.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long
    private static final String EXTRA_PLAYLIST_ID = "com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.PLAYLIST_ID";

    // Default maximum age of a playlist file when the load intent gives none (one day).
    private static final long MAX_PL_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * A static reference to the current playlist. It can be accessed
     * without having to interact with a service or the filesystem.
     */
    private static Playlist currentPlaylist;

    /**
     * The playlist store being used, may be null. Declared as volatile because
     * it may be accessed in different threads: we create and use it in this
     * thread, and on cancellation we may access it from a different thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;

    /**
     * The playlist expander, or null. Declared as volatile (see explanation above).
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Flag indicating whether the current operation has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * This SharedPreferences file is shared by saveStatus and readStatus. It has a single key, so
     * only the latest status is kept.
     */
    private static final String STATUS_PREFS = "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * The status of the manager. Declared as volatile, because it may be accessed in different threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is given to the worker thread on which onHandleIntent runs.
     */
    public Audioplayer_1604773446_12a6531d01_PlaylistManager() {
        super("Audioplayer_1604773446_12a6531d01_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context  - this context is needed for all intents.
     * @param filename the name of the file to load.
     * @return an intent which can be started from an activity.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604773446_12a6531d01_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The explicit 0L means loads started from here never check the file date. The one-day
        // default applies only when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Used internally to actually load a playlist.
     *
     * @param filename    - the filename of the playlist.
     * @param maxAge      - the maximum age in milliseconds that the playlist is allowed to be.
     *                    Older files will be regarded as out of date.
     *                    if the maxAge parameter is zero, then the file date is not checked.
     * @return the loaded playlist, or null if there was an error.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null unless the load ends FRESH.
        Playlist playlist = null;

        // Construct a store for this file. It is kept in a member
        // variable so that a cancellation from another thread can reach it.
        playlistStorage = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis(); // in case load is slow
            playlistStorage.load(this, filename);
            // After a cancelled load no status is set here and null is returned; the caller
            // decides what to broadcast. A failed load ends in ERROR_LOADING.
            if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                long age = now - playlistStorage.timestamp;
                // Example: maxAge 86,400,000 (one day) and a file stamped 25 hours before now
                // gives age 90,000,000, so the status is STALE. A timestamp later than now
                // gives a negative age and is stale too. A maxAge of zero or less skips the
                // check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Set up the playlist for use by the service:
                    playlist = playlistStorage.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told before currentPlaylist changes. That happens
                    // only in broadcastPlaylistLoaded, and not at all if the caller then sees
                    // a cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistStorage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e1) {
            // This catch must stay before the IOException one, because FileNotFoundException
            // is a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * @param context a context
     * @return the current load status, or PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when no status has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, so renaming a constant breaks reading a status saved under the old name.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A method which you can use to get the action prefix for this class.
     */
    public static String getActionPrefix() {
        // Equals the start of every ACTION_ and BROADCAST_ constant. The EXTRA_ keys use a shorter
        // prefix and do not match it.
        return "com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager.";
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static and shared: later ACTION_EXPAND and ACTION_SAVE intents read whatever was set
        // here.
        Audioplayer_1604773446_12a6531d01_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the passed-in playlist using the passed in filename.
     *
     * @param playlist - the playlist to save.
     * @param filename - the filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the store running so the save can
            // finish.
            setStatus(PlaylistStatus.SAVING);
            // Construct a storage for this file.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            try {
                // Only an IOException is caught; saved becomes true only if save returns
                // normally.
                playlistStorage.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcast that a playlist has been saved, together with the filename.
     * @param filename the filename of the playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an error, together with the current status and some optional strings.
     * @param filename the filename that generated the error if any.
     * @param playlistID the id of the playlist that generated the error, if any.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is built, so callers must set it before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Called by the intent handler only to set the current status.
     * @param newStatus the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The field is read only by this instance; other components see the status only through
        // the preferences written here.
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Save the current load status in shared prefs (preferences) so that any
     * activity that needs to know can do so.
     *
     * @param statKeyName the preference key to save under.
     * @param newStatus The new status to save.
     */
    private void saveStatus(String statKeyName, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(statKeyName, newStatus.name());
                // commit() writes synchronously, so a readStatus right after sees the new value.
                // Blocking is acceptable because setStatus is only reached from onHandleIntent,
                // which runs off the main thread.
                edit.commit();
            }
        }
    }

    /**
     * @return the current playlist, which may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if the current status is Expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the saved preference, not a service instance, so they report the last
        // saved status even when the service is not running.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if the current status indicates that we are loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus checkstatus = readStatus(context);
        return (checkstatus == PlaylistStatus.LOADING || checkstatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if the current status indicates that we are saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus checkStatus = readStatus(context);
        return (checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * onCreate initialises the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any store or expander operation underway; a save is left to finish.
     */
    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while the worker may still be inside a load or save;
        // only a store used for saving is left alone.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving() )){
            playlistStorage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isExpanding())){
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle the action as specified in the intent.
     *
     * @param intent the passed-in intent as invoked by an activity.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PL_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    // Clearing filename skips the load after the error broadcast.
                    filename = null;
                }
                if (filename != null) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns. A playlist loaded just
                    // before a cancel is reported as CANCELLED_LOADING and never becomes
                    // currentPlaylist.
                    if (cancelled || playlistStorage != null && playlistStorage.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied into a local so the source stays the same even if currentPlaylist is
                // replaced during the expansion.
                Playlist srcPL = currentPlaylist;
                if (srcPL != null) {
                    String plID = srcPL.id;
                    // A missing resource id extra gives 0, which is not a valid id; getStringArray
                    // then throws Resources.NotFoundException.
                    int filesArrayRes = intent.getIntExtra(
                            "com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayRes = intent.getIntExtra(
                            "com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionArrayRes = intent.getIntExtra(
                            "com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayRes = intent.getIntExtra(
                            "com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check; savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveToFileAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                            );

                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPL.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a cancel from onStartCommand or onDestroy can
                            // reach it.
                            playlistExpander = new Playlist.PlaylistExpander(srcPL.id, srcPL.title);
                            files = res.getStringArray(filesArrayRes);
                            titles = res.getStringArray(titlesArrayRes);
                            descriptions = res.getStringArray(descriptionArrayRes);
                            trackTypes = res.getStringArray(trackTypesArrayRes);
                            playlistExpander.description = srcPL.description;
                            playlistExpander.artist = srcPL.artist;
                            playlistExpander.category = srcPL.category;
                            playlistExpander.coverArt = srcPL.coverArt;

                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A cancelled expander takes precedence over a playlist that was already
                    // built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service receives the expanded playlist, before
                        // broadcastPlaylistExpanded replaces currentPlaylist with it.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveToFileAfterExpanding) {
                            // Runs after the expanded broadcast, so the status moves on from
                            // EXPANDED to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before any checks; with no current playlist, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Broadcast that a playlist has been expanded, together with its id.
     * @param playlist the expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending because LocalBroadcastManager.sendBroadcast delivers later on the
            // main thread, and receivers then read the new playlist through getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    /**
     * If a playlist has been loaded successfully, broadcast
     * that fact. Activities can then use the playlist, knowing that it has
     * successfully been loaded and set up.
     * @param filename the playlist filename.
     * @param playlist the loaded playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, for the same reason as in broadcastPlaylistExpanded.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * If a playlist could not be loaded, broadcast that fact,
     * together with the filename of the playlist and the current status of this manager.
     *
     * @param filename the file which could not be loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get whatever status loadPlaylist left behind, for example NOT_FOUND or STALE.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handle an explicitly called cancellation of any current activity.
     *
     * @param intent  - whatever is passed in by the calling activity.
     * @param flags   passed on to the superclass.
     * @param startId passed on to the superclass.
     * @return the result of a call to super.onStartCommand().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while an earlier intent may still be in
                // onHandleIntent on the worker. Cancelling here, instead of in the queue, lets it
                // take effect at once; this is why the shared fields are volatile.
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
