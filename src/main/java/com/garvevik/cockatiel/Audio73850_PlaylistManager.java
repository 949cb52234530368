/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by the ACTION_* intents and answered with local broadcasts. A load reads a
 * Playlist.PlaylistFile from storage, rejects it when it is older than the allowed age, and on
 * success makes it the static current playlist. An expand builds a new Playlist from the current
 * one plus string-array resources and can then save it, while a save writes the current playlist
 * through a PlaylistFile. Status goes both to a volatile field and to private SharedPreferences,
 * so static helpers such as isLoading can query progress from any context. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the loader and expander that the worker
 * is using.
 */
package com.garvevik.cockatiel;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73850_PlaylistManager extends IntentService {

    // Intent actions used for communicating with this IntentService:
    public static final String ACTION_LOAD = "com.garvevik.cockatiel.Audio73850.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.garvevik.cockatiel.Audio73850.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.garvevik.cockatiel.Audio73850.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.garvevik.cockatiel.Audio73850.PlaylistManager.action.CANCEL";

    // Intent extra keys:
    public static final String EXTRA_FILENAME = "com.garvevik.cockatiel.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.garvevik.cockatiel.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.garvevik.cockatiel.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garvevik.cockatiel.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvevik.cockatiel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvevik.cockatiel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvevik.cockatiel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvevik.cockatiel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.garvevik.cockatiel.PlaylistManager.extra.STATUS";

    // Intent actions used for broadcasts back from this IntentService:
    public static final String BROADCAST_PLAYLIST_LOADED = "com.garvevik.cockatiel.Audio73850.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvevik.cockatiel.Audio73850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvevik.cockatiel.Audio73850.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.garvevik.cockatiel.Audio73850.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.garvevik.cockatiel.Audio73850.PlaylistManager.broadcast.ERROR";

    // Status flags:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Preferences file name holding the persisted status, and also the base that getPrefix builds
     * on.
     */
    private static final String PREFS_NAME = "com.garvevik.cockatiel.Audio73850.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // For sending local broadcasts:
    private LocalBroadcastManager broadcastManager;

    // Loads and expand playlists in the background:
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.Expander expander;

    // Current playlist:
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel request in onStartCommand; the load and expand branches check it to
     * report a cancelled result.
     */
    private volatile boolean cancelled;

    public Audio73850_PlaylistManager() {
        super("Audio73850_PlaylistManager");
    } // Audio73850_PlaylistManager

    // Returns an intent that will load a Playlist from the file in local storage with the given filename, with no age limit.
    static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, context, Audio73850_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns off the staleness check in loadPlaylist, because that check
        // runs only when the limit is positive.
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Returns null on any failure, leaving the reason in status (NOT_FOUND, STALE or
     * ERROR_LOADING); a cancelled load also returns null but sets no status, leaving
     * onHandleIntent to set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        try {
            this.loader = new Playlist.PlaylistFile();

            if(loader == null) {
                return null;
            } // if

            // Taken before load so the file's age is measured from when this request began rather
            // than after a slow read.
            long startTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.status == Playlist.PlaylistFile.Status.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // if
            if((loader.isCancelled()) || (loader.status == Playlist.PlaylistFile.Status.FAILED)) {
                return null;
            } // if
            // For example, a start at 5000 ms with a file saved at 1000 ms gives an age of 4000;
            // with a limit of 3000 the playlist is STALE. A negative age, meaning a save time
            // after the start, also counts as stale.
            long ageMillis = startTimeMillis - loader.savedTimeMillis;
            if((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            } // if

            // AudioService is told of the new playlist here, before onHandleIntent checks for
            // cancellation and sends its broadcast.
            ret = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(ret);

        } catch(FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        } // try-catch

        return ret;
    } //loadPlaylist

    /**
     * Reads the status persisted by writeStatus, giving UNKNOWN when nothing is stored yet; a
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if((sharedPreferences != null) && (sharedPreferences.contains(PREFS_STATUS))) {
            ret = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        } // if

        return ret;
    } // readStatus

    // Returns the prefix shared by this service's action and broadcast names, ending with a dot.
    public static String getPrefix() {
        // Gives "com.garvevik.cockatiel.Audio73850.PlaylistManager." which matches the action and
        // broadcast names but not the extra keys.
        return PREFS_NAME + ".";
    } // getPrefix

    /**
     * Lets other components replace the playlist that ACTION_SAVE writes out and that
     * ACTION_EXPAND uses as its template.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio73850_PlaylistManager.currentPlaylist = playlist;
    } // setCurrentPlaylist

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast instead of being written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } // if

        // Marking SAVING before the PlaylistFile is put into the shared loader field makes
        // onDestroy leave this save running rather than flagging it cancelled.
        setStatus(PlaylistStatus.SAVING);

        // Create a Playlist.PlaylistFile from a Playlist and save it out to file:
        loader = new Playlist.PlaylistFile(playlist);
        if(loader == null) {
            return;
        } // if

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } // try-catch
    } // savePlaylist

    /**
     * Each status change is both kept in memory and committed to preferences, so the static is*
     * helpers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS, status);
    } // setStatus

    private void broadcastPlaylistSaved(String filename) {
        // Notify listeners that the playlist was saved:
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    } // broadcastPlaylistSaved

    /**
     * Uses commit, which writes synchronously on the calling worker thread, so the new status is
     * stored before any broadcast that follows.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            } // if
        } // if
    } // writeStatus

    /**
     * Sends whichever of filename and playlist ID are non-null, together with the current status
     * name, so receivers can tell which failure happened.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        } // if
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        } // if
        broadcastManager.sendBroadcast(intent);
    } // broadcastError

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // getCurrentPlaylist

    /**
     * Each of these helpers reads the persisted status, so they answer from any context without
     * needing this service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    } // isExpanding

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    } // isLoading

    /**
     * True for any of the three in-progress states; a finished, failed or cancelled status counts
     * as idle.
     */
    static boolean isWorking(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) || (status == PlaylistStatus.SAVING);
    } // isWorking

    /**
     * EXPANDING counts as saving too, since an expand may end by saving its result.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    } // isSaving

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process; every broadcast in this service goes
        // through this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled when the service stops, unless a
        // save is in progress, so that writes are not interrupted.
        if((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.status == Playlist.PlaylistFile.Status.PENDING) || (loader.status == Playlist.PlaylistFile.Status.RUNNING))) {
            loader.status = Playlist.PlaylistFile.Status.CANCELLED;
        } // if

        if((expander != null) && ((expander.status == Playlist.Expander.Status.PENDING) || (expander.status == Playlist.Expander.Status.RUNNING))) {
            expander.cancel();
        } // if
        super.onDestroy();
    } // onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status goes to LOADING first so the static helpers report work even while the
            // filename is being checked.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without an age extra the limit defaults to one day; createLoadIntent sends zero
                // to disable it.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } // if

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading returns, so a cancel that arrived mid-load is reported as
                // CANCELLED_LOADING even if a playlist was produced.
                if((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } // if

                if(playlist != null) {
                    // Notify the UI:
                    if(playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the current one only on success, and before
                        // listeners receive the broadcast.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } // if

                    return;
                } // if

                // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS carries
                // the reason, such as NOT_FOUND or STALE.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve the name of the current playlist:

                Playlist template = currentPlaylist;
                // Expanding needs a current playlist as its template, so at least one earlier load
                // or setCurrentPlaylist call must have set it.
                if(template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } // if

                // Retrieve the information from the intent:

                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still allows the flag, but
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Expand the playlist:

                Playlist ret = null;

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                } else if(template != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The new playlist keeps the template's ID and title and, below, its
                        // description, genre, artist and language, with tracks taken from the four
                        // parallel resource arrays.
                        this.expander = new Playlist.Expander(template.id, template.title);
                        if(this.expander != null) {

                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            this.expander.description = template.description;
                            this.expander.genre = template.genre;
                            this.expander.artist = template.artist;
                            this.expander.language = template.language;
                            ret = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } // if
                    } // if
                } // if

                // A cancel from onStartCommand during addTracks or build is detected here, and the
                // result is dropped even if one was built.
                if((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } // if

                if(ret != null) {
                    // Status is set to EXPANDED before a save after expanding moves it to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist that becomes currentPlaylist below.
                    AudioService.onPlaylistExpanded(ret);
                    // Notify the UI of the new currentPlaylist and that we're done expanding it:
                    if(ret != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = ret;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, ret.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } // if

                    // The save runs on this same worker thread after the expanded broadcast, so
                    // listeners hear of the new playlist before it is written.
                    if(saveAfterExpanding) {
                        savePlaylist(ret, filename);
                    } // if
                } else {
                    // A null result also covers a null Resources object or a cancel flag that was
                    // already set, although the cancelled case has already sent its own error
                    // above.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, template.id);
                } // if
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist is when this intent is handled, which
                // may be a playlist that an earlier expand just produced.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            } // if
        } // if
    } // onHandleIntent



    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * reaches running work at once instead of waiting behind queued intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request sets the cancelled flag and stops any running work:
        if((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            // Tell the loader to stop if it's loading...
            if(loader != null) {
                // Marks the loader's status directly instead of calling a method, the same way
                // onDestroy does.
                loader.status = Playlist.PlaylistFile.Status.CANCELLED;
            } // if

            // Tell the expander to stop if it's expanding...
            if(expander != null) {
                expander.cancel();
            } // if
            // Stops the service after flagging the work; the cancel intent is still passed to
            // super below, so it is queued and reaches onHandleIntent, where it does nothing.
            stopSelf();
        } // if
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand
} // Audio73850_PlaylistManager
