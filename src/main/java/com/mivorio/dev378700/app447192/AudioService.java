package com.mivorio.dev378700.app447192;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer. The audio screens bind it through ServiceBinder,
 * hand it their playlist and send it the play, pause, stop, previous and next actions. It reports
 * its state, seeks, title and errors by local broadcast, and shows a notification that opens the
 * screen owning the playlist.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * The receivers parse the STATE extra with valueOf, so these names are part of the broadcast.
	 */
	public enum State
	{
		Stopped, Preparing, Playing, Paused
	}

	static public final String ACTION_START = "com.mivorio.dev378700.app447192.audio.action.START";
	static public final String ACTION_PLAY = "com.mivorio.dev378700.app447192.audio.action.PLAY";
	static public final String ACTION_PAUSE = "com.mivorio.dev378700.app447192.audio.action.PAUSE";
	static public final String ACTION_STOP = "com.mivorio.dev378700.app447192.audio.action.STOP";
	static public final String ACTION_PREVIOUS = "com.mivorio.dev378700.app447192.audio.action.PREVIOUS";
	static public final String ACTION_NEXT = "com.mivorio.dev378700.app447192.audio.action.NEXT";

	static public final String EXTRA_TRACK_INDEX = "com.mivorio.dev378700.app447192.extra.TRACK_INDEX";
	static public final String EXTRA_PLAYER_TYPE = "com.mivorio.dev378700.app447192.extra.PLAYER_TYPE";
	static public final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app447192.extra.PLAYLIST_ID";
	static public final String EXTRA_TITLE = "com.mivorio.dev378700.app447192.extra.TITLE";
	static public final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev378700.app447192.extra.PLAYLIST_LOAD_INTENT";
	static public final String EXTRA_STATE = "com.mivorio.dev378700.app447192.extra.STATE";
	static public final String EXTRA_SEEK_POSITION = "com.mivorio.dev378700.app447192.extra.SEEK_POSITION";
	static public final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev378700.app447192.extra.NOW_PLAYING_TEXT";
	static public final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev378700.app447192.extra.ERROR_MESSAGE";

	static public final String STATE_CHANGED = "com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED";
	static public final String POSITION_CHANGED = "com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED";
	static public final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static public final String TRACK_CHANGED = "com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED";
	static public final String ERROR = "com.mivorio.dev378700.app447192.broadcast.ERROR";

	private static final String AUDIO_CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	// The running service, for the playlist managers' static calls.
	private static volatile AudioService instance;

	/**
	 * The track a deferred play starts at: a PLAY for a playlist the service lacks waits, with
	 * autoPlay set, until a manager hands over the playlist with pendingPlaylistId. A screen that
	 * hands over its own playlist clears both.
	 */
	public int startPosition;
	private boolean autoPlay;
	private String pendingPlaylistId;

	private LocalBroadcastManager broadcastManager;
	private Handler handler;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private String nowPlayingText = "";
	private int playerType;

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

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	/**
	 * Called by the playlist managers from their worker threads when a saved playlist is loaded.
	 * A play waiting for a playlist with the same id starts with it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = instance;
		if (service != null && loaded != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.playDeferred(loaded);
				}
			});
		}
	}

	/**
	 * Called by the playlist managers from their worker threads after an expansion, with the
	 * playlist that was expanded; it carries the same id as the expanded one.
	 */
	public static void onPlaylistExpanded(Playlist expanded)
	{
		onPlaylistLoaded(expanded);
	}

	private void playDeferred(Playlist loaded)
	{
		if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId))
		{
			autoPlay = false;
			playlist = loaded;
			play(startPosition);
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public State getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	/**
	 * A track is prepared, so its duration and position can be read.
	 */
	public boolean hasTrack()
	{
		return state == State.Playing || state == State.Paused;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	// Remote files and live streams are played from their URL.
	public boolean isStreaming()
	{
		return currentItem != null && !currentItem.isAsset();
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	// -1 when no track is prepared.
	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	public int getCurrentPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (hasTrack())
		{
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * Plays the track at index, or the playlist's current track when the index is not in the
	 * list. The paused track resumes where it was.
	 */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
		{
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (state == State.Paused && item.isSameAs(currentItem))
		{
			player.start();
			setState(State.Playing);
		}
		else
		{
			startTrack(item);
		}
	}

	private void startTrack(AudioItem item)
	{
		currentItem = item;
		player.reset();
		broadcastTrackChanged();
		setNowPlayingText(item.title);
		setState(State.Preparing);
		try
		{
			if (item.isAsset())
			{
				// An asset's path is the playlist folder joined with the track uri.
				String folder = playlist.folder;
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else
			{
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			fail();
		}
	}

	private void stop()
	{
		player.reset();
		setState(State.Stopped);
		// While a screen is bound the service stays; otherwise it ends here.
		stopSelf();
	}

	private void fail()
	{
		player.reset();
		setState(State.Stopped);
		broadcastError(getString(R.string.error_unable_to_play_track));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(State.Playing);
	}

	/**
	 * The playlist picks the next track: the same one in ONE_TRACK mode, the first after the last
	 * in ALL_TRACKS mode, none at the end with repeat OFF.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
		{
			startTrack(playlist.getCurrentItem());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	private void setState(State newState)
	{
		state = newState;
		if (state == State.Stopped)
		{
			stopForeground(true);
		}
		else
		{
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		Intent intent = new Intent();
		intent.setAction(STATE_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		Intent intent = new Intent();
		intent.setAction(NOW_PLAYING_TEXT_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition(int position)
	{
		Intent intent = new Intent();
		intent.setAction(POSITION_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastTrackChanged()
	{
		Intent intent = new Intent();
		intent.setAction(TRACK_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The notification opens the screen that owns the playlist (its id is the screen's class
	 * name), which then knows it was opened from here.
	 */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CHANNEL_ID)
			.setContentTitle(nowPlayingText)
			.setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		if (playlist != null && playlist.id != null)
		{
			Intent intent = new Intent();
			intent.setClassName(this, playlist.id);
			intent.putExtra("fromNotification", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		handler = new Handler();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(AUDIO_CHANNEL_ID,
				getString(R.string.audio_playback_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		instance = null;
		player.release();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null)
		{
			return START_NOT_STICKY;
		}
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// The service lacks this playlist: its manager is asked to load it, and the track
				// plays once the playlist arrives through onPlaylistLoaded.
				pendingPlaylistId = playlistId;
				startPosition = index;
				autoPlay = true;
				String title = intent.getStringExtra(EXTRA_TITLE);
				if (title != null)
				{
					setNowPlayingText(title);
				}
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null)
				{
					try { loadIntent.send(); }
					catch (PendingIntent.CanceledException e) { }
				}
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			if (state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			if (state != State.Stopped)
			{
				stop();
			}
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.previous())
			{
				startTrack(playlist.getCurrentItem());
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
			{
				startTrack(playlist.getCurrentItem());
			}
		}
		// ACTION_START only brings the service up, with the player type.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}
}
