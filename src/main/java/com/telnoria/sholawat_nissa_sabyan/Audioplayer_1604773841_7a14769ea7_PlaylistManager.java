/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, records
 * each step as a PlaylistStatus in private SharedPreferences, and reports outcomes through
 * LocalBroadcastManager. A load reads a file through Playlist.PlaylistLoader, checks its age, then
 * publishes the playlist to the static currentPlaylist and to AudioService. An expand appends
 * tracks from resource string arrays to the current playlist through Playlist.PlaylistExpander and
 * can save the result. Cancel requests are handled in onStartCommand on the main thread; they flag
 * the loader and expander, which the worker checks after each stage. Static helpers let other
 * components read the persisted status without binding to the service.
 */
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

public class Audioplayer_1604773841_7a14769ea7_PlaylistManager extends IntentService {
    private static final String INTENT_PREFIX = "com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager.";
    private static final String PREFS_NAME = "com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager";
    private static final String ACTION_LOAD = "com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.example.sholawat_nissa_sabyan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.sholawat_nissa_sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.sholawat_nissa_sabyan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.sholawat_nissa_sabyan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.sholawat_nissa_sabyan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.sholawat_nissa_sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.sholawat_nissa_sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.example.sholawat_nissa_sabyan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.sholawat_nissa_sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static so the loaded or expanded playlist outlives each service instance; it is replaced
     * only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader, expander and cancelled flag are volatile because onStartCommand and onDestroy
     * change them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which the service lifecycle runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1604773841_7a14769ea7_PlaylistManager() {
        super("Audioplayer_1604773841_7a14769ea7_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist; an intent without this extra would
     * instead default to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604773841_7a14769ea7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when it loaded and is fresh enough; otherwise returns null with the
     * status set, except when the loader ends cancelled or still loading, where the caller's
     * LOADING status is left as it is.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        try {
            // Taken before load so the time the load itself takes does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);

            if (this.loader.isCancelled() || this.loader.isLoading()) {
                return null;
            } else if (this.loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // With a one-day limit of 86,400,000 ms and a timestamp two hours old, age is
                // 7,200,000 and the playlist is FRESH; a timestamp later than now gives a negative
                // age, which counts as STALE unless the limit is 0 or less.
                long age = now - this.loader.timestamp;

                if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent sets
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; valueOf would throw for a string that is not
     * an enum name, and writeStatus only ever stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getIntentPrefix() {
        return INTENT_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and falls through to
     * ERROR_SAVING with an error broadcast. The loader field is replaced with one that wraps the
     * playlist, so cancel and onDestroy act on the save in progress.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);

            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences in step, so the static query methods used by other
     * components see the same state as this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which failure or cancellation
     * happened.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last value written even if no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save under way is allowed
        // to finish; any other load or save is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isExpanding())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Each branch first writes an in-progress status, so the static query methods
                // report it while the work runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Any one of the three signals (the cancel flag, a cancelled loader or a
                    // cancelled expander) turns the outcome into CANCELLED_LOADING, even when a
                    // playlist was loaded.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())) {
                        if (this.expander == null || !this.expander.isCancelled()) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            } else {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Here the status is STALE, NOT_FOUND, ERROR_LOADING or still
                                // LOADING, and it tells receivers why no playlist came back.
                                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four ids defaults to 0 when its extra is missing, so callers
                    // must supply every one for getStringArray to resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist;

                    // A null filename also passes this test, so the save flag is read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // The cancel flag is checked only once, before expansion; a cancel that
                    // arrives later is caught through the expander below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id, title, metadata
                            // and tracks before the resource arrays are passed to addTracks.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.category = playlist.category;

                            this.expander.coverArt = playlist.coverArt;
                            this.expander.description = playlist.description;
                            this.expander.tracks = playlist.tracks;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancelled expander overrides any result that addTracks and build produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs only after the expanded broadcast, so receivers get
                        // EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again, but only if the playlist and filename pass its
                // checks.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // Requests the service to stop; onDestroy then cancels any loader or expander that is
            // still active.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
