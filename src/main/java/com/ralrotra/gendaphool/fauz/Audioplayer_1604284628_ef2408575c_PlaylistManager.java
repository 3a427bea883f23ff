/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. Every step sets a status that
 * is kept in a volatile field and also written to a private SharedPreferences file, so the static
 * helpers can read progress from any context. The playlist that was loaded or expanded is kept in
 * a static field: expand and save act on it, so a load must come first. Cancel requests arrive
 * through onStartCommand on the main thread. It flags the shared cancelled field and the current
 * loader and expander, and the worker checks these after its long steps.
 */
package com.ralrotra.gendaphool.fauz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604284628_ef2408575c_PlaylistManager extends IntentService {

    /**
     * Action strings choose a branch of onHandleIntent. These and the broadcast actions below all
     * begin with the string that getActionPrefix returns.
     */
    private static final String LOAD_ACTION = "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.action.LOAD";
    private static final String CANCEL_ACTION = "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.action.CANCEL";
    private static final String SAVE_ACTION = "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.action.EXPAND";

    private static final String DEFAULT_FILENAME_EXTRA = "com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILENAME";
    private static final String DEFAULT_SAVE_AFTER_FLAG_EXTRA = "com.ralrotra.gendaphool.fauz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String LOAD_MAX_AGE_MILLISECS_EXTRA = "com.ralrotra.gendaphool.fauz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RESOURCE_ID_EXTRA = "com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RESOURCE_ID_EXTRA = "com.ralrotra.gendaphool.fauz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESOURCE_ID_EXTRA = "com.ralrotra.gendaphool.fauz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESOURCE_ID_EXTRA = "com.ralrotra.gendaphool.fauz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR_ACTION = "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.broadcast.ERROR";
    private static final String STATUS_EXTRA = "com.ralrotra.gendaphool.fauz.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.ralrotra.gendaphool.fauz.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * writeStatus and readStatus must use the same file name and the same STATUS key, or readers
     * will only ever see UNKNOWN.
     */
    private static final String STATUS_DB_FILE_NAME = "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it, while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Most recently loaded/expanded playlist
    private static Playlist loadedPlaylist;

    /**
     * Replaced on each load and on each save. The main thread reads it to mark a running load or
     * save as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request in onStartCommand. It is read after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Max age 0 makes loadPlaylist accept the file whatever its age. An intent without this extra
	 * gets the one-day default instead.
	 */
	static Intent newLoadIntent(Context ctx, String fileName) {
		Intent loadIntent = new Intent(LOAD_ACTION, null, ctx,
				Audioplayer_1604284628_ef2408575c_PlaylistManager.class);

		loadIntent.putExtra(DEFAULT_FILENAME_EXTRA, fileName);
		loadIntent.putExtra(LOAD_MAX_AGE_MILLISECS_EXTRA, 0L);

		return loadIntent;
	}

	public Audioplayer_1604284628_ef2408575c_PlaylistManager() {
        super("Audioplayer_1604284628_ef2408575c_PlaylistManager");
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled; every broadcast this service sends goes through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled, unless the status is SAVING, so
        // an ongoing save is not flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(DEFAULT_FILENAME_EXTRA);

				// Defaults to one day
				final long loadMaxAgeMillisecs = intent.getLongExtra(LOAD_MAX_AGE_MILLISECS_EXTRA, 86400000L);

				// A null file name sends the error broadcast without a filename extra, because
				// sendErrorBroadcast skips null values.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);

					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(fileName, loadMaxAgeMillisecs);

				// Any cancel flag ends the load, including the expander field, which still holds
				// the expander from an earlier EXPAND request.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);

					return;
				}

				// The status that loadPlaylist set, such as STALE or NOT_FOUND, goes into
				// STATUS_EXTRA so receivers can tell why nothing loaded.
				if (loadedPlaylist == null) {
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(STATUS_EXTRA, status.name());
					bcastIntent.putExtra(DEFAULT_FILENAME_EXTRA, fileName);

					this.broadcastManager.sendBroadcast(bcastIntent);
				} else {
					if (loadedPlaylist != null) {
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(Audioplayer_1604284628_ef2408575c_PlaylistManager.PLAYLIST_LOADED_ACTION);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast is sent, so a receiver that calls
						// getLoadedPlaylist already sees the new playlist.
						setLoadedPlaylist(loadedPlaylist);

						bcastIntent.putExtra(DEFAULT_FILENAME_EXTRA, fileName);
						bcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);

						this.broadcastManager.sendBroadcast(bcastIntent);
					}
				}

			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist loadedPlaylist = Audioplayer_1604284628_ef2408575c_PlaylistManager.getLoadedPlaylist();
				Playlist expandedPlaylist = null;

				// EXPAND needs a playlist from an earlier load in this process.
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);

					return;
				}

				final String loadedPlaylistId = loadedPlaylist.id;

				// All four resource ids must be supplied: 0 is not a valid resource id, and
				// getStringArray will not resolve it.
				final int filesResId = intent.getIntExtra(FILES_RESOURCE_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RESOURCE_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID_EXTRA, 0);
				final String saveFileName = intent.getStringExtra(DEFAULT_FILENAME_EXTRA);
				// The flag is read only when the name is not "". A null name still passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFileName) ? intent.getBooleanExtra(DEFAULT_SAVE_AFTER_FLAG_EXTRA, false) : false;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {

					final Resources res = getResources();

					if (res != null) {
						// The expander starts from the loaded playlist's id and title, and its
						// four playback flags are copied over before expanding.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
								loadedPlaylist.title);

						if (expander != null) {
							final String[] filePaths = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.autoPlay = loadedPlaylist.autoPlay;
							expander.shuffle = loadedPlaylist.shuffle;
							expander.repeat = loadedPlaylist.repeat;
							expander.continuous = loadedPlaylist.continuous;

							// The four arrays are handed over together, as parallel lists of track
							// files, titles, descriptions and types.
							expandedPlaylist = expander
									.expand(filePaths, titles,
											descriptions, trackTypes)
									.getPlaylist();
						}
					}
				}

				// Catches a cancel call from onStartCommand that arrived during expand().
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, loadedPlaylistId);

					return;
				}

				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, loadedPlaylistId);

				} else {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(loadedPlaylist);

					if (expandedPlaylist != null) {
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						setLoadedPlaylist(expandedPlaylist);

						bcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

						this.broadcastManager.sendBroadcast(bcastIntent);
					}

					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFileName);
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist the static field holds. If no playlist has been loaded,
				// this yields ERROR_SAVING.
				final Playlist loadedPlaylist = Audioplayer_1604284628_ef2408575c_PlaylistManager.getLoadedPlaylist();
				final String fileName = intent.getStringExtra(DEFAULT_FILENAME_EXTRA);

				savePlaylist(loadedPlaylist, fileName);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Opens the file to read its last-modified time, and reads the contents only if that time
	 * passes the age check. The method sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns
	 * null for every outcome except FRESH.
	 */
	private Playlist loadPlaylist(final String fileName, final long loadMaxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				final long nowMillisecs = System.currentTimeMillis();

				loader.open(this, fileName);

				if (!loader.isCancelled() && !loader.hasError()) {
					// Example: now 10000, last modified 4000, so the interval is 6000. With a max
					// age of 5000 the result is STALE; with 7000 it loads. A negative interval,
					// meaning a timestamp in the future, is also STALE when the max age is
					// positive.
					final long intervalSinceLastModified = nowMillisecs - loader.lastModifiedMillis;

					// A non-positive max age accepts a playlist of any age
					if ((loadMaxAgeMillisecs <= 0L)
							|| !(intervalSinceLastModified < 0L || intervalSinceLastModified > loadMaxAgeMillisecs)) {
						loadedPlaylist = loader.load(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		// Every failure path here sets ERROR_SAVING before the broadcast, because
		// sendErrorBroadcast reads the status field.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);

			return;
		}

		if (playlist != null) {
			setStatus(PlaylistStatus.SAVING);

			// A loader built around the playlist replaces the field, so cancel and onDestroy see
			// the save.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {
					loader.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);

					sendSavedBroadcast(fileName);
					// Returning here skips the error reporting below, which is reached only when
					// save threw.
					return;

				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	private void sendSavedBroadcast(final String fileName) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(DEFAULT_FILENAME_EXTRA, fileName);

		this.broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Takes the status from the field at send time, so callers must call setStatus before this.
	 */
	private void sendErrorBroadcast(final String fileName, final String playlistId) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR_ACTION);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(STATUS_EXTRA, status.name());

		if (fileName != null) {
			bcastIntent.putExtra(DEFAULT_FILENAME_EXTRA, fileName);
		}

		if (playlistId != null) {
			bcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		this.broadcastManager.sendBroadcast(bcastIntent);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Only cancels loaders or expanders,
            // does not disturb the playback service nor remove the stored playlist
            if (CANCEL_ACTION.equals(action)) {

                // The flag is set before the loader and expander are flagged, so the worker sees
                // the cancel however it checks.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The intent still goes to super.onStartCommand below. The CANCEL branch of
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the in-memory status and the stored status in step. commit() writes synchronously,
     * which is acceptable because these calls run on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        writeStatus(STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(STATUS_DB_FILE_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

	/**
	 * Receivers can match any action or broadcast of this service against this prefix.
	 */
	public static String getActionPrefix() {
		return "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.";
	}

	/**
	 * Static, so every instance of the service and every caller in the process shares one
	 * playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status, not the field, so they work without a running service
	 * and return the last status written.
	 */
	static boolean isExpanding(ContextWrapper ctxw) {
		final PlaylistStatus currentStatus = readStatus(ctxw);

		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
		final PlaylistStatus currentStatus = readStatus(ctxw);

		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxw) {
		final PlaylistStatus currentStatus = readStatus(ctxw);

		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper ctxw) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = ctxw.getSharedPreferences(STATUS_DB_FILE_NAME,
				Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS)) {
			// When the key is missing, the result stays UNKNOWN.
			currentStatus = PlaylistStatus.valueOf(preferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return currentStatus;
	}
}
