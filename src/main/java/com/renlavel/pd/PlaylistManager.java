/*
 * Handles load, expand, save and cancel intents for one playlist, running the first three one at a
 * time on the IntentService worker thread. setStatus publishes each outcome in the status field
 * and in SharedPreferences, which lets the static is* helpers answer without a running instance,
 * and a local broadcast carries the status, filename or playlist id. A loaded or expanded playlist
 * goes into the static currentPlaylist and into AudioService. Expand and save work on that current
 * playlist, so one must be loaded or set first. Cancel runs in onStartCommand on the main thread
 * and marks the loader and expander that the worker is using.
 */
package com.renlavel.pd;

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
 * Manages one playlist.
 * Loads, expands and saves playlist contents on the IntentService worker thread
 * and reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {
  /** String prepended to all actions and broadcasts */
  private static final String ACTION_PREFIX =
      "com.renlavel.pd.Audioplayer_1588136594_f42f84af68.PlaylistManager.";

  /** String prepended to all intent extras */
  private static final String EXTRA_PREFIX =
      "com.renlavel.pd.PlaylistManager.extra.";

  /** Name of the preferences file that holds the status */
  private static final String PREFS_NAME =
      "com.renlavel.pd.Audioplayer_1588136594_f42f84af68.PlaylistManager";

  /**
   * Lets receivers match all of this service's actions and broadcasts by their shared start.
   */
  public static String getActionPrefix() { return ACTION_PREFIX; }

  /**
   * Each action is the prefix plus a suffix, for example the prefix followed by "action.LOAD".
   */
  public static final String ACTION_LOAD_PLAYLIST =
      ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND_PLAYLIST =
      ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE_PLAYLIST =
      ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";

  /**
   * Broadcast names share the prefix with the actions but use a "broadcast." suffix, so they never
   * collide with them.
   */
  public static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Read by load and save, and by expand when saving afterwards. It is echoed in most broadcasts.
   */
  public static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";
  /**
   * ID of {@link #currentPlaylist} after loading or expanding
   */
  public static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
  /**
   * Status sent with error and not-loaded broadcasts
   */
  public static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";
  /**
   * Indicates that {@link #currentPlaylist} should be saved after expanding
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * A long value; zero or a negative value turns the staleness check off, and a missing value
   * means one day.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * This and the next three hold string-array resource IDs that expand reads track fields from.
   */
  public static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /** Tracks status changes */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** Loads and saves playlist. */
  private volatile Playlist.PlaylistLoader playlistLoader;

  /** Expands playlist. */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Most recently loaded or expanded playlist.
   * After a playlist is loaded or expanded, the service
   * announces it via a broadcast.
   */
  private static Playlist currentPlaylist;

  /**
   * The playlist is static, so it outlives any one service instance and is shared with callers in
   * the same process.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    // Replaces the playlist that later expand and save intents act on.
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    // Null until a load succeeds or a caller sets one.
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing is stored. A stored value must be a PlaylistStatus name, or
   * valueOf throws IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // When the key is present the default is never used, so only a stored name reaches valueOf.
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Reads the persisted status rather than the field, so other components can ask without a
   * running service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    // Preferences outlive the process, so a status stored as LOADING or EXPANDING stays until the
    // next setStatus.
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Set only by a cancel intent in onStartCommand and read on the worker thread, hence volatile.
   * Nothing here resets it to false.
   */
  private volatile boolean cancelled;

  /**
   * The one key that setStatus writes and readStatus reads.
   */
  private static final String STATUS_KEY = "STATUS";

  private LocalBroadcastManager broadcastManager;

  public PlaylistManager() {
    super("PlaylistManager");
  }

  @Override public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, since every outcome sends a broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // Download or decode is cut short on destroy, but not while saving, so a save in progress is
    // not abandoned.
    if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.DOWNLOADING
                || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.DECODING)) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // Only cuts short an expander still working; a finished expander is left as DONE.
    if (playlistExpander != null &&
        (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.DOWNLOADING
            || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.DECODING)) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Creates an intent to load a playlist.
   *
   * @param context - context used to build the intent
   * @param filename - playlist filename
   * @return Intent to load playlist
   */
  static Intent createLoadIntent(Context context, String filename) {
    // A max age of 0 turns off the staleness check in loadPlaylist, so any stored copy counts as
    // fresh.
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
        PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time, in arrival order.
   */
  @Override protected void onHandleIntent(Intent intent) {
    // A null intent is ignored and sends no broadcast.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        // Stored before the work starts, so isLoadingOrExpanding is true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is absent, the max age defaults to 86,400,000 ms, which is one day.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        // A null or empty filename is rejected before any loader is made. The error broadcast then
        // has no filename extra.
        if (filename != null && !"".equals(filename)) {
            playlist = loadPlaylist(filename, maxAgeMillis);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Cancellation wins over the result, so a playlist that did load is still reported as
        // cancelled.
        if (cancelled
            || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
          // Replaces the FRESH or STALE status that loadPlaylist may have set.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null) {
          if (playlist != null) {
            //broadcast new playlist
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            // The filename and id let receivers tell which load finished.
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }
        }
        else {
          //broadcast not loaded
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          // No playlist id here, since nothing was loaded.
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
      }
      //intent action ACTION_EXPAND_PLAYLIST
      else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        // Expanding needs a loaded playlist. Without one, the error broadcast carries neither a
        // filename nor an id.
        setStatus(PlaylistStatus.EXPANDING);
        //load currentPlaylist
        Playlist curPlaylist = PlaylistManager.currentPlaylist;
        // Stays null unless the expander builds a playlist, which selects the error branch below.
        Playlist expandedPlaylist = null;

        //get expander args
        String curPlaylistId = null;
        if (curPlaylist != null) {
            curPlaylistId = curPlaylist.id;
            // Callers must supply all four array IDs, because 0 is not a valid resource ID for
            // getStringArray.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A null filename passes this check, but
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            //populate the playlist tracks
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, curPlaylist.id);
            }
            else if (curPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so that a cancel through onStartCommand or onDestroy
                    // reaches this expander while it works.
                    playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);

                    String[] files = null;
                    String[] titles = null;
                    String[] desc = null;
                    String[] trackTypes = null;

                    if (playlistExpander != null) {
                        // A missing resource ID makes getStringArray throw
                        // Resources.NotFoundException, which is not caught here.
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        desc = resources.getStringArray(descrResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        // The id, title and other details come from the current playlist. The
                        // tracks come only from the arrays, so the current playlist's own tracks
                        // are not kept.
                        playlistExpander.basePath = curPlaylist.basePath;
                        playlistExpander.imageUrl = curPlaylist.imageUrl;
                        playlistExpander.description = curPlaylist.description;
                        playlistExpander.category = curPlaylist.category;
                        // addTracks returns the same expander.
                        Playlist.PlaylistExpander expander = playlistExpander.addTracks(files, titles, desc, trackTypes);

                        // Built even when addTracks stopped early; the cancel check below then
                        // drops it.
                        expandedPlaylist = expander.build();
                    }
                }
            }

            // The expander's own cancel flag is checked after building, so a cancel that arrives
            // mid-expansion drops the result.
            if (!cancelled && (playlistExpander != null) && playlistExpander.isCancelled()) {
                // The id comes from the current playlist, which the expanded one shares.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, curPlaylistId);
            }
            else if (expandedPlaylist != null) {
                // Stored before AudioService and the broadcast, so isExpanding is already false
                // when receivers run.
                setStatus(PlaylistStatus.EXPANDED);
                // tell adapters that playlist changed
                AudioService.playlistExpanded(expandedPlaylist);

                //broadcast expanded playlist
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers read the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    // The expanded broadcast carries only the id, not the filename.
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Saving runs after the expanded broadcast, so the persisted status ends as SAVED
                // or ERROR_SAVING rather than EXPANDED.
                if (saveAfterExpanding) {
                    // Saves the expanded playlist, which is current again by now, under the
                    // intent's filename.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, curPlaylistId);
            }
        }
        else {
            // No current playlist, so there is no id to report.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // Stored right away, so isSavingOrExpanding is true even before savePlaylist checks its
        // inputs.
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a null or empty filename ends in ERROR_SAVING.
        Playlist curPlaylist = PlaylistManager.currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(curPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Only a successful save returns early. Every other path, including an IOException, ends in
   * ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one built for saving. The SAVING status keeps onDestroy
      // from cancelling it.
      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader == null) {
        return;
      }

      try {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // The saved broadcast carries only the filename.
        this.broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e) {
        // Falls through to the shared error path below.
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    // The filename may be null here, in which case the broadcast has none.
    broadcastError(filename, null);
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches a loader or expander
   * the worker thread is still using. The queued cancel intent is a no-op in onHandleIntent.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String action = null;
    if (intent != null) {
        action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            // The flag belongs to this instance and is checked by both load and expand.
            cancelled = true;
            if (playlistLoader != null) {
                // The loader's read loop checks this state before each 8 KB read, and the
                // expander's add loop before each track.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Ends the service, which runs onDestroy.
            this.stopSelf();
        }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null on cancel, loader failure, stale data, missing file or read error. Status records
   * which case occurred.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Stored in the field, so cancel and onDestroy can reach this load.
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistLoader == null) {
      return null;
    }

    try {
        // The time is taken before loading, so time spent downloading does not count toward the
        // age.
        long now = System.currentTimeMillis();

        // A missing file throws FileNotFoundException, which becomes NOT_FOUND below.
        this.playlistLoader.load(this, filename);

        if (!this.playlistLoader.isCancelled()
                && this.playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
            long age = now - playlistLoader.timestamp;
            // Example: maxAge 86,400,000 and a timestamp 25 hours old give an age of 90,000,000,
            // which is STALE. A future timestamp gives a negative age and is STALE too.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // Built only from a loader that reached DONE, so its playlist is set.
                playlist = new Playlist(playlistLoader, this);
                setStatus(PlaylistStatus.FRESH);
                // tell adapters to use current playlist
                AudioService.playlistLoaded(playlist);
            }
        }
        else if (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    // Null in every case but FRESH.
    return playlist;
  }

  /**
   * Sends the current status field, so setStatus must be called before this.
   */
  private void broadcastError(String filename, String playlistId) {
    // Every error broadcast carries EXTRA_STATUS; the filename and id only when known.
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  //broadcast saved playlist
  private void broadcastPlaylistSaved(String filename) {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedIntent);
  }

  /**
   * Updates the field for this instance and the preferences for readStatus callers.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first, so this instance's broadcasts report the new status even if the
    // preferences write fails.
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void saveStatus(String preferenceName, PlaylistStatus playlistStatus) {
    SharedPreferences prefs =
        this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Without preferences, only the field changes, and readStatus callers keep seeing the old
    // value.
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      // Stores the enum's name, which readStatus turns back into a status with valueOf.
      editor.putString(preferenceName, playlistStatus.name());
      // commit writes synchronously, blocking the worker thread until the status is stored.
      editor.commit();
    }
  }

}
