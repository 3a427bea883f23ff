/*
 * Loads, expands and saves a playlist on this IntentService's worker thread. It records progress
 * as a status that is held in a field and also written to private SharedPreferences, so other
 * components can query it through the static readers. onHandleIntent dispatches on the LOAD,
 * EXPAND or SAVE action, does the work through Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander, and reports the outcome with local broadcasts. EXPAND and SAVE read
 * the static current playlist, so a load or setCurrentPlaylist must come first. CANCEL is handled
 * on the main thread in onStartCommand, which flags and cancels the work that the worker thread
 * then checks.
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

public class Audioplayer_1585707914_dfc637bed8_PlaylistManager extends IntentService {
	/**
	 * Preference key under which setStatus stores the status's enum name and readStatus reads it
	 * back.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance; finishLoading, finishExpanding and
	 * setCurrentPlaylist write it, and the EXPAND and SAVE actions read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	public Audioplayer_1585707914_dfc637bed8_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super(Audioplayer_1585707914_dfc637bed8_PlaylistManager.class.getSimpleName());

	}

	/**
	 * Builds an intent that makes this service load the given playlist file,
	 * regardless of the file's age.
	 */
	static Intent loadIntent(Context context, String filename) {
		final Intent load = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1585707914_dfc637bed8_PlaylistManager.class);
		load.putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check in loadPlaylist; without this extra,
		// onHandleIntent defaults to 86400000 ms.
		load.putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return load;
	}

	/**
	 * Returns the loaded playlist, or null with status STALE, ERROR_LOADING or NOT_FOUND; if the
	 * loader was cancelled without error, it returns null and leaves the status unchanged, and the
	 * caller detects the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxKeepAgeMilliSec) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The current time is taken before open, so the file's age is measured from the
				// start of the load.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					final long fileAge = now - playlistLoader.lastModifiedMillis;
					// Example: with a max age of 86400000 and a file modified 2 hours ago, fileAge
					// is 7200000, so the file is loaded; a negative age (a modification time in
					// the future) counts as stale unless the max age is 0 or less.
					if ((maxKeepAgeMilliSec <= 0) || ((fileAge >= 0) && (fileAge <= maxKeepAgeMilliSec))) {
						playlist = playlistLoader.load(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before finishLoading sets currentPlaylist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// stale file
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// valueOf throws for a string that names no constant; storeStatus only writes enum names.
		final SharedPreferences settings = context.getSharedPreferences("com.ralrotra.gendaphool.fauz.Audioplayer_1585707914_dfc637bed8.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains(KEY_STATUS)){
				status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Actions and broadcasts are this prefix plus "action.X" or "broadcast.X"; extras use a
	 * separate "...PlaylistManager.extra." prefix.
	 */
	public static String getActionPrefix() {
		return "com.ralrotra.gendaphool.fauz.Audioplayer_1585707914_dfc637bed8" + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1585707914_dfc637bed8_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null or empty filename, or IOException all fall through to ERROR_SAVING
		// and an error broadcast; only a successful save returns early with SAVED.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcast helpers run on the worker thread and expect it to be
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, so CANCEL takes effect while
		// another intent is still being handled; the CANCEL intent is still queued by super, and
		// onHandleIntent ignores it.
		final String action = (intent != null) ? intent.getAction() : null;
		if((action != null) && (action.equals(getActionPrefix() + "action.CANCEL"))) {
			// Nothing in this class resets the flag; LOAD checks it after loading, and EXPAND
			// checks it before expanding.
			cancelled = true;
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader busy loading or saving is marked cancelled, except when the status is SAVING.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers queued intents here one at a time on its worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILENAME");
				// If the extra is absent, files older than one day (86400000 ms) count as stale;
				// loadIntent passes 0 to skip the age check.
				final long maxKeepAgeMilliSec = intent.getLongExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxKeepAgeMilliSec);
					// Cancellation is detected after loadPlaylist returns, through the flag, the
					// loader's state set by onStartCommand or onDestroy, or a cancelled expander.
					if((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						finishLoading(playlist, filename);
					} else {
						// A null playlist here means loadPlaylist set STALE, NOT_FOUND or
						// ERROR_LOADING, and that status goes into the broadcast.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILENAME");
					// Saving is skipped for an empty filename; a null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					final Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						playlist = expand(playlistToExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion;
						// finishExpanding then replaces currentPlaylist with the expanded one and
						// broadcasts it.
						AudioService.onPlaylistExpanded(playlistToExpand);
						finishExpanding(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current, whether it was loaded, expanded or set
				// directly.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The field supplies the status extra in broadcasts, and the preference serves the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}
	
	private void storeStatus(String key, PlaylistStatus value) {
		final SharedPreferences settings = this.getSharedPreferences("com.ralrotra.gendaphool.fauz.Audioplayer_1585707914_dfc637bed8.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if(null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Builds a new expander that copies the source playlist's id, title and metadata, then feeds
	 * it four parallel string arrays from resources; it returns null if resources are unavailable.
	 */
	private Playlist expand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist result = null;
		final Resources res = getResources();
		if(res != null) {
			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			if(playlistExpander != null) {
				final String[] files = res.getStringArray(filesResId);
				final String[] titles = res.getStringArray(titlesResId);
				final String[] descriptions = res.getStringArray(descriptionsResId);
				final String[] trackTypes = res.getStringArray(trackTypesResId);
				playlistExpander.description = playlist.description;
				playlistExpander.artwork = playlist.artwork;
				playlistExpander.author = playlist.author;
				playlistExpander.category = playlist.category;
				result = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
			}
		}
		return result;
	}

	private void finishLoading(Playlist playlist, String filename) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
			// the new playlist.
			currentPlaylist = playlist;
			intent.putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void finishExpanding(Playlist playlist) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The status extra is the current field value, so every caller calls setStatus before this;
	 * filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND, so receivers can
		// tell a stale file from a missing one.
		intent.putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
}
